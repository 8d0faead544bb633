/*
 * Holds the CAL client's settings: collector address, socket tuning, build labels, pool and
 * environment, QoS buffer and recovery time, flush and timeout periods, metrics intervals, and a
 * list of message class/type pairs treated as critical. Every constructor first sets the machine
 * name from ServerContext and creates the critical list. One constructor then parses a
 * colon-separated text file from a URL into the fields, and every constructor ends by calling init
 * with the category info. Configurable properties change through changeProperty with a static
 * BeanPropertyInfo, while internal ones have plain setters. A shared instance is kept only when
 * createDefaultAndLoadInitialValues builds it.
 */
package com.ebay.kernel.cal.java;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.bean.configuration.PropertyUpdateStatus;
import com.ebay.kernel.cal.java.metrics.ICalMetricsConfig;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.ServerContext;
import com.ebay.kernel.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Config bean for CAL client.
 */
public class CalClientConfigBean extends BaseConfigBean implements ICalMetricsConfig
{

    /**
     * Serializable version.
     */
    private static final long serialVersionUID = 726785532829L;

    //-------------------------------------------------------------------------
    // some internal constants
    //-------------------------------------------------------------------------
    public static final String CAL_CLIENT_CONFIG_CATEGORY_ID = "com.ebay.kernel.cal.java.CalClientConfigBean";
    /**
     * With the category ID above, this is passed to createBeanConfigCategoryInfo as the id and
     * group of the category built by createDefaultBeanInfo.
     */
    public static final String CAL_CLIENT_CONFIG_CATEGORY_GROUP = "com.ebay.kernel.cal.java.CalClientConfig";

    public static final int DEFAULT_PORT = 1118;

    /**
     * Initial value for string settings not yet known; the WebXsl rule in the file parser replaces
     * the XSL label only while it still equals this value or is null.
     */
    private static final String UNDEFINED = "unset";

    //-------------------------------------------------------------------------
    // REMOTE_ADDRESS
    //-------------------------------------------------------------------------
    public static final BeanPropertyInfo REMOTE_ADDRESS =
            createBeanPropertyInfo("m_remoteAddress", "RemoteAddress", true);
    /**
     * Kept in host:port form; the parser adds the default port when missing, so SiteViewAddr
     * "myhost" becomes "myhost:1118".
     */
    private String m_remoteAddress = "127.0.0.1:" + DEFAULT_PORT;

    //-------------------------------------------------------------------------
    // TCP_SEND_BUFFER_SIZE
    //-------------------------------------------------------------------------
    private int m_tcpSendBufferSize = 128 *1000;
    /**
     * The default above is 128 * 1000 = 128,000, not 131,072; a SendBufferSize line in the file
     * replaces it.
     */
    public static final BeanPropertyInfo TCP_SEND_BUFFER_SIZE =
            createBeanPropertyInfo("m_tcpSendBufferSize", "TcpSendBufferSize", true);

    //-------------------------------------------------------------------------
    // TCP NO DELAY
    //-------------------------------------------------------------------------
    private boolean m_tcpNoDelay = false;
    /**
     * Defaults to false and the file parser can only switch it on: a TCPNoDelay value other than
     * "true" falls through to the last branch, where it is dropped outside a QoS section.
     */
    public static final BeanPropertyInfo TCP_NO_DELAY =
            createBeanPropertyInfo("m_tcpNoDelay", "TcpNoDelay", true);

    //-------------------------------------------------------------------------
    // THRD_DESTROY_NOTIFIER_THRD_CNT_TRIGGER
    //-------------------------------------------------------------------------
    public static final BeanPropertyInfo THREAD_DESTROY_NOTIFIER_THREAD_COUNT_TRIGGER =
            createBeanPropertyInfo("m_thrdDestroyNotifierThrdCntTrigger", "ThreadDestroyNotifierThreadCntTrigger", true);
    /**
     * Defaults to 10.
     */
    private int m_thrdDestroyNotifierThrdCntTrigger = 10;

    //-------------------------------------------------------------------------
    // THRD_DESTROY_NOTIFIER_TIME_INTERVAL
    //-------------------------------------------------------------------------
    public static final BeanPropertyInfo THREAD_DESTROY_NOTIFIER_TIME_INTERVAL =
            createBeanPropertyInfo("m_threadDestroyNotifierTimeIntervalMs", "ThreadDestroyNotifierTimeInterval", true);
    /**
     * Defaults to 60000 ms, one minute.
     */
    private long m_threadDestroyNotifierTimeIntervalMs = 60000;

    //-------------------------------------------------------------------------
    // MACHINE_NAME
    //-------------------------------------------------------------------------
    private String m_machineName = UNDEFINED;
    /**
     * The UNDEFINED initializer never survives construction, because every constructor calls
     * setMachineNameToDefault; the file format has no key for this value.
     */
    public static final BeanPropertyInfo MACHINE_NAME =
            createBeanPropertyInfo("m_machineName", "MachineName", true);

    //-------------------------------------------------------------------------
    // CODE_BUILD_LABEL
    //-------------------------------------------------------------------------
    private String m_codeBuildLabel = UNDEFINED;
    public static final BeanPropertyInfo CODE_BUILD_LABEL =
            createBeanPropertyInfo("m_codeBuildLabel", "CodeBuildLabel", true);

    //-------------------------------------------------------------------------
    // XSL_BUILD_LABEL
    //-------------------------------------------------------------------------
    private String m_xslBuildLabel = UNDEFINED;
    public static final BeanPropertyInfo XSL_BUILD_LABEL =
            createBeanPropertyInfo("m_xslBuildLabel", "XslBuildLabel", true);
    
    //-------------------------------------------------------------------------
    // POOLNAME
    //-------------------------------------------------------------------------
    private String m_poolname = UNDEFINED;
    /**
     * Set by the file's PoolName key, which must come before the QoSPoolConfigs line, because that
     * section opens only when its value matches the pool name read so far.
     */
    public static final BeanPropertyInfo POOLNAME =
            createBeanPropertyInfo("m_poolname", "Poolname", true);

    //-------------------------------------------------------------------------
    // ENVIRONMENT
    //-------------------------------------------------------------------------
    private String m_environment = "";
    /**
     * Defaults to the empty string rather than UNDEFINED; the file's Environment key replaces it.
     */
    public static final BeanPropertyInfo ENVIRONMENT =
            createBeanPropertyInfo("m_environment", "Environment", true);


    //-------------------------------------------------------------------------
    // START_TIME (set programmatically, not in CM)
    //-------------------------------------------------------------------------
    private long m_startTime = System.currentTimeMillis();

    //-------------------------------------------------------------------------
    // QOS_BUFFER_SIZE
    //-------------------------------------------------------------------------
    private int m_qosBufferSize = 1024 * 1024;
    /**
     * Default 1024 * 1024 = 1,048,576; replaced by a QoSBufferSize line.
     */
    public static final BeanPropertyInfo QOS_BUFFER_SIZE =
            createBeanPropertyInfo("m_qosBufferSize", "QosBufferSize", true);

    //-------------------------------------------------------------------------
    // QOS_CONNECTION_RECOVER_TIME
    //-------------------------------------------------------------------------
    private long m_qosConnectionRecoverTime = 5000;
    /**
     * Default 5000; the file may set it under either QoSBackOffTime or QoSConnectionRecoverTime,
     * and the later line wins.
     */
    public static final BeanPropertyInfo QOS_CONNECTION_RECOVER_TIME =
            createBeanPropertyInfo("m_qosConnectionRecoverTime", "QoSConnectionRecoverTime", true);
    
    //-------------------------------------------------------------------------
    // connectionTimeout
    //-------------------------------------------------------------------------
    public static final int DEFAULT_CONNECTION_TIMEOUT_MS = 15 * 1000;
    /**
     * 15,000 ms by default; it has no BeanPropertyInfo, so only the plain setter changes it.
     */
    private long m_connectionTimeoutMs = DEFAULT_CONNECTION_TIMEOUT_MS;

    //-------------------------------------------------------------------------
    // connectionFlush
    //-------------------------------------------------------------------------
    public static final int DEFAULT_CONNECTION_FLUSH_MS = 1000;
    private int m_connectionFlushMs = DEFAULT_CONNECTION_FLUSH_MS;
    /**
     * Default 1000 ms.
     */
    public static final BeanPropertyInfo CONNECTION_FLUSH_MS =
            createBeanPropertyInfo("m_connectionFlushMs", "ConnectionFlushMs", true);

    //-------------------------------------------------------------------------
    // logSojournerHeartbeats
    //-------------------------------------------------------------------------
    private boolean m_logSojournerHeartbeats = true;
    /**
     * Defaults to true; the file sets it only with the value "true" or "false", and other values
     * fall through to the last branch.
     */
    public static final BeanPropertyInfo LOG_SOJOURNER_HEARTBEATS =
            createBeanPropertyInfo("m_logSojournerHeartbeats", "LogSojournerHeartbeats", true);

    //-------------------------------------------------------------------------
    // enableInternalCalLogger
    //-------------------------------------------------------------------------
    private boolean m_enableInternalCalLogger= getDefaultValue();
    /**
     * Its default comes from getDefaultValue while fields are initialized, so it is true except in
     * dev builds until the file or later configuration changes it.
     */
    public static final BeanPropertyInfo ENABLE_INTERNAL_CAL_LOGGER =
            createBeanPropertyInfo("m_enableInternalCalLogger", "EnableInternalCalLogger", true);
    
    //-------------------------------------------------------------------------
    // Connection poll time (internal -- no BeanPropertyInfo/CM support)
    //-------------------------------------------------------------------------
    private long m_connectionPollTimeMs = 1000;

    /**
     * Returns the instance stored by createDefaultAndLoadInitialValues; it is null until that
     * method runs, since no constructor assigns it.
     */
    public static CalClientConfigBean getBean() {
    	return bean;
    }
    
    //-------------------------------------------------------------------------
    // CAL Metrics
    //-------------------------------------------------------------------------

    // The following settings are not exposed as BeanPropertyInfos.

    private long m_higherTimeIntervalMs = 60 * 60 * 1000;
    /**
     * With the hourly value above (3,600,000 ms), these metrics intervals are 600,000 ms (ten
     * minutes) and 60,000 ms (one minute); they change only through plain setters.
     */
    private long m_lowerTimeIntervalMs = 10 * 60 * 1000;
    private long m_minuteTimeIntervalMs = 60 * 1000;
    /**
     * Replaced on every call to createDefaultAndLoadInitialValues.
     */
    private static CalClientConfigBean bean = null;

    /**
     * Pairs of message class and type that count as critical. They are filled from the file's QoS
     * sections and by addCriticalData, scanned by isMessageCritical, and may hold duplicates.
     */
    private List<CriticalData> m_criticalConfig;

    /**
     * Builds default category info, constructs a bean that parses configFileUrl before init, and
     * keeps it as the shared instance that getBean returns.
     */
    public static CalClientConfigBean createDefaultAndLoadInitialValues(URL configFileUrl)
    {
    	BeanConfigCategoryInfo beanInfo = createDefaultBeanInfo();
        bean = new CalClientConfigBean(beanInfo, true, configFileUrl);
    	return bean;
    }

    /**
     *
     * Create the default Bean info.
     *
     * @return the default Bean config category info
     */
    public static BeanConfigCategoryInfo createDefaultBeanInfo()
    {
    	// The checked ConfigCategoryCreateException is wrapped in a RuntimeException, so callers
    	// such as the no-argument constructor need not declare it.
    	try {
	        BeanConfigCategoryInfo beanInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
	            CAL_CLIENT_CONFIG_CATEGORY_ID,
                    null,
	            CAL_CLIENT_CONFIG_CATEGORY_GROUP,
	            true,
	            true,
	            null,
	            "Cal Client Config",
	            true);
	        return beanInfo;
    	} catch (ConfigCategoryCreateException e) {
    		throw new RuntimeException(e);
    	}
    }

    private void loadDefaultWithInitialFromFile(URL configFileUrl) throws IOException
    {
        // The whole stream is read into a string and closed in the finally block even if reading
        // fails; parsing then works on the in-memory copy.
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

        String line;

        // These flags track whether parsing is inside the QoSGlobalConfigs Start/End block or
        // inside the QoSPoolConfigs block for this pool; unknown keys become critical data only
        // there.
        boolean readGlobalConfig = false;
        boolean readPoolConfig = false;

        while ((line = reader.readLine()) != null)
        {
            line = line.trim();

            // Lines are trimmed first, so blank lines and lines whose first non-space character is
            // # are both skipped.
            if (line.length() == 0 || line.charAt(0) == '#')
            {
                continue;
            }

            if (readGlobalConfig || readPoolConfig)
            {
                // Inside a section each literal ";*****;" becomes ":", so the entry "T;*****;URL"
                // splits below into name "T" and value "URL".
                line = Pattern.compile(";*****;", Pattern.LITERAL).matcher(line).replaceAll(":");
            }

            // The line is split only at its first colon, so a value may contain more colons, as an
            // address with a port does.
            int p = line.indexOf(':');

            if (p == -1)
            {
                continue;
            }

            String name  = line.substring(0, p).trim();
            String value = line.substring(p + 1).trim();

            // Keys match case-insensitively. A key recognized in this chain is never recorded as
            // critical data, even inside a section.
            if (name.equalsIgnoreCase("PoolName"))
            {
                m_poolname = value;
            }
            else if (name.equalsIgnoreCase("Environment"))
            {
                m_environment = value;
            }
            else if (name.equalsIgnoreCase("SiteViewAddr"))
            {
                m_remoteAddress = value;
                // A port is appended only when the value has no colon at all.
                int index = m_remoteAddress.indexOf(':');
                if (index < 0) {
                	m_remoteAddress += ":" + DEFAULT_PORT;
                }
            }
            else if (name.equalsIgnoreCase("SendBufferSize"))
            {
                // A non-numeric value makes Integer.parseInt throw NumberFormatException, which
                // nothing here catches, so it escapes the constructor; the other numeric keys
                // behave the same way.
                m_tcpSendBufferSize = Integer.parseInt(value);
            }
            else if (name.equalsIgnoreCase("WebXsl"))
            {
                // Only the first WebXsl line takes effect, because after it the label no longer
                // equals UNDEFINED.
                if (m_xslBuildLabel == null || UNDEFINED.equals(m_xslBuildLabel))
                {
                    m_xslBuildLabel = value;
                }
            }
            else if (name.equalsIgnoreCase("TCPNoDelay") && value.equalsIgnoreCase("true"))
            {
                m_tcpNoDelay = true;
            }
            else if (name.equalsIgnoreCase("QoSBufferSize"))
            {
                m_qosBufferSize = Integer.parseInt(value);
            }
            else if (name.equalsIgnoreCase("QoSBackOffTime") || name.equalsIgnoreCase("QoSConnectionRecoverTime"))
            {
                m_qosConnectionRecoverTime = Long.parseLong(value);
            }
            else if (name.equalsIgnoreCase("QoSGlobalConfigs") && value.equalsIgnoreCase("Start"))
            {
                // "QoSGlobalConfigs: Start" opens the global section and "QoSGlobalConfigs: End"
                // closes it; the value is compared case-insensitively.
                readGlobalConfig = true;
            }
            else if (name.equalsIgnoreCase("QoSGlobalConfigs") && value.equalsIgnoreCase("End"))
            {
                readGlobalConfig = false;
            }
            else if (name.equalsIgnoreCase("QoSPoolConfigs") && value.equalsIgnoreCase(m_poolname))
            {
                // If PoolName has not been read yet, this compares against "unset", so sections
                // for other pools leave the flag false and their entries are dropped.
                readPoolConfig = true;
            }
            else if (name.equalsIgnoreCase("QoSPoolConfigs") && value.equalsIgnoreCase("End"))
            {
                // Any "QoSPoolConfigs: End" line closes the pool section, whichever pool it
                // followed.
                readPoolConfig = false;
            }
            else if (name.equalsIgnoreCase("LogSojournerHeartbeats") && value.equalsIgnoreCase("true"))
            {
                m_logSojournerHeartbeats = true;
            }
            else if (name.equalsIgnoreCase("LogSojournerHeartbeats") && value.equalsIgnoreCase("false"))
            {
                m_logSojournerHeartbeats = false;
            }
            else if (name.equalsIgnoreCase("EnableInternalCalLogger") && value.equalsIgnoreCase("true"))
            {
              m_enableInternalCalLogger = true;
            }
            else if (name.equalsIgnoreCase("EnableInternalCalLogger") && value.equalsIgnoreCase("false"))
            {
              m_enableInternalCalLogger = false;
            }
            else
            {
            	// Unknown keys are stored as class = name and type = value, but only while a
            	// section is open; elsewhere they are ignored.
            	if (readGlobalConfig || readPoolConfig) {
            		addCriticalData(name, value);
            	}
            }
        }
    }

    public CalClientConfigBean(BeanConfigCategoryInfo categoryInfo, boolean getInitValueFromCM, URL configFileUrl)
    {
    	// The host name is set first and the parser has no key for it, so it keeps this value
    	// through parsing.
    	setMachineNameToDefault();

    	// The list must exist before parsing, because the parser adds to it.
    	m_criticalConfig = new ArrayList<CriticalData>(5);

    	if (configFileUrl != null) {
        	try {
        		// File values are assigned before init runs with the category info; an IOException
        		// from opening or reading the URL is rethrown unchecked.
        		loadDefaultWithInitialFromFile(configFileUrl);
        	} catch (IOException e) {
        		throw new RuntimeException(e);
        	}
        }
        init(categoryInfo, getInitValueFromCM);
    }

    /**
     *
     * Constructor.
     *
     * @param categoryInfo the category info for this bean
     * @param getInitValueFromCM specifies whether should get initial configuration values from the CM
     */
    public CalClientConfigBean(BeanConfigCategoryInfo categoryInfo, boolean getInitValueFromCM)
    {
    	setMachineNameToDefault();

    	// Same setup as the file-loading constructor, except that no file is parsed.
    	m_criticalConfig = new ArrayList<CriticalData>(5);

        init(categoryInfo, getInitValueFromCM);
    }

    /**
     *
     * Constructor.
     *
     */
    public CalClientConfigBean()
    {
    	// Uses default category info and getInitValueFromCM = true, with no file.
    	this(createDefaultBeanInfo(), true);
    }

    //-------------------------------------------------------------------------
    // Getters and setters
    //-------------------------------------------------------------------------

    public String getRemoteAddress()
    {
        return m_remoteAddress;
    }

    public PropertyUpdateStatus setRemoteAddress(String remoteAddr)
    {
    	// Passes the property info, the current value and the requested value to the inherited
    	// changeProperty and returns its status without assigning the field here. Every setter
    	// that returns PropertyUpdateStatus works this way.
    	PropertyUpdateStatus updateStatus = changeProperty(REMOTE_ADDRESS, m_remoteAddress, remoteAddr);
        return updateStatus;
    }

    public int getThrdDestroyNotifierThrdCntTrigger()
    {
        return m_thrdDestroyNotifierThrdCntTrigger;
    }

    public PropertyUpdateStatus setThrdDestroyNotifierThrdCntTrigger(int threshold)
    {
    	PropertyUpdateStatus updateStatus = changeProperty(THREAD_DESTROY_NOTIFIER_THREAD_COUNT_TRIGGER, m_thrdDestroyNotifierThrdCntTrigger, threshold);
        return updateStatus;
    }

    public long getThreadDestroyNotifierTimeIntervalMs()
    {
        return m_threadDestroyNotifierTimeIntervalMs;
    }

    public PropertyUpdateStatus setThreadDestroyNotifierTimeIntervalMs(long timeMs)
    {
    	PropertyUpdateStatus updateStatus = changeProperty(THREAD_DESTROY_NOTIFIER_TIME_INTERVAL, m_threadDestroyNotifierTimeIntervalMs, timeMs);
        return updateStatus;
    }

    /**
     * A linear scan with case-sensitive equals on both parts, so "t" and "T" are distinct classes;
     * an empty list gives false.
     */
    public boolean isMessageCritical(String messageClass, String messageType) {
    	Iterator< CriticalData>  it = m_criticalConfig.iterator();
    	while(it.hasNext()){
    		CriticalData data = it.next();
    		if(data.getMessageClass().equals(messageClass) && data.getMessageType().equals(messageType)) {
    			return true;
    		}
    	}
    	return false;
    }

    public void addCriticalData(String messageClass, String messageType)
    {
    	// Public entry point; like the parser, it goes through the private overload below, so the
    	// "T" expansion applies here too.
    	addCriticalData( new CriticalData(messageClass, messageType));
    }

    private void addCriticalData(CriticalData criticalData) {
    	m_criticalConfig.add(criticalData);
    	String messageClass = criticalData.getMessageClass();
    	// A "T" entry also adds the same type under classes "A" and "t", so addCriticalData("T",
    	// "URL") stores three pairs: (T,URL), (A,URL) and (t,URL).
    	if (messageClass != null && messageClass.equals("T"))
    	{
    		m_criticalConfig.add(new CriticalData("A", criticalData.getMessageType()));
    		m_criticalConfig.add(new CriticalData("t", criticalData.getMessageType()));
    	}
    }

    /**
     * An immutable class/type pair, built only inside this class.
     */
    private static class CriticalData {
    	final String m_class;
    	final String m_type;

    	CriticalData (String messageClass, String messageType) {
    		m_class = messageClass;
    		m_type = messageType;
    	}

    	public String getMessageClass() {
    		return m_class;
    	}

    	public String getMessageType() {
    		return m_type;
    	}

    	@Override
    	public String toString() {
    		// Renders as "class=T, type=URL", for example.
    		return ("class=" + m_class + ", type=" + m_type);
    	}
    }

    public String getCodeBuildLabel()
    {
        return m_codeBuildLabel;
    }

    public PropertyUpdateStatus setCodeBuildLabel(String codeBuildLabel) 
    {
    	PropertyUpdateStatus  updateStatus = changeProperty(CODE_BUILD_LABEL, m_codeBuildLabel, codeBuildLabel);
        return updateStatus;
    }


    /**
     * @return environment
     */
    public String getEnvironment() 
    {
        return m_environment;
    }

    public PropertyUpdateStatus setEnvironment(String environment)
    {
    	PropertyUpdateStatus updateStatus = changeProperty(ENVIRONMENT, m_environment, environment);
        return updateStatus;
    }

    /**
     * @return machineName
     */
    public String getMachineName()
    {
    	return m_machineName;
    }

    private void setMachineNameToDefault()
    {
    	// The host name comes from ServerContext, replacing the UNDEFINED initializer.
    	m_machineName = ServerContext.getHostName();
    }

    public PropertyUpdateStatus setMachineName(String machineName)
    {
    	PropertyUpdateStatus updateStatus = changeProperty(MACHINE_NAME, m_machineName, machineName);
        return updateStatus;
    }

    /**
     * @return poolname
     */
    public String getPoolname() 
    {
        return m_poolname;
    }

    public PropertyUpdateStatus setPoolname(String poolname)
    {
    	PropertyUpdateStatus updateStatus = changeProperty(POOLNAME, m_poolname, poolname);
        return updateStatus;
    }

    /**
     * @return connection recover time
     */
    public long getQosConnectionRecoverTime() 
    {
        return m_qosConnectionRecoverTime;
    }

    public PropertyUpdateStatus setQosConnectionRecoverTime(long qosConnectionRecoverTime)
    {
    	PropertyUpdateStatus updateStatus = changeProperty(QOS_CONNECTION_RECOVER_TIME, m_qosConnectionRecoverTime, qosConnectionRecoverTime);
        return updateStatus;
    }

    /**
     * @return QoS buffer size
     */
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
     * Set the start time manually.
     *
     * @param startTime the start time
     */
    public void setStartTime(long startTime)
    {
        // Replaces the time recorded by the field initializer when the instance was created; it
        // bypasses changeProperty.
        m_startTime = startTime;
    }

    /**
     * @return start time
     */
    public long getStartTime() 
    {
        return m_startTime;
    }

    /**
     * @return tcp no delay on the socket
     */
    public boolean isTcpNoDelay()
    {
        return m_tcpNoDelay;
    }

    public PropertyUpdateStatus setTcpNoDelay(boolean tcpNoDelay)
    {
    	PropertyUpdateStatus updateStatus = changeProperty(TCP_NO_DELAY, m_tcpNoDelay, tcpNoDelay);
        return updateStatus;
    }

    /**
     * @return TCP send buffer size
     */
    public int getTcpSendBufferSize() 
    {
        return m_tcpSendBufferSize;
    }

    public PropertyUpdateStatus setTcpSendBufferSize(int tcpSendBufferSize)
    {
    	PropertyUpdateStatus updateStatus = changeProperty(TCP_SEND_BUFFER_SIZE, m_tcpSendBufferSize, tcpSendBufferSize);
        return updateStatus;
    }

    /**
     * @return xsl build label
     */
	public String getXslBuildLabel()
	{
		return m_xslBuildLabel;
	}

	public PropertyUpdateStatus setXslBuildLabel(String xslBuildLabel)
    {
    	PropertyUpdateStatus updateStatus = changeProperty(XSL_BUILD_LABEL, m_xslBuildLabel, xslBuildLabel);
        return updateStatus;
    }


	//-------------------------------------------------------------------------
	// CAL Metrics
	//-------------------------------------------------------------------------

	public long getHigherTimeIntervalMs()
	{
		return m_higherTimeIntervalMs;
	}

	public void setHigherTimeIntervalMs(long higherTimeIntervalMs)
	{
		// The metrics interval setters assign their fields directly, without changeProperty or
		// status.
		this.m_higherTimeIntervalMs = higherTimeIntervalMs;
	}

	public long getLowerTimeIntervalMs()
	{
		return m_lowerTimeIntervalMs;
	}

	public long getMinuteTimeIntervalMs()
	{
		return m_minuteTimeIntervalMs;
	}

	public void setMinuteTimeIntervalMs(long minuteTimeIntervalMs)
	{
		this.m_minuteTimeIntervalMs = minuteTimeIntervalMs;
	}

	public void setLowerTimeIntervalMs(long lowerTimeIntervalMs)
	{
		this.m_lowerTimeIntervalMs = lowerTimeIntervalMs;
	}

    /**
     * @return connection poll time
     */
	public long getConnectionPollTimeMs() 
	{
		// Defaults to 1000 ms and has no BeanPropertyInfo.
		return m_connectionPollTimeMs;
	}
	
    public void setConnectionPollTimeMs(long connectionPollTimeMs)
	{
		m_connectionPollTimeMs = connectionPollTimeMs;
	}

    public long getConnectionTimeoutMs() 
	{
		return m_connectionTimeoutMs;
	}
	
    public void setConnectionTimeoutMs(long connectionTimeoutMs) 
	{
		// A plain assignment; the only way this timeout changes after construction.
		m_connectionTimeoutMs = connectionTimeoutMs;
	}

    public int getConnectionFlushMs()
	{
		return m_connectionFlushMs;
	}

	public PropertyUpdateStatus setConnectionFlushMs(int connectionFlushMs)
    {
    	PropertyUpdateStatus updateStatus = 
       	             changeProperty(CONNECTION_FLUSH_MS, m_connectionFlushMs, connectionFlushMs);
        return updateStatus;
    }

    public boolean isLogSojournerHeartbeats()
	{
		return m_logSojournerHeartbeats;
	}

	public PropertyUpdateStatus setLogSojournerHeartbeats(boolean logSojournerHeartbeats)
    {
    	PropertyUpdateStatus updateStatus = changeProperty(
    		                    LOG_SOJOURNER_HEARTBEATS, 
    					        m_logSojournerHeartbeats, 
    					        logSojournerHeartbeats);
        return updateStatus;
    }

    public boolean isInternalCalLoggerEnabled()
    {
      return m_enableInternalCalLogger;
    }

    /**
     * Named differently from the other setters, but uses the same changeProperty call and returns
     * its status.
     */
    public PropertyUpdateStatus enableInternalCalLogger(boolean enableInternalCalLogger) {
      PropertyUpdateStatus updateStatus = changeProperty(
                          ENABLE_INTERNAL_CAL_LOGGER,
                          m_enableInternalCalLogger,
                          enableInternalCalLogger);
      return updateStatus;
    }

    /**
     * Runs while instance fields are initialized, before any constructor body; returns true unless
     * AppBuildConfig reports a dev build.
     */
    private  boolean getDefaultValue() {
      AppBuildConfig appBuildConfig = AppBuildConfig.getInstance();

      return !appBuildConfig.isDev();
    }
}
