package com.ebay.kernel.cal.java;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.bean.configuration.PropertyUpdateStatus;
import com.ebay.kernel.cal.java.metrics.ICalMetricsConfig;
import com.ebay.kernel.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Cal client configuration bean.
 */
public class CalClientConfigBean extends BaseConfigBean implements ICalMetricsConfig {

    /**
	 * Generated serial UID.
	 */
	private static final long serialVersionUID = 726785532829L;

	public static final String   CAL_CLIENT_CONFIG_CATEGORY_ID    = "com.ebay.kernel.cal.java.CalClientConfigBean";

    /**
     * Config category group name
     */
    public static final String   CAL_CLIENT_CONFIG_CATEGORY_GROUP = "com.ebay.kernel.cal.java.CalClientConfig";

    /** Cal default connection port */
    public static final int      DEFAULT_PORT                     = 1118;

    /** Unset string, used for default labels and names */
    private static final String  UNDEFINED                        = "unset";

    /** Can set IP/hostname, with optional "hostname:port" format.  Default port is port 1118 */
    public static final BeanPropertyInfo REMOTE_ADDRESS           = createBeanPropertyInfo("m_remoteAddress", "RemoteAddress", true);

    public static final BeanPropertyInfo TCP_SEND_BUFFER_SIZE     = createBeanPropertyInfo("m_tcpSendBufferSize", "TcpSendBufferSize", true);

    public static final BeanPropertyInfo TCP_NO_DELAY             = createBeanPropertyInfo("m_tcpNoDelay", "TcpNoDelay", true);

    /**
     * Number of threads, which, if exceeded, should cause CAL/transaction thread
     * local instances to get cleaned up.  This is a CM-config
     * setting only, and cannot be loaded from initial file.
     */
    public static final BeanPropertyInfo THREAD_DESTROY_NOTIFIER_THREAD_COUNT_TRIGGER = createBeanPropertyInfo("m_thrdDestroyNotifierThrdCntTrigger", "ThreadDestroyNotifierThreadCntTrigger", true);

    /**
     * Time interval after which an unused thread should get cleaned up.
     * This value is in milliseconds.
     */
    public static final BeanPropertyInfo THREAD_DESTROY_NOTIFIER_TIME_INTERVAL = createBeanPropertyInfo("m_threadDestroyNotifierTimeIntervalMs", "ThreadDestroyNotifierTimeInterval", true);

    public static final BeanPropertyInfo MACHINE_NAME             = createBeanPropertyInfo("m_machineName", "MachineName", true);

    public static final BeanPropertyInfo CODE_BUILD_LABEL         = createBeanPropertyInfo("m_codeBuildLabel", "CodeBuildLabel", true);

    public static final BeanPropertyInfo XSL_BUILD_LABEL          = createBeanPropertyInfo("m_xslBuildLabel", "XslBuildLabel", true);

    public static final BeanPropertyInfo POOLNAME                 = createBeanPropertyInfo("m_poolname", "Poolname", true);

    public static final BeanPropertyInfo ENVIRONMENT              = createBeanPropertyInfo("m_environment", "Environment", true);

    public static final BeanPropertyInfo QOS_BUFFER_SIZE          = createBeanPropertyInfo("m_qosBufferSize", "QosBufferSize", true);

    /**
     * Connection recover time
     */
    public static final BeanPropertyInfo QOS_CONNECTION_RECOVER_TIME = createBeanPropertyInfo("m_qosConnectionRecoverTime", "QoSConnectionRecoverTime", true);

    /**
     * This is the timeout setting for connection to cal-relay in milliseconds
     */
    public static final int      DEFAULT_CONNECTION_TIMEOUT_MS    = 15 * 1000;

    /** Default connection flush delay in milliseconds */
    public static final int      DEFAULT_CONNECTION_FLUSH_MS      = 1000;

    public static final BeanPropertyInfo CONNECTION_FLUSH_MS      = createBeanPropertyInfo("m_connectionFlushMs", "ConnectionFlushMs", true);

    /** Preset remote address */
    private String               m_remoteAddress                  = "127.0.0.1:" + DEFAULT_PORT;

    /** Preset tcp send buffer size */
    private int                  m_tcpSendBufferSize              = 128000;

    /** Set to true to turn off Nagle algorithm */
    private boolean              m_tcpNoDelay                     = false;

    /** Preset threshold for thread level cleanup */
    private int                  m_thrdDestroyNotifierThrdCntTrigger = 10;

    /** Preset time interval for thread level cleanup */
    private long                 m_threadDestroyNotifierTimeIntervalMs = 60 * 1000;

    /** Preset machine name to "unset" string */
    private String               m_machineName                    = UNDEFINED;

    /** Code build label */
    private String               m_codeBuildLabel                 = UNDEFINED;

    /** XSL build label */
    private String               m_xslBuildLabel                  = UNDEFINED;

    /** CAL pool name, owner of the client */
    private String               m_poolname                       = UNDEFINED;

    /** CAL environment, such as PROD, CERT, etc */
    private String               m_environment                    = "";

    /** App start time */
    private long                 m_startTime                      = System.currentTimeMillis();

    /** CAL/QoS buffer size; default value 1MB */
    private int                  m_qosBufferSize                  = 1024 * 1024;

    /** CAL/QoS default connection recover time; default value 5 seconds */
    private long                 m_qosConnectionRecoverTime       = 5 * 1000;

    /** CAL/QoS timeout value for connection to cal-relay; default value 15 seconds */
    private long                 m_connectionTimeoutMs            = DEFAULT_CONNECTION_TIMEOUT_MS;

    /**
     * CAL/QoS flush delay in milliseconds.
     */
    private int                  m_connectionFlushMs              = DEFAULT_CONNECTION_FLUSH_MS;

    /**
     * This is how often the higher level item poller checks for connected or non-connected status
     */
    private long                 m_connectionPollTimeMs           = 1000;

    /**
     * This value is needed by ICalMetricsConfig, to multiply time values
     * in ms for the case that we are using higher resolution timer
     */
    private long                 m_higherTimeIntervalMs           = 60 * 60 * 1000;

    /**
     * This value is needed by ICalMetricsConfig, to multiply time values
     * in ms for the case that we are using lower resolution timer
     */
    private long                 m_lowerTimeIntervalMs            = 10 * 60 * 1000;

    /** List of critical message class and type */
    private List<CriticalData>   m_criticalConfig                 = new ArrayList<CriticalData>(5);

    /**
     * Create the default bean with initial values obtained from a properties resource
     * file.
     *
     * @param configFileUrl The {@link URL} to the configuration file.
     * 						--may be null
     *
     * @return Bean info with defaults and (optionally) loaded initial values.
     */
    public static CalClientConfigBean createDefaultAndLoadInitialValues(URL configFileUrl)
    {
        // The true argument makes init also take initial values from CM after the file has been
        // read.
        BeanConfigCategoryInfo beanInfo = createDefaultBeanInfo();
        CalClientConfigBean bean = new CalClientConfigBean(beanInfo, true, configFileUrl);
        return bean;
    }

    /**
     * Create the bean info defaut (config category).
     *
     * @return Bean info with defaults.
     */
    public static BeanConfigCategoryInfo createDefaultBeanInfo()
    {
        BeanConfigCategoryInfo beanInfo;
        try
        {
            // The category id and group are the fixed constants, so every bean made this way
            // shares the same category.
            beanInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(CAL_CLIENT_CONFIG_CATEGORY_ID, null,
                                                                           CAL_CLIENT_CONFIG_CATEGORY_GROUP, true, true, null,
                                                                           "Cal Client Config", true);
        }
        catch (ConfigCategoryCreateException e)
        {
            // This should not happen, so throw runtime exception if it does.
            throw new RuntimeException(e);
        }

        // Returns a category info that is never null; a creation failure is rethrown unchecked
        // instead.
        return beanInfo;}



    /**
     * Load the bean's initial values from file.
     *
     * @param configFileUrl The {@link URL} to the configuration file.
     */
    private void loadDefaultWithInitialFromFile(URL configFileUrl) throws IOException {

        // The whole stream is read into memory and closed before parsing. A parse error such as a
        // NumberFormatException therefore can't leave the stream open.
        InputStream inputStream = configFileUrl.openStream();
        String fileAsString;
        try
        {
            fileAsString = FileUtils.readStream(inputStream);
        }
        finally
        {
            inputStream.close();
        }
        StringReader stringReader = new StringReader(fileAsString);

        BufferedReader reader = new BufferedReader(stringReader);

        boolean readGlobalConfig = false;
        boolean readPoolConfig   = false;

        // The file is processed in a single pass, so settings take effect in file order, and a key
        // that appears twice keeps its last value, except for WebXsl.
        for (;;)
        {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();

            // Lines are trimmed before this check, so indented comments and blank lines holding
            // only spaces are also skipped.
            if ((line.length() == 0) || (line.charAt(0) == '#')) {
                // Ignore empty lines an comments
                continue;
            }

            // Replace any encoded colons -- because colon is a delimiter so need
            // to encode it if it appears in any content (such as URL)
            if (readGlobalConfig || readPoolConfig) {
                // Only lines read inside a QoSGlobalConfigs or QoSPoolConfigs section are decoded,
                // so a literal ";*****;" elsewhere stays as is. The decoding runs before the split
                // on the first colon, so a decoded colon lands in the value only when it follows
                // the name's own delimiter.
                line = Pattern.compile(";*****;", Pattern.LITERAL).matcher(line).replaceAll(":");
            }

            // Separate name and value
            int p = line.indexOf(':');

            // Lines with no colon are skipped. This covers section markers written without a
            // value.
            if (p == -1) {
                // invalid line, ignore
                continue;                }

            // Get the name and value trimmed
            String name = line.substring(0, p).trim();
            // Only the first colon splits the line, so "SiteViewAddr: host:1234" gives the value
            // "host:1234".
            String value = line.substring(p+1).trim();

            if (name.equalsIgnoreCase("PoolName")) {
                // setting variable directly, else would trigger call to property setter method
                m_poolname = value;
            }
            else if (name.equalsIgnoreCase("Environment")) {
                // setting variable directly, else would trigger call to property setter method
                m_environment = value;
            }
            else if (name.equalsIgnoreCase("SiteViewAddr")) {
                // setting variable directly, else would trigger call to property setter method
                m_remoteAddress = value;

                // Missing port means use default
                int index = m_remoteAddress.indexOf(':');
                // An address that already contains a colon is kept unchanged. Otherwise ":1118" is
                // appended, so "host" becomes "host:1118".
                if (index < 0) {
                    // Use default port
                    m_remoteAddress = m_remoteAddress + ":" + DEFAULT_PORT;
                }
            }
            else if (name.equalsIgnoreCase("SendBufferSize")) {
                // A value that isn't numeric throws NumberFormatException out of the constructor,
                // wrapped nowhere. The same applies to the QoS numeric keys below.
                m_tcpSendBufferSize = Integer.parseInt(value);
            }
            else if (name.equalsIgnoreCase("WebXsl")) {
                // Only set the xsl value IFF we have default value
                if ((m_xslBuildLabel == null) || (UNDEFINED.equals(m_xslBuildLabel))) {
                    // only set if not already set
                    m_xslBuildLabel= value;
                }
            }
            else if (name.equalsIgnoreCase("TCPNoDelay") && value.equalsIgnoreCase("true")) {
                // Only "true", in any case, turns no-delay on. Any other value falls through to
                // the last branch and, inside a section, becomes a critical pair.
                m_tcpNoDelay = true;
            }
            else if (name.equalsIgnoreCase("QoSBufferSize")) {
                m_qosBufferSize = Integer.parseInt(value);
            }
            else if (name.equalsIgnoreCase("QoSBackOffTime") || name.equalsIgnoreCase("QoSConnectionRecoverTime")) {
                // Both key spellings set the same field.
                m_qosConnectionRecoverTime = Long.parseLong(value);
            }
            else if (name.equalsIgnoreCase("QoSGlobalConfigs") && value.equalsIgnoreCase("Start")) {
                // Start of global config section
                readGlobalConfig = true;
            }
            else if (name.equalsIgnoreCase("QoSGlobalConfigs") && value.equalsIgnoreCase("End")) {
                // End of global config section
                readGlobalConfig = false;
            }
            else if (name.equalsIgnoreCase("QoSPoolConfigs") && value.equalsIgnoreCase(m_poolname)) {
                // The section opens only when the value matches the pool name read so far, so a
                // PoolName line must come before its QoSPoolConfigs block. While the name is still
                // "unset", only a block named "unset" would match.
                readPoolConfig = true;
            }
            else if (name.equalsIgnoreCase("QoSPoolConfigs") && value.equalsIgnoreCase("End")) {
                // A pool section whose name is "End" can't be told apart from the closing marker;
                // the earlier pool-name branch is tested first, so it wins.
                readPoolConfig = false;
            }
            else {
                // Any other key inside an open section becomes a critical pair: the key is the
                // message class and the value is the message type. Outside a section, unknown keys
                // are dropped without notice.
                if (readGlobalConfig || readPoolConfig) {
                    // If reading global config set of key/values, then set a critical item
                    addCriticalData(name, value);
                }
            }
        }
    }

    /**
     * Create the configuration with initial values.
     */
    public CalClientConfigBean(BeanConfigCategoryInfo categoryInfo, boolean getInitValueFromCM, URL configFileUrl)
    {
        // The machine name is set before the file is read, then init runs last, so values from the
        // category can override both the file values and the defaults.
        setMachineNameToDefault();

        if (configFileUrl != null) {
            try {
                loadDefaultWithInitialFromFile(configFileUrl);
            }
            catch (IOException e)
            {
                // A config file that can't be read fails construction as an unchecked exception
                // rather than falling back to defaults.
                throw new RuntimeException(e);
            }
        }

        // Fields read from the file are written directly before init. Going through the setters
        // here would call changeProperty before the category is set up.
        init(categoryInfo, getInitValueFromCM);
    }

    /**
     * Create the configuration with initial values.
     *
     * @param categoryInfo config category info
     * @param getInitValueFromCM from cm
     */
    public CalClientConfigBean(BeanConfigCategoryInfo categoryInfo, boolean getInitValueFromCM)
    {
        setMachineNameToDefault();

        init(categoryInfo, getInitValueFromCM);
    }

    public CalClientConfigBean()
    {
        // Has no file step: fields keep their declared defaults until init applies the category
        // values.
        this(createDefaultBeanInfo(), true);
    }

    public String getRemoteAddress()
    {
        return m_remoteAddress;
    }

    public PropertyUpdateStatus setRemoteAddress(String remoteAddr)
    {
        // Goes through changeProperty with the current value, so the change is tracked by the
        // configuration framework. The colon and port rule applied in the file reader is not
        // applied here.
        PropertyUpdateStatus updateStatus = changeProperty(REMOTE_ADDRESS, m_remoteAddress, remoteAddr);
        return updateStatus;
    }

    /**
     * Number of threads, which, if exceeded, should cause CAL/transaction thread
     * local instances to get cleaned up.  This is a CM-config setting only, and cannot be loaded
     * from initial file.
     */
    @Override
	public int getThrdDestroyNotifierThrdCntTrigger()
    {
        return m_thrdDestroyNotifierThrdCntTrigger;
    }

    /**
     * Number of threads, which, if exceeded, should cause CAL/transaction thread
     * local instances to get cleaned up.  This is a CM-config setting only, and cannot be loaded
     * from initial file.
     */
    public PropertyUpdateStatus setThrdDestroyNotifierThrdCntTrigger(int threshold)
    {
        PropertyUpdateStatus updateStatus = changeProperty(THREAD_DESTROY_NOTIFIER_THREAD_COUNT_TRIGGER,
                                                           m_thrdDestroyNotifierThrdCntTrigger, threshold);
        return updateStatus;
    }

    /**
     * Time interval after which an unused thread should get cleaned up.
     * This value is in milliseconds.
     */
    @Override
	public long getThreadDestroyNotifierTimeIntervalMs()
    {
        return m_threadDestroyNotifierTimeIntervalMs;
    }

    /**
     * Time interval after which an unused thread should get cleaned up.
     * This value is in milliseconds.
     */
    public PropertyUpdateStatus setThreadDestroyNotifierTimeIntervalMs(long timeMs)
    {
        PropertyUpdateStatus updateStatus = changeProperty(THREAD_DESTROY_NOTIFIER_TIME_INTERVAL,
                                                           m_threadDestroyNotifierTimeIntervalMs, timeMs);
        return updateStatus;
    }

    /**
     * Returns whether the given message class and type have been configured as critical.
     *
     * @param messageClass Name or hexadecimal ID of message class.
     * @param messageType Name of message type.
     */
    public boolean isMessageCritical(String messageClass, String messageType)
    {
        for (CriticalData data : m_criticalConfig) {
            // The match is exact and case-sensitive on both parts, unlike the file keys, which are
            // matched ignoring case. Because the stored class is the receiver, a pair added with a
            // null class throws here on the next lookup.
            if (data.getMessageClass().equals(messageClass) && (data.getMessageType().equals(messageType))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add a critical message class and type pair.
     */
    public void addCriticalData(String messageClass, String messageType) {
        CriticalData criticalData = new CriticalData(messageClass, messageType);
        addCriticalData(criticalData);
    }

    private void addCriticalData(CriticalData criticalData)
    {
        // Duplicates are kept, and no entry is ever removed. The list only grows over the life of
        // the bean.
        m_criticalConfig.add(criticalData);
        String messageClass = criticalData.getMessageClass();
        // For class "T", classes "A" and "t" with the same type are added as well. Adding "T"/"X"
        // therefore leaves three entries, and isMessageCritical("A", "X") becomes true.
        if ((messageClass != null) && (messageClass.equals("T"))) {
            // add complimentary attempts and transactions
            m_criticalConfig.add(new CriticalData("A", criticalData.getMessageType()));
            m_criticalConfig.add(new CriticalData("t", criticalData.getMessageType()));
        }
    }

    private static class CriticalData {
        final String m_class;

        final String m_type;

        CriticalData(String messageClass, String messageType) {
            m_class = messageClass;
            m_type = messageType;
        }

        public String getMessageClass()
        {
            return m_class;
        }

        public String getMessageType()
        {
            return m_type;
        }

        @Override
		public String toString()
        {
            return "class="+m_class+ ", type="+m_type;
        }
    }

    public String getCodeBuildLabel()
    {
        return m_codeBuildLabel;
    }

    public PropertyUpdateStatus setCodeBuildLabel(String codeBuildLabel)
    {
        PropertyUpdateStatus updateStatus = changeProperty(CODE_BUILD_LABEL, m_codeBuildLabel, codeBuildLabel);
        return updateStatus;
    }

    public String getEnvironment()
    {
        return m_environment;
    }

    public PropertyUpdateStatus setEnvironment(String environment)
    {
        PropertyUpdateStatus updateStatus = changeProperty(ENVIRONMENT, m_environment, environment);
        return updateStatus;
    }

    public String getMachineName()
    {
        return m_machineName;
    }

    /**
     * Set the machine name to the local host name, or to 127.0.0.1 if unable to get it.
     */
    private void setMachineNameToDefault() {
        try {
            // Host name lookup can block on name resolution and runs in every constructor.
            m_machineName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            InternalCalLogger.debug("InetAddress.getLocalHost() had UnknownHostException: ", e.getMessage());
            // The fallback is an IP text, not a host name, so callers must accept either form.
            m_machineName = "127.0.0.1";
        }
    }

    public PropertyUpdateStatus setMachineName(String machineName)
    {
        PropertyUpdateStatus updateStatus = changeProperty(MACHINE_NAME, m_machineName, machineName);
        return updateStatus;
    }

    public String getPoolname()
    {
        return m_poolname;
    }

    public PropertyUpdateStatus setPoolname(String poolname)
    {
        PropertyUpdateStatus updateStatus = changeProperty(POOLNAME, m_poolname, poolname);
        return updateStatus;
    }

    public long getQosConnectionRecoverTime()
    {
        return m_qosConnectionRecoverTime;
    }

    public PropertyUpdateStatus setQosConnectionRecoverTime(long qosConnectionRecoverTime)
    {
        PropertyUpdateStatus updateStatus = changeProperty(QOS_CONNECTION_RECOVER_TIME, m_qosConnectionRecoverTime,
                                                           qosConnectionRecoverTime);
        return updateStatus;
    }

    public int getQosBufferSize()
    {
        return m_qosBufferSize;
    }

    public PropertyUpdateStatus setQosBufferSize(int qosBufferSize)
    {
        PropertyUpdateStatus updateStatus = changeProperty(QOS_BUFFER_SIZE, m_qosBufferSize, qosBufferSize);
        return updateStatus;
    }

    /**
     * Note that this is not a CM-changeable property, so there is no {@link PropertyUpdateStatus} return value.
     */
    public long getStartTime()
    {
        return m_startTime;
    }

    /**
     * Note that this should *not* be set via CM
     */
    public void setStartTime(long startTime)
    {
        // Writes the field directly, with no change tracking, unlike the CM-backed setters.
        m_startTime = startTime;
    }

    public boolean isTcpNoDelay()
    {
        return m_tcpNoDelay;
    }

    public PropertyUpdateStatus setTcpNoDelay(boolean tcpNoDelay)
    {
        PropertyUpdateStatus updateStatus = changeProperty(TCP_NO_DELAY, m_tcpNoDelay, tcpNoDelay);
        return updateStatus;
    }

    public int getTcpSendBufferSize()
    {
        return m_tcpSendBufferSize;
    }

    public PropertyUpdateStatus setTcpSendBufferSize(int tcpSendBufferSize)
    {
        PropertyUpdateStatus updateStatus = changeProperty(TCP_SEND_BUFFER_SIZE, m_tcpSendBufferSize, tcpSendBufferSize);
        return updateStatus;
    }

    public String getXslBuildLabel()
    {
        return m_xslBuildLabel;
    }

    public PropertyUpdateStatus setXslBuildLabel(String xslBuildLabel)
    {
        PropertyUpdateStatus updateStatus = changeProperty(XSL_BUILD_LABEL, m_xslBuildLabel, xslBuildLabel);
        return updateStatus;
    }

    /**
     * This value is needed by {@link ICalMetricsConfig}, to multiply time values
     * in milliseconds for the case that we are using higher resolution timer
     */
    @Override
	public long getHigherTimeIntervalMs()
    {
        return m_higherTimeIntervalMs;
    }

    /** Method needed to set default, not able to be set via CM/JMX interface */
    public void setHigherTimeIntervalMs(long higherTimeIntervalMs)
    {
        // Direct write: it isn't registered as a bean property, so CM and JMX never see the
        // change.
        m_higherTimeIntervalMs = higherTimeIntervalMs;
    }

    /**
     * This value is needed by {@link ICalMetricsConfig}, to multiply time values
     * in milliseconds for the case that we are using lower resolution timer
     */
    @Override
	public long getLowerTimeIntervalMs()
    {
        return m_lowerTimeIntervalMs;
    }

    /** Method needed to set default, not able to be set via CM/JMX interface */
    public void setLowerTimeIntervalMs(long lowerTimeIntervalMs)
    {
        m_lowerTimeIntervalMs = lowerTimeIntervalMs;
    }

    /**
     * This is how often the higher level item poller checks for connected or non-connected status
     */
    public long getConnectionPollTimeMs()
    {
        return m_connectionPollTimeMs;
    }

    /** Method needed to set default, not able to be set via CM/JMX interface */
    public void setConnectionPollTimeMs(long connectionPollTimeMs)
    {
        m_connectionPollTimeMs = connectionPollTimeMs;
    }

    /** This is the timeout setting for connection to cal-relay in milliseconds */
    public long getConnectionTimeoutMs()
    {
        return m_connectionTimeoutMs;
    }

    /** Method needed to set default, not able to be set via CM/JMX interface */
    public void setConnectionTimeoutMs(long connectionTimeoutMs)
    {
        m_connectionTimeoutMs = connectionTimeoutMs;
    }

    /** Connection flush timeout in milliseconds. */
    public int getConnectionFlushMs()
    {
        return m_connectionFlushMs;
    }

    /** Connection flush timeout in milliseconds. */
    public PropertyUpdateStatus setConnectionFlushMs(int connectionFlushMs)
    {
        // The CONNECTION_FLUSH_MS property backs this value, while the related timeout and poll
        // time are plain fields.
        PropertyUpdateStatus updateStatus = changeProperty(CONNECTION_FLUSH_MS, m_connectionFlushMs, connectionFlushMs);
        return updateStatus;
    }
}
