package com.ebay.kernel.cal.mxbean;

import com.ebay.kernel.cal.java.metrics.ICalMetricsConfig;

/**
 * JMX view of the CAL client connection and logging settings; the string constants are attribute
 * names that go into change notifications.
 */
public interface CalClientConfigMXBean extends ICalMetricsConfig {

    static final int DEFAULT_PORT = 1118;
    /**
     * Placeholder value for labels and names that have not been configured.
     */
    static final String UNDEFINED = "unset";
    static final int DEFAULT_CONNECTION_TIMEOUT_MS = 15000;
    static final int DEFAULT_CONNECTION_FLUSH_MS = 1000;

    /**
     * JMX attribute constants
     **/
    static final String REMOTE_ADDRESS = "RemoteAddress";
    /**
     * Each of these names must match a case in the implementation's getFieldName, or the change
     * reaches no field.
     */
    static final String THREAD_DESTROY_NOTIFIER_TIME_INTERVAL = "ThreadDestroyNotifierTimeIntervalMs";
    static final String THREAD_DESTROY_NOTIFIER_THREAD_COUNT_TRIGGER = "ThreadDestroyNotifierThreadCntTrigger";
    static final String XSL_BUILD_LABEL = "XslBuildLabel";
    static final String LOG_SOJOURNER_HEARTBEATS = "LogSojournerHeartbeats";
    static final String CONNECTION_FLUSH_MS = "ConnectionFlushMs";
    static final String QOS_BUFFER_SIZE = "QosBufferSize";
    static final String QOS_CONNECTION_RECOVER_TIME = "QoSConnectionRecoverTime";
    static final String TCP_SEND_BUFFER_SIZE = "TcpSendBufferSize";
    static final String ENABLE_PUBLISHER_VERSION = "PublisherVersion";
    static final String ENABLE_COMPRESSION = "Compression";

    /**
     * Get the start time of the MX bean.
     *
     * @return long
     */
    public long getStartTime();

    /**
     * Get the remote address and port where the CalServer is running.
     *
     * @return String
     */
    public String getRemoteAddress();
    /**
     * Set the remote address and port where the CalServer is running.
     *
     * @param remoteAddress String
     */
    public void setRemoteAddress(String remoteAddress);

    /**
     * Get the tcp Send Buffer Size
     *
     * @return int
     */
    public int getTcpSendBufferSize();

    /**
     * Set the tcpSendBufferSize .
     *
     * @param tcpSendBufferSize int
     */
    public void setTcpSendBufferSize(int tcpSendBufferSize);

    /**
     * Get the tcpNoDelay setting
     *
     * @return boolean
     */
    public boolean isTcpNoDelay();

    /**
     * Set the tcpNoDelay setting
     *
     * @param tcpNoDelay boolean
     */
    public void setTcpNoDelay(boolean tcpNoDelay);

    /**
     * The minimum number of Cal thread Destroyed before the CalThreadDestroy Notifier thread gets active.
     */
    public int getThrdDestroyNotifierThrdCntTrigger();

    /**
     * Set for minimum no. of thread destroyed before CalThreadDestroy Notifier thread is Active.
     *
     * @param thrdDestroyNotifierThrdCntTrigger
     */
    public void setThrdDestroyNotifierThrdCntTrigger(int thrdDestroyNotifierThrdCntTrigger);

    /**
     * The minimum time interval between notifications of the number of Cal threads Destroyed.
     */
    public long getThreadDestroyNotifierTimeIntervalMs();

    /**
     * Sets the time interval between notifications of the number of Cal threads destroyed.
     */
    public void setThreadDestroyNotifierTimeIntervalMs(long threadDestroyNotifierTimeIntervalMs);

    /**
     * Get the machineName.
     *
     * @return String
     */
    public String getMachineName();

    /**
     * Set machine name.
     *
     * @param machineName String
     */
    public void setMachineName(String machineName);

    /**
     * Get the codeBuildLabel.
     *
     * @return String
     */
    public String getCodeBuildLabel();

    /**
     * Set the codeBuildLabel.
     *
     * @param codeBuildLabel String
     */
    public void setCodeBuildLabel(String codeBuildLabel);

    /**
     * Get the xslBuildLabel.
     *
     * @return String
     */
    public String getXslBuildLabel();

    /**
     * Set the xslBuildLabel.
     *
     * @param xslBuildLabel String
     */
    public void setXslBuildLabel(String xslBuildLabel);

    /**
     * Get the poolname.
     *
     * @return String
     */
    public String getPoolname();

    /**
     * Set the poolname.
     *
     * @param poolname String
     */
    public void setPoolname(String poolname);

    /**
     * Get the environment.
     *
     * @return String
     */
    public String getEnvironment();

    /**
     * Set the environment.
     *
     * @param environment String
     */
    public void setEnvironment(String environment);

    /**
     * Get the qosBufferSize.
     *
     * @return int
     */
    public int getQosBufferSize();

    /**
     * Set the qosBufferSize.
     *
     * @param qosBufferSize int
     */
    public void setQosBufferSize(int qosBufferSize);

    /**
     * Get the qosConnectionRecoverTime.
     *
     * @return long
     */
    public long getQosConnectionRecoverTime();

    /**
     * Set the qosConnectionRecoverTime.
     *
     * @param qosConnectionRecoverTime long
     */
    public void setQosConnectionRecoverTime(long qosConnectionRecoverTime);

    /**
     * Get the connectionTimeoutMs.
     *
     * @return long
     */
    public long getConnectionTimeoutMs();

    /**
     * Set the connectionTimeoutMs.
     *
     * @param connectionTimeoutMs long
     */
    public void setConnectionTimeoutMs(long connectionTimeoutMs);

    /**
     * Get compression flag
     * 
     * @return boolean
     */
    public boolean isCompressed();
    
    /**
     * Set compression flag
     * 
     * @param compressed
     */
    public void setCompressed(boolean compressed);
    
    /**
     * Get Publisher version
     * 
     * @return int
     */
    public int getPublisherVersion();

    /**
     * Set Publisher version
     * 
     * @param publisherVersion
     */
    public void setPublisherVersion(int publisherVersion);

    /**
     * Get the connectionFlushMs.
     *
     * @return int connectionFlushMs
     */
    public int getConnectionFlushMs();

    /**
     * Set the connectionFlushMs.
     *
     * @param connectionFlushMs
     */
    public void setConnectionFlushMs(int connectionFlushMs);

    /**
     * Whether Sojourner Heartbeat Logging is enabled
     * @return boolean 'true' if it is enabled and 'false' otherwise
     */
    public boolean isLogSojournerHeartbeatsEnabled();

    /**
     * enable CalLogger if needed
     * @return boolean 'true' if it is enabled and 'false' otherwise
     */
    public boolean isInternalCalLoggerEnabled();

    /**
     * Set if the Sojourner Heartbeat logging will be enabled
     * @param b
     */
    public void setLogSojournerHeartbeats(boolean b);

    /**
     * enable/disable CalLogger if needed
     * @param b
     */
    public void setEnableInternalCalLogger(boolean b);

    /**
     * Get the connectionPollTimeMs.
     *
     * @return long connectionPollTimeMs
     */
    public long getConnectionPollTimeMs();

    /**
     * Set the connectionPollTimeMs.
     *
     * @param connectionPollTimeMs
     */
    public void setConnectionPollTimeMs(long connectionPollTimeMs);


    /**
     * get HigherTime Interval.
     */

    public long getHigherTimeIntervalMs();

    /**
     * Set HigherTimeInterval.
     * @param higherTimeIntervalMs
     */
    public void setHigherTimeIntervalMs(long higherTimeIntervalMs);

    /**
     * get LowerTime Interval.
     */

    public long getLowerTimeIntervalMs();

    /**
     * Set LowerTimeInterval.
     * @param lowerTimeIntervalMs
     */
    public void setLowerTimeIntervalMs(long lowerTimeIntervalMs);

    /**
     * get Minute Interval Time.
     */

    public long getMinuteTimeIntervalMs();

    /**
     * Set MinuteTimeInterval.
     * @param minuteTimeIntervalMs
     */
    public void setMinuteTimeIntervalMs(long minuteTimeIntervalMs);

    /**
     * Add as critical message configuration.
     * @param messageClass Message class to be treated as a critical message
     * @param messageType Message type to be treated as a critical message
     */
    public void addCriticalData(String messageClass, String messageType);

    /**
     *
     * @param messageClass Message class to check if it is a critical message
     * @param messageType Message type to check if it is a critical message
     * @return <code>true</code> if the message matches a critical message configuration;
     * <code>false</code> otherwise
     */
    public boolean isMessageCritical(String messageClass, String messageType);
}
