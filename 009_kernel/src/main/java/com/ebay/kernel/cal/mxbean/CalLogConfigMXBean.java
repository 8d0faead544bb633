package com.ebay.kernel.cal.mxbean;

/**
 * JMX view of the CAL logging settings.
 */
public interface CalLogConfigMXBean {

    /**
     * Get the log level.
     *
     * @return int
     */
    public int getLogLevel();

    /**
     * Set the log level.
     *
     * @param logLevel int
     */
    public void setLogLevel(int logLevel);

    /**
     * Get the log warn data flag.
     *
     * @return boolean
     */
    public boolean getLogWarnData();
    
    /**
     * Set the log warn data flag.
     *
     * @param logWarnData boolean
     */
    public void setLogWarnData(boolean logWarnData);

    /**
     * Get the event error exception.
     *
     * @return boolean
     */
    public boolean getEventErrorException();
    
    /**
     * Set the event error exception.
     *
     * @param eventErrorException boolean
     */
    public void setEventErrorException(boolean eventErrorException);
}
