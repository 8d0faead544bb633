package com.ebay.kernel.cal.java;

import com.ebay.kernel.bean.configuration.PropertyUpdateStatus;
import com.ebay.kernel.cal.CalClientConfigFactory;
import com.ebay.kernel.cal.java.metrics.ICalMetricsConfig;
import com.ebay.kernel.cal.mxbean.CalClientConfigMXBean;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code CalClientConfigBean} is used to configure and dynamically update CAL's configuration.
 * Most properties can be updated dynamically. Some can only be read. This class uses
 * the {@code CalClientConfigMXBean} for all of its property setter and getter implementation.
 * This class is deprecated and should not be used for new implementations.
 */
@Deprecated
public class CalClientConfigBean implements ICalMetricsConfig {
    private static final long serialVersionUID = 726785532829L;
    public static final String CAL_CLIENT_CONFIG_CATEGORY_ID = "com.ebay.kernel.cal.java.CalClientConfigBean";
    public static final String CAL_CLIENT_CONFIG_CATEGORY_GROUP = "com.ebay.kernel.cal.java.CalClientConfig";
    public static final int DEFAULT_PORT = 1118;

    /**
     * Set only by createDefaultAndLoadInitialValues. getBean returns null until that runs, and
     * each later call replaces the instance.
     */
    private static CalClientConfigBean bean = null;

    public static CalClientConfigBean getBean() {
    	return bean;
    }

    /**
     * Every getter and setter delegates here and this class keeps no copies, so reads always
     * reflect the MXBean's current values. Only the critical-message list is held locally.
     */
    private CalClientConfigMXBean m_calClientConfigMXBean;

    /**
     * Unsynchronized and unbounded; duplicate entries are kept.
     */
    private List<CriticalData> m_criticalConfig = new ArrayList<CriticalData>(5);
    
	/**
	 * The new bean is both stored as the static instance and returned. Its configuration comes
	 * from the given file through CalClientConfigFactory.
	 */
	public static CalClientConfigBean createDefaultAndLoadInitialValues(URL configFileUrl) {
		bean = new CalClientConfigBean(null, true, configFileUrl);
		return bean;
	}

	/**
	 * categoryInfo and getInitValueFromCM are ignored. All values come from the MXBean the factory
	 * builds from configFileUrl.
	 */
	public CalClientConfigBean(Object categoryInfo, boolean getInitValueFromCM, URL configFileUrl) {
    	m_calClientConfigMXBean = CalClientConfigFactory.create(configFileUrl);	
    }

    /**
     * Both arguments are ignored; the factory's default MXBean is used.
     */
    public CalClientConfigBean(Object categoryInfo, boolean getInitValueFromCM) {
    	m_calClientConfigMXBean = CalClientConfigFactory.create();	
    }
    
    /**
     * Same as the two-argument constructor, so the factory's default MXBean is used.
     */
    public CalClientConfigBean() {
    	this(null, true);
    }
    
   /**
    * Lets a caller supply the MXBean directly. Null is rejected at once rather than failing on the
    * first property call.
    */
   public CalClientConfigBean(CalClientConfigMXBean mxbean) {
		if (mxbean == null) {
			throw new IllegalArgumentException("null CalClientConfigMXBean");
		}
		
		m_calClientConfigMXBean = mxbean;
    }
    
	public String getRemoteAddress() {
		return m_calClientConfigMXBean.getRemoteAddress();
	}

	/**
	 * Setters of this shape never throw. Any exception from the MXBean comes back as a failed
	 * PropertyUpdateStatus.
	 */
	public PropertyUpdateStatus setRemoteAddress(final String remoteAddr) {
		try {
			m_calClientConfigMXBean.setRemoteAddress(remoteAddr);
			return new PropertyUpdateStatus(true, "setRemoteAddress");
		} catch (Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

    /**
     * Gets the number of threads that triggers the threadDestroyNotifier thread created by CAL.
     */
    @Override
    public int getThrdDestroyNotifierThrdCntTrigger() {
		return m_calClientConfigMXBean.getThrdDestroyNotifierThrdCntTrigger();
	}

	/**
	 * Sets the number of threads that triggers the threadDestroyNotifier thread created by CAL.
	 */
	public PropertyUpdateStatus setThrdDestroyNotifierThrdCntTrigger(int threshold) {
		try {
			m_calClientConfigMXBean.setThrdDestroyNotifierThrdCntTrigger(threshold);
			return new PropertyUpdateStatus(true, "setThrdDestroyNotifierThrdCntTrigger ok");
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

	/**
	 * The timer for the thread destroy notifier thread.
	 *
	 * @return the timeIntervalMs (in millis)
	 */
	@Override
	public long getThreadDestroyNotifierTimeIntervalMs() {
		return m_calClientConfigMXBean.getThreadDestroyNotifierTimeIntervalMs();
	}

	public PropertyUpdateStatus setThreadDestroyNotifierTimeIntervalMs(long timeMs) {
		try {
			m_calClientConfigMXBean.setThreadDestroyNotifierTimeIntervalMs(timeMs);
			return new PropertyUpdateStatus(true, "setThreadDestroyNotifierTimeIntervalMs ok");
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}



	/**
	 * Checks whether the message is associated with a critical CAL event.
	 * @return true if the configuration indicates this is a critical message.
	 */
	public boolean isMessageCritical(final String messageClass, final String messageType) {
		// Linear scan with exact, case-sensitive matches on both fields. The stored strings are
		// the receivers, so null arguments simply fail to match.
		for(final CriticalData data: m_criticalConfig) {
			if(data.getMessageClass().equals(messageClass) && data.getMessageType().equals(messageType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Configures a message event to be a critical event.
	 */
	public void addCriticalData(String messageClass, String messageType) {
		addCriticalData(new CriticalData(messageClass, messageType));
	}

	/**
	 * Class that contains critical information about the CAL event.
	 */
	private static class CriticalData {
		final String m_class;
		final String m_type;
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
		@Override
		public String toString() {
			return "class=" + m_class + ", type=" + m_type;
		}
	}

	/**
	 * Accepts a null class; the check below guards only the "T" expansion.
	 */
	private void addCriticalData(CriticalData criticalData) {
		m_criticalConfig.add(criticalData);
		final String messageClass = criticalData.getMessageClass();
		// Registering class "T" also registers "A" and "t" with the same type. So adding ("T",
		// "X") makes ("A", "X") and ("t", "X") critical too. Each call appends new entries even if
		// they are already present.
		if(messageClass != null && messageClass.equals("T")) { //$NON-NLS-1$
			m_criticalConfig.add(new CriticalData("A", criticalData.getMessageType())); //$NON-NLS-1$
			m_criticalConfig.add(new CriticalData("t", criticalData.getMessageType())); //$NON-NLS-1$
		}
	}

	public String getCodeBuildLabel() {
		return m_calClientConfigMXBean.getCodeBuildLabel();
	}

	public PropertyUpdateStatus setCodeBuildLabel(String codeBuildLabel) {
		try {
			m_calClientConfigMXBean.setCodeBuildLabel(codeBuildLabel);
			return new PropertyUpdateStatus(true, "setCodeBuildLabel ok");
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

	/**
	 * The application environment.
	 * @return the environment
	 */
	public String getEnvironment() {
		return m_calClientConfigMXBean.getEnvironment();
	}

	public PropertyUpdateStatus setEnvironment(String environment) {
		try {
			m_calClientConfigMXBean.setEnvironment(environment);
			return new PropertyUpdateStatus(true, "setEnvironment ok");
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

	/**
	 * The machine name to associate CAL message with.
	 * @return the machineName
	 */
	public String getMachineName() {
		return m_calClientConfigMXBean.getMachineName();
	}

	public PropertyUpdateStatus setMachineName(String machineName) {
		try {
			m_calClientConfigMXBean.setMachineName(machineName);
			return new PropertyUpdateStatus(true, "setMachineName ok"); //$NON-NLS-1$
		} catch(final Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

	/**
	 * The pool name that this machine is assigned to.
	 * @return the poolname
	 */
	public String getPoolname() {
		return m_calClientConfigMXBean.getPoolname();
	}

	public PropertyUpdateStatus setPoolname(String poolname) {
		try {
			m_calClientConfigMXBean.setPoolname(poolname);
			return new PropertyUpdateStatus(true, "setPoolname ok");
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

	/**
	 * the timeout for retried closed connections.
	 * @return the qosConnectionRecoverTime in millis seconds
	 */
	public long getQosConnectionRecoverTime() {
		return m_calClientConfigMXBean.getQosConnectionRecoverTime();
	}

	public PropertyUpdateStatus setQosConnectionRecoverTime(long qosConnectionRecoverTime) {
		try {
			m_calClientConfigMXBean.setQosConnectionRecoverTime(qosConnectionRecoverTime);
			return new PropertyUpdateStatus(true, "setQosConnectionRecoverTime ok");
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

	/**
	 * The queue size for messages.
	 * @return the qosBufferSize
	 */
	public int getQosBufferSize() {
		return m_calClientConfigMXBean.getQosBufferSize();
	}

	public PropertyUpdateStatus setQosBufferSize(int qosBufferSize) {
		try {
			m_calClientConfigMXBean.setQosBufferSize(qosBufferSize);
			return new PropertyUpdateStatus(true, "setQosBufferSize ok");
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

	/**
	 * the start time milliseconds since the epoch.
	 * @return the startTime
	 */
	public long getStartTime() {
		return m_calClientConfigMXBean.getStartTime();
	}

	/**
	 * Ignores its argument; the start time is read-only and comes from the MXBean.
	 */
	public void setStartTime(long startTime) {}

	/**
	 * if the raw data is compressed.
	 * @return true if compressed.
	 */
	public boolean isCompressed() {
		// Read-only here; no setter is offered for compression.
		return m_calClientConfigMXBean.isCompressed();
	}

	/**
	 * flag to set tcp stream to no delay.
	 */
	public boolean isTcpNoDelay() {
		return m_calClientConfigMXBean.isTcpNoDelay();
	}

	public PropertyUpdateStatus setTcpNoDelay(boolean tcpNoDelay) {
		try {
			m_calClientConfigMXBean.setTcpNoDelay(tcpNoDelay);
			return new PropertyUpdateStatus(true, "setTcpNoDelay ok");
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

	/**
	 * the tcp socket send buffer size.
	 * @return the tcpSendBufferSize
	 */
	public int getTcpSendBufferSize() {
		return m_calClientConfigMXBean.getTcpSendBufferSize();
	}

	public PropertyUpdateStatus setTcpSendBufferSize(int tcpSendBufferSize) {
		try {
			m_calClientConfigMXBean.setTcpSendBufferSize(tcpSendBufferSize);
			return new PropertyUpdateStatus(true, "setTcpSendBufferSize ok");
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

	public String getXslBuildLabel() {
		return m_calClientConfigMXBean.getXslBuildLabel();
	}

	public PropertyUpdateStatus setXslBuildLabel(String xslBuildLabel) {
		try {
			m_calClientConfigMXBean.setXslBuildLabel(xslBuildLabel);
			return new PropertyUpdateStatus(true, "setXslBuildLabel ok");
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

	/**
	 * the bigger timer interval in milliseconds.
	 */
	@Override
	public long getHigherTimeIntervalMs() {
		return m_calClientConfigMXBean.getHigherTimeIntervalMs();
	}

	/**
	 * Unlike the PropertyUpdateStatus setters, this and the other void setters let MXBean
	 * exceptions propagate to the caller.
	 */
	public void setHigherTimeIntervalMs(long higherTimeIntervalMs) {
			m_calClientConfigMXBean.setHigherTimeIntervalMs(higherTimeIntervalMs);
	}

	/**
	 * the smaller timer interval in milliseconds.
	 */
	@Override
	public long getLowerTimeIntervalMs() {
		return m_calClientConfigMXBean.getLowerTimeIntervalMs();
	}

	/**
	 * The frequency that the minutes data will be sent to CAL.
	 */
	@Override
	public long getMinuteTimeIntervalMs() {
		return m_calClientConfigMXBean.getMinuteTimeIntervalMs();
	}

	/**
	 * The frequency that the minutes data will be sent to CAL.
	 */
	public void setMinuteTimeIntervalMs(long minuteTimeIntervalMs) {
		 m_calClientConfigMXBean.setMinuteTimeIntervalMs(minuteTimeIntervalMs);
	}

	public void setLowerTimeIntervalMs(long lowerTimeIntervalMs) {
		m_calClientConfigMXBean.setLowerTimeIntervalMs(lowerTimeIntervalMs);
	}

	/**
	 * the amount of time (in milliseconds) to wait before retrying to connection after an exception occurs during connection.
	 */
	public long getConnectionPollTimeMs() {
		return m_calClientConfigMXBean.getConnectionPollTimeMs();
	}

	public void setConnectionPollTimeMs(long connectionPollTimeMs) {
		m_calClientConfigMXBean.setConnectionPollTimeMs(connectionPollTimeMs);
	}

	/**
	 * the amount of time (in milliseconds) to timeout on trying to connect
	 */
	public long getConnectionTimeoutMs() {
		return m_calClientConfigMXBean.getConnectionTimeoutMs();
	}

	public void setConnectionTimeoutMs(long connectionTimeoutMs) {
			m_calClientConfigMXBean.setConnectionTimeoutMs(connectionTimeoutMs);

	}

	/**
	 * the amount of time (in milliseconds) to wait before flushing internal buffer.
	 */
	public int getConnectionFlushMs() {
		return m_calClientConfigMXBean.getConnectionFlushMs();
	}

	public PropertyUpdateStatus setConnectionFlushMs(int connectionFlushMs) {
		try {
			m_calClientConfigMXBean.setConnectionFlushMs(connectionFlushMs);
			return new PropertyUpdateStatus(true, "setConnectionFlushMs ok");
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

	/**
	 * Controls whether heartbeats from Sojourners are logged to cal
	 * @return {@code true} if heartbeats will be logged
	 */
	@Override
	public boolean isLogSojournerHeartbeats() {
		return m_calClientConfigMXBean.isLogSojournerHeartbeats();
	}

	public PropertyUpdateStatus setLogSojournerHeartbeats(final boolean logSojournerHeartbeats) {
		try {
			m_calClientConfigMXBean.setLogSojournerHeartbeats(logSojournerHeartbeats);
			return new PropertyUpdateStatus(true, "setLogSojournerHeartbeats ok"); //$NON-NLS-1$
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}

	/**
	 * Controls whether internal CAL log records are being sent to remote CAL server.
	 */
	public boolean isInternalCalLoggerEnabled() {
		return m_calClientConfigMXBean.isInternalCalLoggerEnabled();
	}

	/**
	 * Enables or disables internal CAL log records being sent to remote CAL server.
	 */
	public PropertyUpdateStatus enableInternalCalLogger(boolean enableInternalCalLogger) {
		// Follows the status-setter pattern, though the name lacks the set prefix and it calls the
		// MXBean's setEnableInternalCalLogger.
		try {
			m_calClientConfigMXBean.setEnableInternalCalLogger(enableInternalCalLogger);
			return new PropertyUpdateStatus(true, "enableInternalCalLogger ok"); //$NON-NLS-1$
		} catch(Exception e) {
			return new PropertyUpdateStatus(e);
		}
	}
}
