/*
 * Holds the process-wide ITrafficLimiterService that callers fetch through getService. Until
 * setService installs a real one, getService hands out NULL_SERVICE, whose isRateLimited answers
 * every query with the shared SERVE_OK_STATUS, so nothing is limited. SERVE_OK_STATUS is an
 * anonymous subclass whose setStatusEnum throws.
 */
package com.ebay.kernel.calwrapper.trafficlimiter;

/**
 * Factory used to access the service
 * 
 */
public class TrafficLimiterServiceFactory
{
    /**
     * Null means no service has been installed; setService(null) returns to this state.
     */
    private static ITrafficLimiterService s_instance = null;

    public static ITrafficLimiterService getService()
    {
        if (s_instance == null)
        {
            // Null is swapped for the shared no-op service here, so this method never returns
            // null.
            s_instance = NULL_SERVICE;
        }

        return s_instance;
    }


    public static void setService(ITrafficLimiterService service)
    {
        // Null is accepted; getService then falls back to NULL_SERVICE on its next call.
        s_instance = service;
    }

    /**
     * An immutable and shared traffic limiter status object for the serve ok status.
     */
    static final TrafficLimiterStatus SERVE_OK_STATUS = new TrafficLimiterStatus (TrafficLimiterStatusEnum.SERVE_OKAY, 
                                                                                        TrafficLimiterStatus.EMPTY_OFFENDED_RULE, 
                                                                                        false, TrafficLimiterStatus.kStringTL_OK)
        {

            @Override
            public void setStatusEnum(TrafficLimiterStatusEnum statusEnum)
            {
                // One instance goes to every caller of the null service, so changing its status
                // here would change the answer for all later calls.
                throw new RuntimeException("this is a immutable object and should not be changed");
            }

        };

    /**
     * the NULL service/instance of trafficlimiter service
     */
    
    public final static ITrafficLimiterService NULL_SERVICE = new NullTrafficLimiterService();
    
    private static class NullTrafficLimiterService implements ITrafficLimiterService 
    {    

        /**
         * @see com.ebay.kernel.calwrapper.trafficlimiter.ITrafficLimiterService#isRateLimited(int, java.lang.String, java.lang.String, boolean, int, long)
         */
        @Override
        public TrafficLimiterStatus isRateLimited(int commandId, String clientIp, 
                                                  String clientForwardIp, boolean isTrustedCookie, 
                                                  int appId, long userId)
        {
            // Returns the same shared object for any flags, address, cookie, application or user.
            return SERVE_OK_STATUS;
        }

    }
}
