/*
 * Carries the result of a traffic limiter check: the decision as a TrafficLimiterStatusEnum, the
 * offended rule, whether a bot blocker page applies, and a connection status string. The
 * kStringTL_ constants are the connection status values, and the static STATUS_ instances are
 * ready-made shared results. Every one of them carries SERVE_OKAY, so only the connection status
 * tells them apart; STATUS_INVALID_REQUEST holds the same values as STATUS_OK and differs from it
 * only by identity. Only the status enum can change after construction, through the deprecated
 * setter.
 */
package com.ebay.kernel.calwrapper.trafficlimiter;

public class TrafficLimiterStatus
{
    /**
     * The only field that can change after construction, through setStatusEnum.
     */
    private TrafficLimiterStatusEnum m_statusEnum;
    private String m_offendedRule;
    private boolean m_isBotBlockerPage;
    private String m_connectionStatus;

    /**
     * "0" is the connection status of a normal answer, used by STATUS_OK, STATUS_INVALID_REQUEST
     * and the factory's SERVE_OK_STATUS.
     */
    public static final String kStringTL_OK = "0";
    /**
     * The values from here on name ways the exchange with the limiter did not complete; of these,
     * only timedOut, sendFail and error are used by the shared statuses in this class.
     */
    public static final String kStringTL_TIMED_OUT = "timedOut";
    public static final String kStringTL_BIND_FAILURE = "bindFail";
    public static final String kStringTL_NO_MORE_PORTS = "noPorts";
    public static final String kStringTL_DISABLED = "disabled";
    public static final String kStringTL_SEND_FAILED = "sendFail";
    public static final String kStringTL_CR_BEFORE_INIT = "CRBeforeInit";
    public static final String kStringTL_BAD_INIT = "BadInit";
    public static final String kStringTL_INVALID_SOCKET = "InvalidSocket";
    public static final String kStringTL_ERROR = "error";
    
    /**
     * empty offended rule
     */
    public final static String EMPTY_OFFENDED_RULE = "";
    
    /**
     * Basic default ok status
     */
    public final static TrafficLimiterStatus STATUS_OK = new TrafficLimiterStatus (TrafficLimiterStatusEnum.SERVE_OKAY, 
                                                                                        EMPTY_OFFENDED_RULE, 
                                                                                        false, kStringTL_OK); 
    /**
     * Basic default ok invalid request
     */
    public final static TrafficLimiterStatus STATUS_INVALID_REQUEST = new TrafficLimiterStatus (TrafficLimiterStatusEnum.SERVE_OKAY, 
                                                                                                    EMPTY_OFFENDED_RULE,
                                                                                                    false, kStringTL_OK);   
    /**
     * Timed-out status
     */
    public final static TrafficLimiterStatus STATUS_TIMEOUT = new TrafficLimiterStatus (TrafficLimiterStatusEnum.SERVE_OKAY, 
                                                                                        EMPTY_OFFENDED_RULE, 
                                                                                        false, kStringTL_TIMED_OUT);
    /**
     * Basic default error status
     */
    public final static TrafficLimiterStatus STATUS_ERROR = new TrafficLimiterStatus (TrafficLimiterStatusEnum.SERVE_OKAY, 
                                                                                        EMPTY_OFFENDED_RULE, 
                                                                                        false, kStringTL_ERROR);
    /**
     * Send fail status
     */
    public final static TrafficLimiterStatus STATUS_SEND_FAILED  = new TrafficLimiterStatus (TrafficLimiterStatusEnum.SERVE_OKAY, 
                                                                                                EMPTY_OFFENDED_RULE,
                                                                                                false, kStringTL_SEND_FAILED);
    
    /**
     * @param statusEnum
     * @param connectionStatus 
     * @param isBotBlockerPage 
     * @param offendedRule 
     * 
     */
    public TrafficLimiterStatus(TrafficLimiterStatusEnum statusEnum, String offendedRule, 
                                boolean isBotBlockerPage, 
                                String connectionStatus)
    {
        // No argument is checked, so null is stored as given.
        m_statusEnum = statusEnum;
        m_offendedRule = offendedRule;
        m_isBotBlockerPage = isBotBlockerPage;
        m_connectionStatus = connectionStatus;
    }

    /**
     * @return Returns the m_statusEnum.
     */
    public TrafficLimiterStatusEnum getStatusEnum()
    {
        // Returns the constructor value unless setStatusEnum has replaced it since.
        return m_statusEnum;
    }
    
    /**
     * @deprecated set the status through the constructor instead
     * @param statusEnum
     *            The m_statusEnum to set.
     */
    @Deprecated
    public void setStatusEnum(TrafficLimiterStatusEnum statusEnum)
    {
        // Unlike the factory's SERVE_OK_STATUS, the shared STATUS_ constants here do not override
        // this, so calling it on one of them changes what every holder of that constant sees.
        this.m_statusEnum = statusEnum;
    }

    /**
     * @return Returns the m_offendedRule.
     */
    public String getOffendedRule()
    {
        // Empty for every shared status in this class; a rule name comes only from a caller of the
        // constructor.
        return m_offendedRule;
    }

    /**
     * @return Returns the m_isBotBlockerPage.
     */
    public boolean isBotBlockerPage()
    {
        // False for every shared status in this class.
        return m_isBotBlockerPage;
    }
    
    /**
     * @return Returns the m_connectionStatus.
     */
    public String getConnectionStatus()
    {
        // A kStringTL_ value for the shared statuses, though the constructor accepts any string,
        // including null.
        return m_connectionStatus;
    }
    
}
