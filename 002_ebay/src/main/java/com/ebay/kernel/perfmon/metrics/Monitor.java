/*
 * Chooses a perfmon implementation, either the native wrapper loaded through reflection or pure
 * Java, then registers a set of OS, TPS, GC, class-loading and thread metric beans with
 * MetricsRegistry and drives them from a daemon Timer running an AllMetricsTimerTask. initialize
 * creates the implementation, attaches the property-change listener and calls addMetrics; shutdown
 * undoes all three. All state is static and shared: s_perfmon, the current timer and the current
 * task. The synchronized methods share the class lock. A config change to frequency or tag
 * publishing rebuilds every metric through addMetrics, which first tears down the previous set
 * with removeMetrics.
 */
package com.ebay.kernel.perfmon.metrics;

import com.ebay.af.common.spi.impl.TomcatModelServer;
import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.perfmon.IJMXMetrics;
import com.ebay.kernel.perfmon.IPerfmon;
import com.ebay.kernel.perfmon.JavaOsMetrics;
import com.ebay.kernel.perfmon.JavaPerfmon;
import com.ebay.kernel.perfmon.PerfMonConfigBean;
import com.ebay.kernel.perfmon.PerfmonMetrics;
import com.ebay.kernel.schedulednotify.ScheduledNotificationListener;
import com.ebay.kernel.schedulednotify.ScheduledNotificationManager;
import com.ebay.kernel.util.PlatformUtils;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.ebaysf.metrics.MetricsRegistry;
import org.ebaysf.metrics.core.Frequency;
import org.ebaysf.metrics.core.MetricsConfigurationException;

public class Monitor
{
    /**
     * Loaded only by name through reflection, so this class still loads and runs when the wrapper
     * class is absent.
     */
    private static final String NATIVE_CLASS = "com.ebay.kernel.perfmon.jniwrapper.NativePerfmonWrapper";

    /**
     * Current implementation; null before initialize and after shutdown. The public entry points
     * and the listener check it and do nothing while it is null.
     */
    private static IPerfmon s_perfmon = null;
    /**
     * Must stay declared before IS_JNI_DOABLE: static initializers run in textual order and
     * isJniDoable reads this field, which would still be null if the two were swapped.
     */
    private static final Class<?> NATIVE_IMPL_CLASS = getNativeImplClass();
    private static final boolean IS_JNI_DOABLE = isJniDoable();
    private final static Logger LOGGER = Logger.getInstance(Monitor.class);
    /**
     * Initial delay in milliseconds before the timer task first runs.
     */
    private static final int MONITOR_DELAY = 500;
    /**
     * Replaced on each addMetrics call and cancelled by stopMonitorTimer; created as a daemon
     * thread, so it does not keep the JVM alive.
     */
    private static Timer monitorTimer = null;
    /**
     * Task run by the timer; it also records each metric bean added, so removeMetrics can
     * unregister exactly that set.
     */
    private static AllMetricsTimerTask allMetrics;

    /**
     * Attached in initialize and removed in shutdown; it ignores events while s_perfmon is null.
     */
    static PropertyChangeListener s_propertyChangeListener = new PropertyChangeListener() {
        
        // True only when the event carries two different PerfmonType constants. A null event,
        // equal values, or a value of another type (the ClassCastException is caught) all give
        // false, so no reload happens.
        private boolean isDiffPropertyValue(PropertyChangeEvent evt)
        {
            try {
                if (evt == null)
                    return false;
                PerfMonConfigBean.PerfmonType newValue = (PerfMonConfigBean.PerfmonType)evt.getNewValue();
                PerfMonConfigBean.PerfmonType oldValue = (PerfMonConfigBean.PerfmonType)evt.getOldValue();
                if (newValue == oldValue)
                    return false;
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }
                
        public void propertyChange(PropertyChangeEvent evt)
        {
            if (s_perfmon == null)
                return;
            BeanPropertyInfo propertyInfo = BaseConfigBean.getBeanPropertyInfo(evt);
            // Frequency and tag-publishing changes need new Frequency values and tag maps, so the
            // whole metric set is rebuilt.
            if (propertyInfo == PerfMonConfigBean.MONITOR_FREQ ||
                propertyInfo == PerfMonConfigBean.SYSTEM_TAGS_PUBLISH)
                addMetrics();
            else if (propertyInfo == PerfMonConfigBean.IMPLEMENTATION_TYPE)
                if (isDiffPropertyValue(evt)) {
                    PerfMonConfigBean.PerfmonType type = (PerfMonConfigBean.PerfmonType) evt.getNewValue();
                    if (type == PerfMonConfigBean.PerfmonType.JAVA)
                        s_perfmon = new JavaPerfmon();
                    else {
                        // If NATIVE_IMPL_CLASS is null or construction fails, the exception (a
                        // NullPointerException in the first case) is logged and the previous
                        // s_perfmon stays in use.
                        try {
                            Constructor<?> constructor = NATIVE_IMPL_CLASS.getConstructor(PerfMonConfigBean.class);
                            IPerfmon perfmon = (IPerfmon) constructor.newInstance(PerfMonConfigBean.getBean());
                            s_perfmon = perfmon;
                        }
                        catch (Exception e) {
                            LOGGER.log(LogLevel.WARN, "Problems loading native perfmon", e);
                        }
                    }
                }
            
        }
    };

    /**
     * Rejects bad config values before they are stored. It vetoes an implementation type that is
     * not a PerfmonType, JNI when isJniDoable said no, and a heartbeat frequency whose product
     * with the high multiplier matches no Frequency.
     */
    static VetoableChangeListener s_vetoableListener = new VetoableChangeListener() {

        public void vetoableChange(PropertyChangeEvent evt)
            throws PropertyVetoException
        {
            BeanPropertyInfo propertyInfo = BaseConfigBean.getBeanPropertyInfo(evt);
            if (propertyInfo == PerfMonConfigBean.IMPLEMENTATION_TYPE) {
                PerfMonConfigBean.PerfmonType type = null;
                try {
                    type = (PerfMonConfigBean.PerfmonType) evt.getNewValue();
                }
                catch (Exception e) {
                    throw new PropertyVetoException("Only JAVA or JNI allowed", evt);
                }
                if (type == PerfMonConfigBean.PerfmonType.JNI && !IS_JNI_DOABLE) 
                    throw new PropertyVetoException("JNI type only allowed on windows and when the corrsponding perfmon dll's are packaged", evt);
            }
            else if (propertyInfo == PerfMonConfigBean.HEARTBEAT_FREQ) {
                int value = ((Integer)evt.getNewValue()).intValue();
                // valueOf returns null when the product matches no Frequency constant, which
                // triggers the veto below.
                Frequency frequency = Frequency.valueOf(value * PerfMonConfigBean.getBean().getHighHeartbeatFreq());
                if (frequency == null) {
                    // Lists each allowed input as a Frequency value divided back by the
                    // multiplier; with a multiplier of 60, a Frequency value of 60000 shows as
                    // 1000.
                    StringBuilder b = new StringBuilder("Only following values are allowed for frequency: ");
                    for (Frequency f : Frequency.values()) {
                        b.append(f.getValue() / PerfMonConfigBean.getBean().getHighHeartbeatFreq());
                        b.append(", ");
                    }
                    // Drops the trailing comma and space left by the loop.
                    b.setLength(b.length() - 2);
                    b.append('.');
                    throw new PropertyVetoException(b.toString(), evt);
                }
            }
        }
    };

    /**
     * Cancels the timer first, then unregisters the beans recorded on the current task. Before the
     * first addMetrics call, allMetrics is null and only the timer is stopped.
     */
    private static void removeMetrics() {
        stopMonitorTimer();
        if(allMetrics != null){
            for (Object metrics : allMetrics.getMetrics()) {
                MetricsRegistry.remove(metrics);
            }
        }
    }

    /**
     * Rebuilds the whole metric set from the current config. It validates the base frequency,
     * replaces the timer and task, then registers each bean with MetricsRegistry and records it on
     * allMetrics. Each registration has its own try block, so one failure is logged and the rest
     * still register. It uses s_perfmon without a null check, so callers must set it first.
     */
    private static synchronized void addMetrics() {
        PerfMonConfigBean configBean = PerfMonConfigBean.getBean();

        int freq = configBean.getMonitorFrequency();

        // freq is the timer period in ms, and each tier's Frequency is freq times that tier's
        // multiplier. The fallback pairs 1000 ms with 60 and uses ONE_MINUTE.
        Frequency highFrequency = Frequency.valueOf(freq * configBean.getHighHeartbeatFreq());
        if (highFrequency == null) {
            LOGGER.log(LogLevel.ERROR, "Detected invalid frequency: " 
                    + freq * configBean.getHighHeartbeatFreq() + " (" + freq + " * " + configBean.getHighHeartbeatFreq() + "), using default of 1 sec and 60 high hearbeat frequency.");
            configBean.setHeartbeatFrequency(1000);
            configBean.setHighHeartbeatFreq(60);
            freq = 1000;
            highFrequency = Frequency.ONE_MINUTE;
        }
        
        // Must run before the new task replaces allMetrics; otherwise the old beans could no
        // longer be found to unregister.
        removeMetrics();

        allMetrics = new AllMetricsTimerTask(s_perfmon);

        try {
            // Named daemon timer. A scheduling failure is only logged, leaving the beans
            // registered while the task does not run.
            monitorTimer = new Timer("PerfmonTimer", true);
            monitorTimer.scheduleAtFixedRate(allMetrics, MONITOR_DELAY, freq);
        } catch (Exception e) {
            LOGGER.log(LogLevel.ERROR, "Was not able to start permon timer.", e);
        }

        // Stays empty when tag publishing is off, so the OS beans then get an empty tag-name
        // array.
        Map<String, String> systemDetailsTags = new HashMap<String, String>();
        if (configBean.isPublishSystemTags()) {
            if (s_perfmon.getOsName() != null) {
                systemDetailsTags.put("osName", s_perfmon.getOsName());
            }
            if (s_perfmon.getOsArch() != null) {
                systemDetailsTags.put("jdk", s_perfmon.getOsArch());
            }
            String appServer = ContainerTypeEnum.getDetectedContainerType().getName();
            if (appServer != null) {
                systemDetailsTags.put("appServer", appServer);
            }
            String vmVersion = System.getProperty("java.version");
            if (vmVersion != null) {
                systemDetailsTags.put("javaVmVersion", vmVersion);
            }
        }
        // Tag names are taken from the same map that is passed to MetricsRegistry.add, so every
        // name has a value.
        String[] systemDetailsTagNames = new String[systemDetailsTags.size()];
        int idx = 0;
        for (String tagName : systemDetailsTags.keySet()) {
            systemDetailsTagNames[idx++] = tagName;
        }
        HighFrequencyOsMetrics highFrequencyOsMetrics = new HighFrequencyOsMetrics(highFrequency, systemDetailsTagNames);

        try {
            MetricsRegistry.add(highFrequencyOsMetrics, systemDetailsTags);
            allMetrics.addMetrics(highFrequencyOsMetrics);
        } catch (MetricsConfigurationException e) {
            LOGGER.log(LogLevel.ERROR, "Was not able to add a metric.", e);
        }

        // The medium and low tiers fall back to fixed Frequency constants without changing the
        // config bean, unlike the high tier above.
        Frequency mediumFrequency = Frequency.valueOf(freq * configBean.getMediumHeartbeatFreq());
        if (mediumFrequency == null) {
            LOGGER.log(LogLevel.ERROR, "Detected invalid medium frequency: " 
                    + freq * configBean.getMediumHeartbeatFreq() + " (" + freq + " * " + configBean.getMediumHeartbeatFreq() + "), using default of 5 min.");
            mediumFrequency = Frequency.FIVE_MINUTES;
        }
        MediumFrequencyOsMetrics mediumFrequencyOsMetrics = new MediumFrequencyOsMetrics(mediumFrequency,
                systemDetailsTagNames);

        try {
            MetricsRegistry.add(mediumFrequencyOsMetrics, systemDetailsTags);
            allMetrics.addMetrics(mediumFrequencyOsMetrics);
        } catch (MetricsConfigurationException e) {
            LOGGER.log(LogLevel.ERROR, "Was not able to add a metric.", e);
        }

        Frequency lowFrequency = Frequency.valueOf(freq * configBean.getLowHeartbeatFreq());
        if (lowFrequency == null) {
            LOGGER.log(LogLevel.ERROR, "Detected invalid low frequency: " 
                    + freq * configBean.getLowHeartbeatFreq() + " (" + freq + " * " + configBean.getLowHeartbeatFreq() + "), using default of 30 min.");
            lowFrequency = Frequency.TEN_MINUTES;
        }
        LowFrequencyOsMetrics lowFrequencyOsMetrics = new LowFrequencyOsMetrics(lowFrequency, systemDetailsTagNames);
        try {
            MetricsRegistry.add(lowFrequencyOsMetrics, systemDetailsTags);
            allMetrics.addMetrics(lowFrequencyOsMetrics);
        } catch (MetricsConfigurationException e) {
            LOGGER.log(LogLevel.ERROR, "Was not able to add a metric.", e);
        }

        // The high-frequency TPS bean is added only when the model service reports itself
        // available; the low-frequency one is added in every case.
        if (TomcatModelServer.isTomcatModelServiceAvailable()) {
            HighFrequencyTpsMetrics hfTpsMetrics = new HighFrequencyTpsMetrics(highFrequency, null);
            try {
                MetricsRegistry.add(hfTpsMetrics);
                allMetrics.addMetrics(hfTpsMetrics);
            } catch (MetricsConfigurationException e) {
                LOGGER.log(LogLevel.ERROR, "Was not able to add a metric.", e);
            }
        }

        LowFrequencyTpsMetrics lfTpsMetrics = new LowFrequencyTpsMetrics(lowFrequency, null);
        try {
            MetricsRegistry.add(lfTpsMetrics);
            allMetrics.addMetrics(lfTpsMetrics);
        } catch (MetricsConfigurationException e) {
            LOGGER.log(LogLevel.ERROR, "Was not able to add a metric.", e);
        }

        // The GC and class-loading beans all depend on the OOM heartbeat flag; the per-collector
        // beans also need isCorrectJDK to pass.
        if (configBean.isOOMHeartbeatEnabled()) {
            List<GarbageCollectorMXBean> gcList = ManagementFactory.getGarbageCollectorMXBeans();
            if (isCorrectJDK(gcList)) {
                int size = gcList.size();
                for (GarbageCollectorMXBean bean : gcList) {
                    // Each collector gets its own bean tagged with its name and the collector
                    // count; with two collectors, both beans carry totalCollectors=2.
                    String[] newTagNames = { "gcollector", "totalCollectors" };
                    Map<String, String> newTags = new HashMap<String, String>();
                    newTags.put("gcollector", bean.getName());
                    newTags.put("totalCollectors", String.valueOf(size));
                    GcCollectorMetrics metrics = new GcCollectorMetrics(lowFrequency, newTagNames, bean);
                    try {
                        MetricsRegistry.add(metrics, newTags);
                        allMetrics.addMetrics(metrics);
                    } catch (MetricsConfigurationException e) {
                        LOGGER.log(LogLevel.ERROR, "Was not able to add a metric.", e);
                    }
                }
            }
            LowFrequencyGcMetrics lowFrequencyGcMetrics = new LowFrequencyGcMetrics(lowFrequency, null);
            // The high-frequency GC bean is built with a reference to the low-frequency one and
            // the GC sampling setting from config; both are still registered separately.
            HighFrequencyGcMetrics highFrequencyGcMetrics = new HighFrequencyGcMetrics(highFrequency, null,
                    lowFrequencyGcMetrics, configBean.getMonitorGcSamplingFrequency());
            ClassLoadingMetrics classLoadingMetrics = new ClassLoadingMetrics(lowFrequency, null);
            try {
                MetricsRegistry.add(classLoadingMetrics);
                allMetrics.addMetrics(classLoadingMetrics);
            } catch (MetricsConfigurationException e) {
                LOGGER.log(LogLevel.ERROR, "Was not able to add a metric.", e);
            }
            try {
                MetricsRegistry.add(highFrequencyGcMetrics);
                allMetrics.addMetrics(highFrequencyGcMetrics);
            } catch (MetricsConfigurationException e) {
                LOGGER.log(LogLevel.ERROR, "Was not able to add a metric.", e);
            }
            try {
                MetricsRegistry.add(lowFrequencyGcMetrics);
                allMetrics.addMetrics(lowFrequencyGcMetrics);
            } catch (MetricsConfigurationException e) {
                LOGGER.log(LogLevel.ERROR, "Was not able to add a metric.", e);
            }
        }

        final Frequency lowFreq = lowFrequency;
        ScheduledNotificationManager instance = ScheduledNotificationManager.getDefaultInstance();
        // Registers the thread-pool bean after a delay of 95000 ms. The callback reads the static
        // allMetrics when it fires, so if a rebuild happened in the meantime the bean joins the
        // newer task. Each addMetrics call schedules another such callback.
        instance.schedule(95000l, new ScheduledNotificationListener() {
            public void alarm(Object data) {
                try {
                    new ThreadPoolSizeUtil();
                    // 0 is ThreadPoolSizeUtil's initial value, so nothing is registered unless
                    // some code has set a size before the alarm fires.
                    if (ThreadPoolSizeUtil.getMaxThreadPoolSize() == 0) {
                        LOGGER.log(LogLevel.INFO, "Unsupported container type, appservermaxthreads metric not logged in CAL");
                    } else {
                        ThreadMetrics threadMetrics = new ThreadMetrics(lowFreq, new String[] { "appservermaxthreads" });
                        Map<String, String> tags = new HashMap<String, String>();
                        String maxThreads = Integer.toString(ThreadPoolSizeUtil.getMaxThreadPoolSize());
                        tags.put("appservermaxthreads", maxThreads);
                        MetricsRegistry.add(threadMetrics, tags);
                        allMetrics.addMetrics(threadMetrics);
                    }
                } catch (MetricsConfigurationException e) {
                    LOGGER.log(LogLevel.ERROR, "Was not able to add a metric.", e);
                }
            }

        }, null, "Deffered initialize");

        LowFrequencyContainerThreadMetrics lowFrequencyContainerThreadMetrics = new LowFrequencyContainerThreadMetrics(
                lowFrequency, null);
        // The high-frequency container thread bean is built with the low-frequency one, which is
        // registered first.
        HighFrequencyContainerThreadMetrics highFrequencyContainerThreadMetrics = new HighFrequencyContainerThreadMetrics(
                highFrequency, null, lowFrequencyContainerThreadMetrics);
        try {
            MetricsRegistry.add(lowFrequencyContainerThreadMetrics);
            allMetrics.addMetrics(lowFrequencyContainerThreadMetrics);
        } catch (MetricsConfigurationException e) {
            LOGGER.log(LogLevel.ERROR, "Was not able to add a metric.", e);
        }
        try {
            MetricsRegistry.add(highFrequencyContainerThreadMetrics);
            allMetrics.addMetrics(highFrequencyContainerThreadMetrics);
        } catch (MetricsConfigurationException e) {
            LOGGER.log(LogLevel.ERROR, "Was not able to add a metric.", e);
        }
    }

    /**
     * Cancelling and then nulling lets addMetrics and shutdown call this repeatedly. A cancelled
     * Timer cannot take new tasks, so addMetrics creates a fresh one on every call.
     */
    private static synchronized void stopMonitorTimer() {
        if (monitorTimer != null) {
            monitorTimer.cancel();
            monitorTimer = null;
        }
    }

    /**
     * Picks JNI only when the platform allows it and the config asks for it, building the wrapper
     * through its PerfMonConfigBean constructor. A failure, or any other case, ends in
     * JavaPerfmon, and the config type is rewritten to JAVA to match. When called from initialize,
     * this runs before the listener is attached, so the listener gets no event from that rewrite.
     */
    private static IPerfmon createPerfmon(PerfMonConfigBean configBean)
    {
        // If native perfmon is neither Linux nor Windows, skip JNI configuration and stay with JMX.
        if (IS_JNI_DOABLE && configBean.getImplementationType() == PerfMonConfigBean.PerfmonType.JNI) {

            // attempt to use JNI
            try {
                Constructor<?> constructor = NATIVE_IMPL_CLASS.getConstructor(PerfMonConfigBean.class);
                IPerfmon perfmon = (IPerfmon) constructor.newInstance(configBean);

                return perfmon;
            }
            catch (Exception e) {
                LOGGER.log(LogLevel.WARN, "JNI will not be used for Perfmon since there were problems loading native perfmon");
            }
        }

         // fall back to pure Java.
        if (!JavaOsMetrics.getInstance().isCorrectJDKVersion()) {
            // Only a warning: JavaPerfmon is still used, although the message says no statistics
            // will be printed.
            LOGGER.log(LogLevel.WARN, "JDK version not suitable for JMX(JAVA).Marking as JavaPerfMon. NOTE: No statistics will be printed.");
        }
        configBean.setImplementationType(PerfMonConfigBean.PerfmonType.JAVA);
        LOGGER.log(LogLevel.INFO, "Using JavaPerfmon");
        IPerfmon perfmon = new JavaPerfmon();

        return perfmon;
    }

    /**
     * Fills the caller's metrics object from the current implementation; does nothing before
     * initialize or after shutdown.
     */
    public static void getInformation(PerfmonMetrics metrics)
    {
        if (s_perfmon == null)
            return;
        s_perfmon.getCurrentStatistics(metrics);
    }

    /**
     * Returns null when the wrapper class is absent; isJniDoable turns that null into false.
     */
    private static Class<?> getNativeImplClass()
    {
        try {
            final Class<?> nativePerfmonWrapperClass = Class.forName(NATIVE_CLASS);
            return nativePerfmonWrapperClass;
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Runs once until shutdown, because a non-null s_perfmon makes repeat calls return early. The
     * listener is attached before s_perfmon is set, but its null check means events arriving in
     * that gap are ignored.
     */
    public static synchronized void initialize(PerfMonConfigBean configBean)
    {
        if (s_perfmon != null)
            return;
        IPerfmon perfmon = createPerfmon(configBean);
        configBean.addPropertyChangeListener(s_propertyChangeListener);
        s_perfmon = perfmon;
        addMetrics();
        assert (s_perfmon != null);

    }

    /**
     * Accepts the list only if the first bean's class has a public method for every name in
     * GCMetricsMethodNames. A null or empty list, or any missing method, gives false. Only the
     * first bean is checked.
     */
    private static final boolean isCorrectJDK(List<GarbageCollectorMXBean> gCList) {
        if (gCList == null || gCList.isEmpty()) {
            return false;
        }

        GarbageCollectorMXBean firstGCBean = gCList.get(0);
        Class<?> firstGCBeanClass = firstGCBean.getClass();
        try {
            for (IJMXMetrics.GCMetricsMethodNames methodName : IJMXMetrics.GCMetricsMethodNames.values()) {
                firstGCBeanClass.getMethod(methodName.getName());
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * JNI first needs the wrapper class. After that, Linux on any architecture qualifies, and
     * Windows qualifies only on x86 or amd64; every other OS gives false.
     */
    private static boolean isJniDoable()
    {
        if (NATIVE_IMPL_CLASS == null)
            return false;

        if (PlatformUtils.isLinux())
            return true;

        if (PlatformUtils.isWindows()) {
            final String arch = System.getProperty("os.arch");
            return ("x86".equals(arch) || "amd64".equals(arch));
        }

        return false;
    }

    /**
     * Reverses initialize: stops and unregisters the metrics, detaches the listener and clears
     * s_perfmon so that a later initialize builds everything again. Does nothing when not
     * initialized.
     */
    public synchronized static void shutdown()
    {
        if (s_perfmon == null)
            return;
        removeMetrics();
        PerfMonConfigBean configBean = PerfMonConfigBean.getBean();
        configBean.removePropertyChangeListener(s_propertyChangeListener);
        s_perfmon = null;
    }

}
