package com.ebay.kernel.calwrapper.trafficlimiter;

public class TrafficLimiterServiceFactory {
	
	private static ITrafficLimiterService s_instance = null;
	
	/**
	 * Get the singleton instance of the service object.<p>
	 * This method is guaranteed to return a service object.
	 * If you do not set the factory explicitly by calling <code>setService</code>, 
	 * the factory will always return the Null service instance.<p>
	 * 
	 * @see #setService
	 *
	 */
	public static ITrafficLimiterService getService() {
		// Falls back lazily to NULL_SERVICE, so this never returns null, even after
		// setService(null).
		if ( s_instance == null ) {
			s_instance = NULL_SERVICE;
		}
		return s_instance;
	} 
	
	/**
	 * @param service  a custom implementation of the service object
	 */
	public static void setService( ITrafficLimiterService service) {
		s_instance = service;
	} 

	final static TrafficLimiterStatus SERVE_OK_STATUS = new TrafficLimiterStatus(
			TrafficLimiterStatusEnum.SERVE_OKAY, "OkayToServe",
			false, "0") {
		// SERVE_OK_STATUS is one instance shared by every null-service call, so its status enum
		// must not change.
		@Override
		public void setStatusEnum(TrafficLimiterStatusEnum statusEnum) {
			throw new RuntimeException(
					"this is a immutable object and should not be changed");
		}
	};  
	
	public static final ITrafficLimiterService NULL_SERVICE = 
		new NullTrafficLimiterService();

	private static class NullTrafficLimiterService implements
			ITrafficLimiterService {
		public  TrafficLimiterStatus isRateLimited(int commandId,
				String clientIp, String clientForwardIp, boolean isTrustedCookie,
				int appId, long userId) {
			return SERVE_OK_STATUS;
		}
	}
}
