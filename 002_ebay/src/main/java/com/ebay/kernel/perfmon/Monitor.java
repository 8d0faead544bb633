/*
 * Samples OS and JVM statistics on a daemon timer through one shared IPerfmon provider and
 * publishes averaged values as PerfMon heartbeats of type OS, GC, THREAD and TPS. initialize
 * builds the provider, loading a native class by reflection when the platform allows it and the
 * config asks for JNI and using JavaPerfmon otherwise, then registers a property listener and
 * starts the timer; shutdown undoes these steps. Each timer tick adds a sample to running sums.
 * When the tick count is a multiple of the high, medium or low heartbeat frequency, the sums for
 * that tier are averaged, emitted and reset. A config change to the frequency restarts the timer,
 * and a change to the implementation type swaps the provider in place.
 */
package com.ebay.kernel.perfmon;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.calwrapper.CalHeartbeat;
import com.ebay.kernel.calwrapper.CalHeartbeatFactory;
import com.ebay.kernel.configuration.ConfigurationContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.perfmon.PerfMonConfigBean.PerfmonType;
import com.ebay.kernel.util.PlatformUtils;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.lang.reflect.Constructor;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is used to serve metrics to callers
 * 
 */
public class Monitor {
	//This is the class that will be loaded to provide native code stats
	private static final String NATIVE_CLASS =
		"com.ebay.kernel.perfmon.jniwrapper.NativePerfmonWrapper";

	//Delay before the first sample
	private static final int MONITOR_DELAY = 500;

	/**
	 * Null while no timer runs; startMonitorTimer replaces it on each start and stopMonitorTimer
	 * clears it.
	 */
	private static Timer s_monitorTimer = null;
	/**
	 * Set by initialize and cleared by shutdown; startMonitorTimer, getInformation and the
	 * property listener do nothing while it is null.
	 */
	private static IPerfmon s_perfmon = null;
	private static final String s_vmVersion = System.getProperty("java.version");
	private static final String s_appServer =
		ContainerTypeEnum.getDetectedContainerType().getName();

	/**
	 * Static fields initialise in declaration order, so this must stay above s_isJniDoable, whose
	 * initialiser reads it.
	 */
	private static final Class<?> s_nativeImplClass = getNativeImplClass();
	private static final boolean s_isJniDoable = isJniDoable();
	/**
	 * Assigned after the two static initialisers above, so getNativeImplClass and isJniDoable must
	 * not log.
	 */
	private static Logger s_logger = Logger.getInstance(Monitor.class);

	/**
	 * We need just the class and not an object here
	 * 
	 */
	private static Class<?> getNativeImplClass() {
		// A missing class just means the native wrapper is not packaged; the null result makes
		// isJniDoable return false.
		try {
			Class<?> nativePerfmonWrapperClass =
				Class.forName(NATIVE_CLASS);
			return nativePerfmonWrapperClass;
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	/**
	 * Cannot do JNI unless the native class is packaged and the platform
	 * is supported
	 */
	private static boolean isJniDoable() {
		if (s_nativeImplClass == null) {
			return false;
		}
		//If Linux
		if (PlatformUtils.isLinux()) {
			return true;
		} else {
			//Everything other than Windows returns
			//false
			if (!PlatformUtils.isWindows()) {
				return false;
			} else {
				//Check if valid OS architecture is there
				String arch = System.getProperty("os.arch");
				// On Windows only these two architectures qualify, so an os.arch of, say,
				// "aarch64" returns false here.
				if (!"x86".equals(arch) && !"amd64".equals(arch)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * There can be situations it should be stopped eg:refresh
	 * 
	 */
	private static void stopMonitorTimer() {
		if (s_monitorTimer != null) {
			// Timer.cancel drops all scheduled runs, but a run already in progress is allowed to
			// finish.
			s_monitorTimer.cancel();
			s_monitorTimer = null;
		}
	}

	/**
	 * We should make sure initialize is called first
	 * 
	 */
	private static void startMonitorTimer() {
		// Precondition: initialize must have set the provider, because the task constructor reads
		// it.
		if (s_perfmon == null) {
			return;
		}
		PerfMonConfigBean configBean = PerfMonConfigBean.getBean();
		int freq = configBean.getMonitorFrequency();
		// A frequency of 0 disables sampling; scheduleAtFixedRate would reject a period of 0
		// anyway.
		if (freq == 0) {
			return;
		}
		// Daemon thread, so the timer does not keep the JVM alive; every restart builds a new task
		// whose counters and sums start at zero.
		s_monitorTimer = new Timer("PerfmonTimer", true);
		s_monitorTimer.scheduleAtFixedRate(
				new PerfmonTimerTask(configBean), MONITOR_DELAY, freq);
	}

	/**
	 * Timer task that will be run periodically by the timer
	 * 
	 */
	static class PerfmonTimerTask extends TimerTask {
		private int gcSamplingCount = 0;
		/**
		 * Ticks within the current low-frequency cycle; the tier checks in run use it as the
		 * dividend.
		 */
		private int perfmonCount = 0;
		private double avgSysLoad = 0;
		/**
		 * These fields are sums since their tier last fired and are divided by that tier's
		 * frequency, e.g. cpu samples 10, 20, 30 with high frequency 3 give cpuUsage=60/3=20.
		 */
		private int cpuUsage = 0;
		private int jvmCpuUsage = 0;
		private long physMemAvail = 0;
		private long physMemTotal = 0;
		private long jvmMemUsed = 0;
		private long jvmVirtualBytes = 0;
		private long jvmPrivateBytes = 0;
		private long jvmMemAvail = 0;
		private long jvmMemTotal = 0;
		/**
		 * Time of the previous TPS heartbeat, used to turn the request count into a per-second
		 * rate.
		 */
		private long prevAppServerHeartbeatTime = 0;

		private final PerfMonConfigBean m_configBean;
		/**
		 * One metrics object is reused and refilled on every tick.
		 */
		private final PerfmonMetrics m_metrics = new PerfmonMetrics();
		private final PerfmonAppServerMetrics m_appServerMetrics =
			new PerfmonAppServerMetrics();
		/**
		 * Time of the previous high-frequency GC heartbeat.
		 */
		private long prevTime;
		private String osName;
		private String jdk;

		PerfmonTimerTask(PerfMonConfigBean configBean) {
			m_configBean = configBean;
			// Captured once per task, so a later provider swap does not change these tags until
			// the timer restarts.
			osName = s_perfmon.getOsName();
			jdk = s_perfmon.getOsArch();
		}

		@Override
		public void run() {
			try {
				// Filling m_metrics and adding it to the sums happen together under the provider's
				// monitor.
				synchronized (s_perfmon) {
					++perfmonCount;
					long startTime = System.currentTimeMillis();
					s_perfmon.getCurrentStatistics(m_metrics);
					long endTime = System.currentTimeMillis();
					if (s_logger.isLogEnabled(LogLevel.FINEST)) {
						s_logger.log(LogLevel.FINEST, m_metrics + "\n" +
								(endTime - startTime) + "ms time spent in call to PerfMon\n");
					}
					cpuUsage += m_metrics.getOsCpuUsage();
					jvmCpuUsage += m_metrics.getJavaProcessCpuUsage();
					physMemAvail += m_metrics.getOsPhysicalMemoryFree();
					physMemTotal += m_metrics.getOsPhysicalMemoryTotal();
					jvmMemUsed += m_metrics.getJavaProcessMemUsed();
					jvmVirtualBytes += m_metrics.getJavaProcessVirtualBytes();
					jvmPrivateBytes += m_metrics.getJavaProcessPrivateBytes();
					jvmMemAvail += m_metrics.getJavaMemoryFree();
					jvmMemTotal += m_metrics.getJavaMemoryTotal();
					// Overwritten rather than summed, so the low tier reports the latest load, not
					// an average.
					avgSysLoad = m_metrics.getAvgSystemLoad();
				}
				StringBuilder data = new StringBuilder(1024);
				// A tier fires when the tick count is a multiple of its frequency, e.g. high 1,
				// medium 5, low 10: tick 5 fires high and medium, and tick 10 fires all three.
				boolean highFrequency =
					((perfmonCount % m_configBean.getHighHeartbeatFreq()) == 0);
				boolean mediumFrequency =
					((perfmonCount % m_configBean.getMediumHeartbeatFreq()) == 0);
				boolean lowFrequency =
					((perfmonCount % m_configBean.getLowHeartbeatFreq()) == 0);
				boolean logData = false;
				if (highFrequency) {
					int denominator = m_configBean.getHighHeartbeatFreq();
					// Integer division of each sum by the number of ticks in the tier gives its
					// average.
					data.append("cpuUsage=").append((cpuUsage/denominator)).
						append("&jvmCpuUsage=").append((jvmCpuUsage/denominator)).
						append("&jvmMemAvail=").append((jvmMemAvail/denominator));
					if (m_configBean.isPublishSystemTags()) {
						if (osName != null) {
							data.append("&osName=").append(osName);
						}
						if (jdk != null) {
							data.append("&jdk=").append(jdk);
						}
					}
					// Resetting after emission makes the next average cover only the new window.
					cpuUsage = 0;
					jvmCpuUsage = 0;
					jvmMemAvail = 0;
					logData = true;
				}
				if (mediumFrequency) {
					int denominator = m_configBean.getMediumHeartbeatFreq();
					data.append("&jvmMemTotal=").append((jvmMemTotal/denominator));
					data.append("&jvmVirtualBytes=").append((jvmVirtualBytes/denominator));
					jvmMemTotal = 0;
					jvmVirtualBytes = 0;
					logData = true;
				}
				if (lowFrequency) {
					int denominator = m_configBean.getLowHeartbeatFreq();
					data.append("&physMemAvail=").append((physMemAvail/denominator)).
						append("&physMemTotal=").append((physMemTotal/denominator)).
						append("&jvmMemUsed=").append((jvmMemUsed/denominator)).
						append("&jvmPrivateBytes=").append((jvmPrivateBytes/denominator)).
						append("&numProcessors=").append(m_metrics.getOsNumProcessors()).
						append("&avgSystemLoad=").append(100*(avgSysLoad/m_metrics.getOsNumProcessors()));
					if (m_configBean.isPublishSystemTags()) {
						if (s_appServer != null) {
							data.append("&appServer=").append(s_appServer);
						}
						if (s_vmVersion != null) {
							data.append("&javaVmVersion=").append(s_vmVersion);
						}
					}
					
					// Log the server up time.
					long serverStartTime = ConfigurationContext.getClassLoadTime().getTime();
					long serverUpTime = System.currentTimeMillis() - serverStartTime;
					// Up time counts from the configuration context's class load and is truncated
					// to whole hours, e.g. 5,400,000 ms gives 1.
					long serverUpTimeInHrs = serverUpTime / (60 * 60 * 1000);
					data.append("&serverUpHrs=").append(serverUpTimeInHrs);
					
					physMemAvail = 0;
					physMemTotal = 0;
					jvmMemUsed = 0;
					jvmPrivateBytes = 0;
					logData = true;
				}
				if (logData) {
					CalHeartbeat hb = CalHeartbeatFactory.create("PerfMon", "OS", "0", data.toString());
					hb.completed();
				}
				// GC, thread and TPS heartbeats reuse the same tier flags, so they fire on the
				// same ticks as the OS heartbeat.
				logPerfMonGCAndThread(highFrequency, lowFrequency);
				logPerfMonTPS(highFrequency, lowFrequency);
				// Restarting at zero keeps the counter bounded; tiers stay aligned across cycles
				// only when their frequency divides the low frequency.
				if (perfmonCount >= m_configBean.getLowHeartbeatFreq()) {
					perfmonCount = 0;
				}
			} catch (Throwable th) {
				// Catching Throwable matters because an exception escaping a TimerTask kills the
				// Timer thread and cancels every later run.
				s_logger.log(LogLevel.ERROR, "Error in Perfmon thread", th);
			}
		}

		private void logPerfMonGCAndThread(boolean highFrequency, boolean lowFrequency) {
			// All GC and thread reporting, including gcSamplingCount, is skipped unless the OOM
			// heartbeat is enabled.
			if (m_configBean.isOOMHeartbeatEnabled()) {
				gcSamplingCount++;
				// One memory-usage sample is recorded every N ticks; the low tier later reads the
				// collected samples and then clears them.
				if (gcSamplingCount >= m_configBean.getMonitorGcSamplingFrequency()) {
					long memoryUsage = OOMHeartbeatHelper.getMemoryUsage();
					MemoryUsage.getInstance().addMemoryUsage(memoryUsage);
					gcSamplingCount = 0;
				}
				StringBuilder gcData = new StringBuilder(256);
				boolean logGC = false;
				if (highFrequency) {
					long curTime = System.currentTimeMillis();
					OOMHeartbeatHelper.getGcData((curTime - prevTime), gcData);
					prevTime = curTime;
					logGC = true;
				}
				if (lowFrequency) {
					// The separator is added only when the high-tier part already wrote content
					// before the low-tier payload.
					if (gcData.length() > 1) {
						gcData.append('&');
					}
					gcData.append(OOMHeartbeatHelper.getGcPayload());
					// Cleared after the payload is built, so the next low window collects fresh
					// samples.
					MemoryUsage.getInstance().reset();
					logGC = true;
				}
				if (logGC) {
					CalHeartbeat hb = CalHeartbeatFactory.create("PerfMon", "GC", "0", gcData.toString());
					hb.completed();
				}
				String threadData = "";
				boolean logThreadData = false;
				if (lowFrequency) {
					threadData = OOMHeartbeatHelper.getThreadPayload();
					logThreadData = true;
				}
				if (lowFrequency || highFrequency) {
					// Runs on either tier and appends the container payload after any low-tier
					// thread payload, passing the low flag through.
					threadData += OOMHeartbeatHelper.getContainerThreadPayload(lowFrequency);
					logThreadData = true;
				}
				if (logThreadData) { 
					CalHeartbeat hb = CalHeartbeatFactory.create("PerfMon", "THREAD", "0", threadData);
					hb.completed();
				}
			}
		}

		/**
		 * Call AppServerMetricsCollector, fetch metrics and log them as PerfMon
		 * TPS heartbeats on high and low frequency.
		 * 
		 */
		private void logPerfMonTPS(boolean highFrequency, boolean lowFrequency) {
			StringBuilder strBuff = new StringBuilder(1024);

			boolean logTPSEntry = false;
			if (highFrequency) {
				long currentTime = System.currentTimeMillis();
				long intervalTime = currentTime - prevAppServerHeartbeatTime;

				// Log TPS for the duration since last heartbeat
				if (AppServerMetricsCollector.fetchSPIServerPerformanceData(m_appServerMetrics)) {
					// Whole seconds, so an interval under one second emits no tps tag; 600
					// requests over 60 s give tps=10.
					intervalTime = intervalTime / 1000; // convert to seconds
					if ((intervalTime > 0) && (m_appServerMetrics.getRequestCount() >= 0)) {
						strBuff.append("tps=").
							append((m_appServerMetrics.getRequestCount() / intervalTime));
					}
					// Average processing time per request, with 0 written when there were no
					// requests so nothing is divided by zero.
					if (m_appServerMetrics.getRequestCount() > 0) {
						strBuff.append("&transactionTime=").
							append(m_appServerMetrics.getProcessingTime()
								/ m_appServerMetrics.getRequestCount());
					} else {
						strBuff.append("&transactionTime=").append(0);
					}
				}
				// These three tags are appended on every high tick, whether or not the server
				// performance fetch succeeded.
				AppServerMetricsCollector.fetchJavaCpuTime(m_appServerMetrics);
				strBuff.append("&javaCpuTime=").append(m_appServerMetrics.getRequestJavaCpuTime());
				AppServerMetricsCollector.fetchErrorCount(m_appServerMetrics);
				strBuff.append("&errorCount=").append(m_appServerMetrics.getTotalErrorCount());
				AppServerMetricsCollector.fetchOOMCount(m_appServerMetrics);
				strBuff.append("&oomErrorCount=").append(m_appServerMetrics.getOutOfMemoryErrorCount());
				
				// Updated only on high ticks, so each TPS rate spans one high-frequency period.
				prevAppServerHeartbeatTime = currentTime;
				logTPSEntry = true;
			}
			if (lowFrequency) {
				// Log sync request metrics
				AppServerMetricsCollector.fetchSyncRequestMetrics(m_appServerMetrics);
				strBuff.append("&numSrvInv=").append(m_appServerMetrics.getTotalNumSrvInv());
				strBuff.append("&numFailure=").append(m_appServerMetrics.getTotalNumFailure());
				strBuff.append("&numConnReq=").append(m_appServerMetrics.getTotalNumConnectionRequest());
				strBuff.append("&numConnFail=").append(m_appServerMetrics.getTotalNumConnectionFailure());

				// Log Async request metrics
				AppServerMetricsCollector.fetchAsyncRequestMetrics(m_appServerMetrics);
				strBuff.append("&numAsyncReq=").
					append(m_appServerMetrics.getNumSuccessAsyncRequest() + m_appServerMetrics.getNumFailedAsyncRquest());
				strBuff.append("&numAsyncFail=").append(m_appServerMetrics.getNumFailedAsyncRquest());
				strBuff.append("&numAsyncConnReq=").
					append(m_appServerMetrics.getNumSuccessAsyncConnection() + m_appServerMetrics.getNumFailedAsyncConnection());
				strBuff.append("&numAsyncConnFail=").append(m_appServerMetrics.getNumFailedAsyncConnection());
				logTPSEntry = true;
			}
			if (logTPSEntry) {
				CalHeartbeat hb = CalHeartbeatFactory.create("PerfMon", "TPS", "0", strBuff.toString());
				hb.completed();
			}
		}
	}

	/**
	 * Creates the perfmon implementation, registers the property listener
	 * and starts the monitor timer.
	 * 
	 */
	static synchronized void initialize(PerfMonConfigBean configBean) {
		// A second call is ignored until shutdown clears the provider.
		if (s_perfmon != null) {
			return;
		}
		//This can potentially fail but it shouldnt
		//prevent java usage
		IPerfmon perfmon = createPerfmon(configBean);
		// The provider is assigned before startMonitorTimer, which returns early on null and whose
		// task constructor reads it.
		configBean.addPropertyChangeListener(s_propertyChangeListener);
		s_perfmon = perfmon;
		
		startMonitorTimer();
		assert s_perfmon != null;
	}

	/**
	 * This will attempt to use the native implementation if JNI is doable
	 * and configured, otherwise falls back to JavaPerfmon.
	 * @return perfmon provider 
	 */
	private static IPerfmon createPerfmon(PerfMonConfigBean configBean) {
		// JNI needs both the platform check and a JNI implementation type in the config.
		if (s_isJniDoable && configBean.getImplementationType() == PerfMonConfigBean.PerfmonType.JNI) {
			try {
				Constructor<?> constructor =
						s_nativeImplClass.getConstructor(PerfMonConfigBean.class);
				IPerfmon perfmon = (IPerfmon)constructor.newInstance(configBean);
				return perfmon;
			} catch (Exception e) {
				s_logger.log(LogLevel.WARN, 
				"JNI will not be used for Perfmon since there were problems loading native perfmon");
			}
		}
		
		// Only a warning: JavaPerfmon is still created and used.
		if(!JavaOsMetrics.getInstance().isCorrectJDKVersion()) {
			s_logger.log(LogLevel.WARN, 
			"JDK version not suitable for JMX(JAVA).Marking as JavaPerfMon. NOTE: No statistics will be printed.");
		}
		// Writes JAVA back so the config matches the provider in use; initialize adds its listener
		// only after this returns, so the write does not reach s_propertyChangeListener.
		configBean.setImplementationType(PerfMonConfigBean.PerfmonType.JAVA);
		s_logger.log(LogLevel.INFO, 
		"Using JavaPerfmon");
		IPerfmon perfmon = new JavaPerfmon();
		return perfmon;
	}

	/**
	 * Does nothing when the monitor was never initialised or is already shut down.
	 */
	static synchronized void shutdown() {
		if (s_perfmon == null) {
			return;
		}
		
		// The timer is stopped first so no new tick starts once the provider is cleared.
		stopMonitorTimer();
		s_perfmon = null;
		// Removal takes effect only if getBean returns the same bean that was passed to
		// initialize.
		PerfMonConfigBean configBean = PerfMonConfigBean.getBean();
		configBean.removePropertyChangeListener(s_propertyChangeListener);
	}

	/**
	 * Gets current statistics
	 * @param metrics is filled with stats
	 */
	public static void getInformation(PerfmonMetrics metrics) {
		// Leaves the caller's metrics untouched when not initialised.
		if (s_perfmon == null) {
			return;
		}
		s_perfmon.getCurrentStatistics(metrics);
	}

	/**
	 * Listens to property changes and reacts appropriately
	 */
	static PropertyChangeListener s_propertyChangeListener = 
		new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (s_perfmon == null) {
					return;
				}
				BeanPropertyInfo propertyInfo =
					BaseConfigBean.getBeanPropertyInfo(evt);
				// Properties are matched by identity against the bean's property constants.
				if (propertyInfo == PerfMonConfigBean.MONITOR_FREQ) {
					// Restarting applies the new frequency; the new task begins with zero counters
					// and sums.
					stopMonitorTimer();
					startMonitorTimer();					
				} else if (
					propertyInfo == PerfMonConfigBean.IMPLEMENTATION_TYPE &&
					isDiffPropertyValue(evt)) {						
					
					PerfmonType type = 
						(PerfmonType) evt.getNewValue();
										
					// The running timer task picks up the new provider on its next tick without a
					// restart.
					if (type == PerfMonConfigBean.PerfmonType.JAVA) {
						s_perfmon = new JavaPerfmon();	
					} else { //requires JNI
						try {
							Constructor<?> constructor =
									s_nativeImplClass.getConstructor(PerfMonConfigBean.class);
							IPerfmon perfmon =
									(IPerfmon) constructor.newInstance(
										PerfMonConfigBean.getBean());
							s_perfmon = perfmon;
						} catch (Exception e) {							
							s_logger.log(LogLevel.WARN, 
							"Problems loading native perfmon", e);
						}						
					}
				}
			}

			// Returns false for a null event or values that are not PerfmonType, so no swap
			// happens; enum values compare by identity.
			private boolean isDiffPropertyValue(PropertyChangeEvent evt) {
				try{
					if (evt == null) {
						return false;
					}
					PerfmonType newValue = (PerfmonType) evt.getNewValue();
					PerfmonType oldValue = (PerfmonType) evt.getOldValue();
					return (newValue != oldValue);									
				}catch(Exception e){
					return false;
				}
			}
	};

	/**
	 * Vetoes JNI when native perfmon is not doable, and JAVA when the JDK
	 * is not suitable.
	 */
	static VetoableChangeListener s_vetoableListener = 
		new VetoableChangeListener() {
			public void vetoableChange(PropertyChangeEvent evt) 
			throws PropertyVetoException {
				
				BeanPropertyInfo propertyInfo =
					BaseConfigBean.getBeanPropertyInfo(evt);
				if (propertyInfo == PerfMonConfigBean.IMPLEMENTATION_TYPE) {
					PerfmonType type = null;
					try{
						// A value of another type fails the cast and is vetoed; null passes the
						// cast and neither check below rejects it.
						type = (PerfmonType) evt.getNewValue();
					}catch(Exception e){
						throw new PropertyVetoException(
								"Only JAVA or JNI allowed", evt);
					}
					// Rejects JNI whenever the static platform and class check failed at class
					// load.
					if ((type == PerfMonConfigBean.PerfmonType.JNI) && (!s_isJniDoable)) {
						throw new PropertyVetoException(
							"JNI type only allowed on windows and when the " +
								"corrsponding perfmon dll's are packaged", evt);
					}
					// Rejects JAVA when JavaOsMetrics reports an unsuitable JDK.
					if ((type == PerfMonConfigBean.PerfmonType.JAVA) && (!JavaOsMetrics.getInstance().isCorrectJDKVersion())) {
						throw new PropertyVetoException(
							"JAVA Perform Type not supported on this JDK", evt);
					}
				}				
			}
	};
}
