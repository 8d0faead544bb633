package com.ebay.kernel.cal.java.trafficlimiter;

/**
 * Receives the traffic limiter response for one request. The response dispatcher hands each
 * response to the handler registered under its sequence number; the sender waits on the handler.
 */
public interface ITrafficLimiterResponseHandler {

	/**
	 * Called by the dispatcher's reader thread with the response for this handler's request.
	 */
	void handleTrafficLimiterResponse(TrafficLimiterResponse response);

	/**
	 * Waits up to timeOut milliseconds for the response.
	 *
	 * @return the response, or null when none arrived in time
	 */
	TrafficLimiterResponse checkResponse(long timeOut);
}
