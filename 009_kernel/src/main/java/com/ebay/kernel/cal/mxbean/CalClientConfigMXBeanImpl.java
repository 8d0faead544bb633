/*
 * Holds the CAL client's connection, buffer, timing and labelling settings as one lazily created
 * JMX bean built on BaseMBean, with a persistence flag and file name passed to its constructor.
 * Getters read plain fields. Most setters do not assign their field; they hand the attribute name,
 * type string, old value and new value to the inherited updateAttribute. getFieldName maps each of
 * those attribute names back to its field. Compression and publisher version are assigned
 * directly, with defaults chosen once in a static block from the organization. A list of
 * class/type pairs answers isMessageCritical.
 */
package com.ebay.kernel.cal.mxbean;

import com.ebay.aero.kernel.jmx.BaseMBean;
import com.ebay.aero.kernel.util.Organization;
import com.ebay.aero.kernel.util.OrganizationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;

public class CalClientConfigMXBeanImpl extends BaseMBean implements CalClientConfigMXBean {
    /**
     * Define some JMX-related static strings for our class
     */
    private static final String JMX_DESCRIPTION = "Aero CAL Client Configuration";
    /**
     * These constants are used only as arguments to the BaseMBean constructor, which takes them in
     * a different order.
     */
    private static final String JMX_DOMAIN = "com.ebay.aero.jmx";
    private static final String JMX_GROUP = "Configuration";
    private static final String JMX_TYPE = "Aero-Cal";
    private static final String JMX_NAME = "CalClientConfigMXBean";
    private static final boolean JMX_PERSISTENCE = true;
    private static final String JMX_PERSISTENCE_FILE = "CalClientConfigMXBeanImpl";

    /**
     * CalClientConfigMXBean attributes
     **/
    private String m_remoteAddress = "127.0.0.1:" + DEFAULT_PORT;
    private int m_tcpSendBufferSize = 128000; // number of bytes in buffer
    private boolean m_tcpNoDelay = false;
    private int m_thrdDestroyNotifierThrdCntTrigger = 10; // number of Cal threads
    /**
     * 60000 ms is one minute.
     */
    private long m_threadDestroyNotifierTimeIntervalMs = 60000; // Milliseconds
    private String m_machineName = UNDEFINED;
    private String m_codeBuildLabel = UNDEFINED;
    private String m_xslBuildLabel = UNDEFINED;
    private String m_poolname = UNDEFINED;
    private String m_environment = "";
    /**
     * 1048576 bytes is 1024 × 1024, one MiB.
     */
    private int m_qosBufferSize = 1048576; // number of bytes in buffer
    private long m_qosConnectionRecoverTime = 5000; // number of milliseconds
    /**
     * The default of 15000 ms is 15 seconds.
     */
    private long m_connectionTimeoutMs = DEFAULT_CONNECTION_TIMEOUT_MS; // number of milliseconds
    private int m_connectionFlushMs = DEFAULT_CONNECTION_FLUSH_MS; // number of milliseconds
    private boolean m_logSojournerHeartbeats = true;
    private boolean m_enableInternalCalLogger = false;
	/**
	 * These are static, so the block below sets them before any instance exists. The instance
	 * fields m_compressed and m_publisherVersion copy them when the singleton is built.
	 */
	private static boolean DEFAULT_COMPRESSION;
    private static int DEFAULT_PUBLISHER_VERSION;
    static{
        DEFAULT_COMPRESSION = true;
        DEFAULT_PUBLISHER_VERSION = 1; //compression enabled
        // For the one organization checked here, compression defaults to off and publisher version
        // to 0. Every other organization gets compression on and version 1.
        if(OrganizationUtil.getOrganization().equals(Organization.ORGANIZATION_PAYPAL)){
            DEFAULT_COMPRESSION = false; 
            DEFAULT_PUBLISHER_VERSION = 0; //compression disabled
        }
    }
    private boolean m_compressed = DEFAULT_COMPRESSION;
    private int m_publisherVersion = DEFAULT_PUBLISHER_VERSION;
    /**
     * Captured when the singleton is constructed, i.e. on the first successful getInstance call.
     */
    private long m_startTime = System.currentTimeMillis();
    private long m_connectionPollTimeMs = 1000; // number of milliseconds
    /**
     * 3600000 ms is one hour.
     */
    private long m_higherTimeIntervalMs = 3600000; // number of milliseconds
    /**
     * 600000 ms is ten minutes.
     */
    private long m_lowerTimeIntervalMs = 600000; // number of milliseconds
    private long m_minuteTimeIntervalMs = 60000; // number of milliseconds
    /**
     * Entries are appended with no duplicate check, so the list grows with every addCriticalData
     * call.
     */
    private List<CriticalData> m_criticalConfig = new ArrayList<CriticalData>(5);
    private static volatile CalClientConfigMXBeanImpl s_instance = null;

    /**
     * Double-checked lazy creation. s_instance is volatile, so the check done outside the lock
     * sees a fully constructed instance.
     */
    public static CalClientConfigMXBeanImpl getInstance() throws MBeanException {
        if (s_instance != null) {
            return s_instance;
        }

        synchronized(CalClientConfigMXBeanImpl.class) {
            if (s_instance == null) {
                // If the constructor throws MBeanException, s_instance stays null and the
                // exception propagates, so a later call tries again.
                s_instance = new CalClientConfigMXBeanImpl();
            }
        }

        return s_instance;
    }
    /**
     * Default constructor.
     *
     * @throws MBeanException if error occurs in super
     */
    private CalClientConfigMXBeanImpl() throws MBeanException {
        super(JMX_TYPE, JMX_GROUP, JMX_NAME, JMX_DOMAIN, JMX_PERSISTENCE,
                JMX_PERSISTENCE_FILE, JMX_DESCRIPTION);
    }

    public long getStartTime(){
        return m_startTime;
    }

    @Override
    public String getRemoteAddress() {
        return m_remoteAddress;
    }

    @Override
    public void setRemoteAddress(String remoteAddress) {
        //Validation
        try{
            // Only the text after the first colon must parse as an int. For "host:1118", idx is 4
            // and "1118" parses. With no colon idx is -1, so the whole string must be a number.
            // "host:" fails on the empty substring.
            int idx = remoteAddress.indexOf(':');
            Integer.parseInt(remoteAddress.substring(idx+1));
        }
        catch(Exception ex){
            // Any failure, including a null argument, becomes a RuntimeException whose message is
            // the caught exception's text followed by the hint.
            throw new RuntimeException(ex + "Illegal Format for specifying host address. Try..host:port");
        }

        // Reached only after validation passes. The current field value goes in as the old value,
        // and m_remoteAddress itself is not assigned here.
        updateAttribute("RemoteAddress changed", REMOTE_ADDRESS, "String", m_remoteAddress, remoteAddress);
    }

    @Override
    public int getTcpSendBufferSize() {
        return m_tcpSendBufferSize;
    }

    @Override
    public void setTcpSendBufferSize(int tcpSendBufferSize) {
        updateAttribute("TcpSendBufferSize changed", TCP_SEND_BUFFER_SIZE, "int", m_tcpSendBufferSize, tcpSendBufferSize);
    }

    @Override
    public boolean isTcpNoDelay() {
        return m_tcpNoDelay;
    }

    @Override
    public void setTcpNoDelay(boolean tcpNoDelay) {
        // No interface constant exists for this name; getFieldName matches the same literal.
        updateAttribute("TcpNoDelay changed", "TcpNoDelay", "boolean", m_tcpNoDelay, tcpNoDelay);
    }

    public int getThrdDestroyNotifierThrdCntTrigger() {
        return m_thrdDestroyNotifierThrdCntTrigger;
    }

    public void setThrdDestroyNotifierThrdCntTrigger(int thrdDestroyNotifierThrdCntTrigger) {
        updateAttribute("ThrdDestroyNotifierThrdCntTrigger changed", THREAD_DESTROY_NOTIFIER_THREAD_COUNT_TRIGGER, "int", m_thrdDestroyNotifierThrdCntTrigger, thrdDestroyNotifierThrdCntTrigger);
    }

    public long getThreadDestroyNotifierTimeIntervalMs() {
        return m_threadDestroyNotifierTimeIntervalMs;
    }

    public void setThreadDestroyNotifierTimeIntervalMs(long threadDestroyNotifierTimeIntervalMs) {
        updateAttribute("ThreadDestroyNotifierTimeIntervalMs changed", THREAD_DESTROY_NOTIFIER_TIME_INTERVAL, "long", m_threadDestroyNotifierTimeIntervalMs, threadDestroyNotifierTimeIntervalMs);
    }

    @Override
    public String getMachineName() {
        return m_machineName;
    }

    @Override
    public void setMachineName(String machineName) {
        updateAttribute("MachineName changed", "MachineName", "String", m_machineName, machineName);
    }

    @Override
    public String getCodeBuildLabel() {
        return m_codeBuildLabel;
    }

    @Override
    public void setCodeBuildLabel(String codeBuildLabel) {
        updateAttribute("CodeBuildLabel changed", "CodeBuildLabel", "String", m_codeBuildLabel, codeBuildLabel);
    }

    @Override
    public String getXslBuildLabel() {
        return m_xslBuildLabel;
    }

    @Override
    public void setXslBuildLabel(String xslBuildLabel) {
        updateAttribute("XslBuildLabel changed", XSL_BUILD_LABEL, "String", m_xslBuildLabel, xslBuildLabel);
    }

    @Override
    public String getPoolname() {
        return m_poolname;
    }

    @Override
    public void setPoolname(String poolname) {
        updateAttribute("Poolname changed", "Poolname", "String", m_poolname, poolname);
    }

    @Override
    public String getEnvironment() {
        return m_environment;
    }

    @Override
    public void setEnvironment(String environment) {
        updateAttribute("Environment changed", "Environment", "String", m_environment, environment);
    }

    @Override
    public int getQosBufferSize() {
        return m_qosBufferSize;
    }

    @Override
    public void setQosBufferSize(int qosBufferSize) {
        updateAttribute("QosBufferSize changed", QOS_BUFFER_SIZE, "int", m_qosBufferSize, qosBufferSize);
    }

    @Override
    public long getQosConnectionRecoverTime() {
        return m_qosConnectionRecoverTime;
    }

    @Override
    public void setQosConnectionRecoverTime(long qosConnectionRecoverTime) {
        // The literal "QosConnectionRecoverTime" is the spelling getFieldName matches; it differs
        // in case from QOS_CONNECTION_RECOVER_TIME.
        updateAttribute("QosConnectionRecoverTime changed", "QosConnectionRecoverTime", "long", m_qosConnectionRecoverTime, qosConnectionRecoverTime);
    }

    @Override
    public long getConnectionTimeoutMs() {
        return m_connectionTimeoutMs;
    }

    @Override
    public void setConnectionTimeoutMs(long connectionTimeoutMs) {
        updateAttribute("ConnectionTimeoutMs changed", "ConnectionTimeoutMs", "long", m_connectionTimeoutMs, connectionTimeoutMs);
    }

    @Override
    public int getConnectionFlushMs() {
        return m_connectionFlushMs;
    }

    @Override
    public void setConnectionFlushMs(int connectionFlushMs) {
        updateAttribute("ConnectionFlushMs changed", CONNECTION_FLUSH_MS, "int", m_connectionFlushMs, connectionFlushMs);
    }

    @Override
    public boolean isLogSojournerHeartbeats() {
        return m_logSojournerHeartbeats;
    }

    @Override
    public boolean isLogSojournerHeartbeatsEnabled() {
        return m_logSojournerHeartbeats;
    }

    @Override
    public boolean isInternalCalLoggerEnabled() {
        return m_enableInternalCalLogger;
    }
    
    @Override
    public void setLogSojournerHeartbeats(boolean b) {
        updateAttribute("LogSojournerHeartbeats changed", LOG_SOJOURNER_HEARTBEATS, "boolean", m_logSojournerHeartbeats, b);
    }

    public void setEnableInternalCalLogger(boolean b) {
        updateAttribute("EnableInternalCalLogger changed", "EnableInternalCalLogger", "boolean", m_enableInternalCalLogger, b);
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.kernel.cal.mxbean.CalClientConfigMXBean#isCompressed()
     */
    public boolean isCompressed() {
        return m_compressed;
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.kernel.cal.mxbean.CalClientConfigMXBean#setCompressed(boolean)
     */
    public void setCompressed(boolean compressed) {
        // Assigned directly, without updateAttribute, and getFieldName has no case for this
        // attribute.
        m_compressed = compressed;
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.kernel.cal.mxbean.CalClientConfigMXBean#getPublisherVersion()
     */
    public int getPublisherVersion() {
        return m_publisherVersion;
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.kernel.cal.mxbean.CalClientConfigMXBean#setPublisherVersion(int)
     */
    public void setPublisherVersion(int publisherVersion) {
        m_publisherVersion = publisherVersion;
        // Version 0 forces compression off, while any other version leaves the flag as it was. So
        // setCompressed(true) then setPublisherVersion(0) ends uncompressed, but the reverse order
        // ends compressed, and setPublisherVersion(1) never turns compression back on.
        if (m_publisherVersion == 0) {
        	m_compressed = false;
        }
    }

    @Override
    public long getConnectionPollTimeMs() {
        return m_connectionPollTimeMs;
    }

    @Override
    public void setConnectionPollTimeMs(long connectionPollTimeMs) {
        updateAttribute("ConnectionPollTimeMs changed", "ConnectionPollTimeMs", "long", m_connectionPollTimeMs, connectionPollTimeMs);
    }

    @Override
    /**
     * get HigherTime Interval.
     */
    public long getHigherTimeIntervalMs() {
        return m_higherTimeIntervalMs;
    }

    @Override
    /**
     * Set the HigherTimeInterval
     * @param higherTimeIntervalMs
     */
    public void setHigherTimeIntervalMs(long higherTimeIntervalMs) {
        updateAttribute("HigherTimeIntervalMs changed", "HigherTimeIntervalMs", "long", m_higherTimeIntervalMs, higherTimeIntervalMs);
    }

    @Override
    /**
     * get LowerTime Interval.
     */
    public long getLowerTimeIntervalMs() {
        return m_lowerTimeIntervalMs;
    }

    @Override
    public long getMinuteTimeIntervalMs() {
        return m_minuteTimeIntervalMs;
    }

    @Override
    public void setMinuteTimeIntervalMs(long minuteTimeIntervalMs) {
        updateAttribute("MinuteTimeIntervalMs changed", "MinuteTimeIntervalMs", "long", m_minuteTimeIntervalMs, minuteTimeIntervalMs);
    }

    @Override
    /**
     * Set the LowerTime Interval.
     * @param lowerTimeIntervalMs, long
     */
    public void setLowerTimeIntervalMs(long lowerTimeIntervalMs) {
        updateAttribute("LowerTimeIntervalMs changed", "LowerTimeIntervalMs", "long", m_lowerTimeIntervalMs, lowerTimeIntervalMs);
    }

    /**
     * Retrieve the array of notification types for attribute changes.
     *
     * @return MBeanNotificationInfo[] Notification info associated with this MBean.
     */
    @Override
    public MBeanNotificationInfo [] getNotificationInfo()  {
        // Advertises a single notification type, the standard JMX attribute-change type.
        final String []        notificationTypes = { AttributeChangeNotification.ATTRIBUTE_CHANGE };
        final String           attrName = AttributeChangeNotification.class.getName();
        final String           attrDescription = "An attribute of this MBean has changed";

        MBeanNotificationInfo  attrNoticationInfo = new MBeanNotificationInfo(
                notificationTypes, attrName, attrDescription );

        MBeanNotificationInfo []  notificationInfo = { attrNoticationInfo };
        return notificationInfo;
    }

    @Override
    public void addCriticalData(String messageClass, String messageType) {
        // Delegates to the private overload, which may add extra entries for class "T".
        addCriticalData(new CriticalData(messageClass, messageType));
    }

    /**
     *
     * @param messageClass Message class to check if it is a critical message
     * @param messageType Message type to check if it is a critical message
     * @return <code>true</code> if the message matches a critical message configuration;
     * <code>false</code> otherwise
     */
    public boolean isMessageCritical(String messageClass, String messageType) {
        // Linear scan that returns true on the first entry whose stored class and type both equal
        // the arguments. An empty list, or no match, gives false. Duplicate entries only mean an
        // earlier match.
        Iterator<CriticalData> it = m_criticalConfig.iterator();
        while (it.hasNext()) {
            CriticalData data = it.next();
            if (data.getMessageClass().equals(messageClass) && data.getMessageType().equals(messageType)) {
                return true;
            }
        }
        return false;
    }

    private void addCriticalData(CriticalData criticalData) {
        m_criticalConfig.add(criticalData);
        String cls = criticalData.getMessageClass();
        // A "T" entry also registers "A" and "t" with the same type. For example, ("T", "URL")
        // adds three entries: T/URL, A/URL and t/URL. Other classes, and a null class, add only
        // the one entry.
        if (cls != null && cls.equals("T")) {
            m_criticalConfig.add(new CriticalData("A", criticalData.getMessageType()));
            m_criticalConfig.add(new CriticalData("t", criticalData.getMessageType()));
        }
    }

    /**
     * Immutable class/type pair stored in m_criticalConfig. toString renders it as "class=T,
     * type=URL".
     */
    private static class CriticalData {
        final String m_class, m_type;
        CriticalData(String messageClass, String messageType) {
            m_class = messageClass;
            m_type = messageType;
        }
        public String getMessageClass() {
            return m_class;
        }
        public String getMessageType() {
            return m_type;
        }
        public String toString() {
            return "class=" + m_class + ", type=" + m_type;
        }
    }

    public String getFieldName(String attrName){
        // equals is called on attrName, so it must be non-null. Each attribute name the setters
        // pass to updateAttribute has a case here. Any other name, such as "Compression", is
        // returned unchanged.
        if(attrName.equals(REMOTE_ADDRESS))
            return "m_remoteAddress";
        if(attrName.equals(TCP_SEND_BUFFER_SIZE))
            return "m_tcpSendBufferSize";
        if(attrName.equals("TcpNoDelay"))
            return "m_tcpNoDelay";
        if(attrName.equals(THREAD_DESTROY_NOTIFIER_THREAD_COUNT_TRIGGER))
            return "m_thrdDestroyNotifierThrdCntTrigger";
        if(attrName.equals(THREAD_DESTROY_NOTIFIER_TIME_INTERVAL))
            return "m_threadDestroyNotifierTimeIntervalMs";
        if(attrName.equals("MachineName"))
            return "m_machineName";
        if(attrName.equals("CodeBuildLabel"))
            return "m_codeBuildLabel";
        if(attrName.equals(XSL_BUILD_LABEL))
             return "m_xslBuildLabel";
        if(attrName.equals("Poolname"))
            return "m_poolname";
        if(attrName.equals("Environment"))
            return "m_environment";
        if(attrName.equals(QOS_BUFFER_SIZE))
            return "m_qosBufferSize";
        if(attrName.equals("QosConnectionRecoverTime"))
            return "m_qosConnectionRecoverTime";
        if(attrName.equals("ConnectionTimeoutMs"))
            return "m_connectionTimeoutMs";
        if(attrName.equals("ConnectionFlushMs"))
            return "m_connectionFlushMs";
        if(attrName.equals(LOG_SOJOURNER_HEARTBEATS))
            return "m_logSojournerHeartbeats";
        if(attrName.equals("EnableInternalCalLogger"))
            return "m_enableInternalCalLogger";
        if(attrName.equals("ConnectionPollTimeMs"))
            return "m_connectionPollTimeMs";
        if(attrName.equals("HigherTimeIntervalMs"))
            return "m_higherTimeIntervalMs";
        if(attrName.equals("LowerTimeIntervalMs"))
            return "m_lowerTimeIntervalMs";
        if(attrName.equals("MinuteTimeIntervalMs"))
            return "m_minuteTimeIntervalMs";
        return attrName;
    }

}
