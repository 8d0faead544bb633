package com.ebay.kernel.calwrapper.trafficlimiter;

/**
 * This interface provides the caller to find out when a particular IP is
 * requesting to much and need to be blocking (denial of service, spam or other
 * forms of abuse)
 * 
 */
public interface ITrafficLimiterService
{
    /**
     * Checks whether a client has made too many requests and is therefore
     * rate limited.
     * 
     * @param flags
     *            indicates which type of query the client is performing
     * @param clientIp
     *            The IP address of client to check on TL quota
     * @param clientForwardIp
     *            The forwarded-for IP string which indicates the original client's IP
     * @param cookie
     *            whether the client's cookie is trusted
     * @param appId
     *            the application id
     * @param userId
     *            the user id
     * @return TrafficLimiterStatus
     *            including the StatusEnum, e.g. 0 - serve OK, 2 - serve GIF, 3 - blocking
     */
    public abstract TrafficLimiterStatus isRateLimited(int flags, String clientIp, String clientForwardIp, boolean cookie, int appId, long userId);

}
