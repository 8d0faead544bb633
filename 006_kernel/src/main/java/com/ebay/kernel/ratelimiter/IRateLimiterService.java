package com.ebay.kernel.ratelimiter;

import com.ebay.kernel.calwrapper.trafficlimiter.ITrafficLimiterService;
import com.ebay.kernel.calwrapper.trafficlimiter.TrafficLimiterStatus;

/**
 * The IRateLimiterService interface is exposed to external classes to send a request to the 
 * RateLimiter for processing. The send method returns a status so the caller can
 * determine whether it was allowed.
 */
public interface IRateLimiterService extends ITrafficLimiterService{
	/**
	 * Raw send call
	 */
	TrafficLimiterStatus send(IRequest request);
}
