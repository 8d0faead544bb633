/*
 * Holds the runtime-configurable perfmon settings: monitor and heartbeat timings, sampling
 * multiples, the OOM heartbeat switch, the implementation type and the metrics flags. It is a
 * lazily created singleton registered under one config category. Each BeanPropertyInfo ties a
 * field name, given as a string, to an external property key, and the setters route changes
 * through changeProperty rather than assigning fields. The constructor reads the implementation
 * type from the perfmon.properties resource before calling init. As a result, a valid value there
 * replaces the JNI default before the bean is initialised.
 */
package com.ebay.kernel.perfmon;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.PropertyUpdateStatus;
import com.ebay.kernel.configuration.ObjectTypeConverter;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.resource.ResourceUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Runtime configuration properties for Perfmon.
 */
public class PerfMonConfigBean extends BaseConfigBean {

    private static final long serialVersionUID = 5121781444737835744L;

    /**
     * Classpath resource name read by loadImplementationTypeFromResource.
     */
    public static final String PROPERTY_FILE = "perfmon.properties";
    private static final String CONFIG_CATEGORY_ID = "ebay.kernel.perfmon";

    /**
     * External property keys. Each one pairs with a field through a BeanPropertyInfo below.
     */
    public static final String PROP_MONITOR_FREQ = "MonitorFrequencyMs";
    public static final String PROP_JNI_MONITOR_SLEEP_PERIOD = "JNIMonitorSleepPeriodMs";
    public static final String PROP_HEARTBEAT_FREQ = "HeartbeatFrequencyMs";
    public static final String PROP_MONITOR_GC_SAMPLING_FREQ = "GcSamplingFreqXMonitorFrequency";
    public static final String PROP_MONITOR_THREAD_SAMPLING_FREQ = "ThreadSamplingFreqXMonitorFrequency";
    public static final String PROP_OOM_HEARTBEAT_ENABLED = "OOMHeartbeatEnabled";
    public static final String PROP_LOW_HEARTBEAT_FREQ = "LowHeartBeatFrequency";
    public static final String PROP_MEDIUM_HEARTBEAT_FREQ = "MediumHeartBeatFrequency";
    public static final String PROP_HIGH_HEARTBEAT_FREQ = "HighHeartBeatFrequency";
    public static final String PROP_METRICS_ENABLED = "NewMetricsFramework";
    public static final String PROP_SYSTEM_TAGS = "PublishSystemTags";

    /**
     * The first argument names the field as a string, so renaming a field without updating it here
     * breaks the binding.
     */
    public static final BeanPropertyInfo MONITOR_FREQ = createBeanPropertyInfo("m_monitorFreq", PROP_MONITOR_FREQ, true);
    public static final BeanPropertyInfo MONITOR_SLEEP_PERIOD = createBeanPropertyInfo("m_monitorSleepPeriod",
            PROP_JNI_MONITOR_SLEEP_PERIOD, true);
    public static final BeanPropertyInfo HEARTBEAT_FREQ = createBeanPropertyInfo("m_heartbeatFreq", PROP_HEARTBEAT_FREQ,
            true);
    public static final BeanPropertyInfo MONITOR_GC_SAMPLING_FREQ = createBeanPropertyInfo("m_monitorGcSamplingFreq",
            PROP_MONITOR_GC_SAMPLING_FREQ, true);
    public static final BeanPropertyInfo MONITOR_THREAD_SAMPLING_FREQ = createBeanPropertyInfo(
            "m_monitorThreadSamplingFreq", PROP_MONITOR_THREAD_SAMPLING_FREQ, true);
    public static final BeanPropertyInfo OOM_HEARTBEAT_ENABLED = createBeanPropertyInfo("m_oomHeartbeatEnabled",
            PROP_OOM_HEARTBEAT_ENABLED, true);
    public static final BeanPropertyInfo LOW_HEARTBEAT_FREQ = createBeanPropertyInfo("m_lowHeartBeatFreq",
            PROP_LOW_HEARTBEAT_FREQ, true);
    public static final BeanPropertyInfo MEDIUM_HEARTBEAT_FREQ = createBeanPropertyInfo("m_mediumHeartBeatFreq",
            PROP_MEDIUM_HEARTBEAT_FREQ, true);
    public static final BeanPropertyInfo HIGH_HEARTBEAT_FREQ = createBeanPropertyInfo("m_highHeartBeatFreq",
            PROP_HIGH_HEARTBEAT_FREQ, true);
	
    // heartbeat frequency configuration values. PerfMon determines the frequencies for high, medium and low urgencies
    private int m_monitorFreq = 1 * 1000; // 1 sec
    private int m_monitorSleepPeriod = 100; // 100 ms
    private int m_heartbeatFreq = 1 * 60 * 1000; // 1 min
    private int m_monitorGcSamplingFreq = 2; // Sample gc counts/time every 2 sec (2 * 1sec)
    private int m_monitorThreadSamplingFreq = 10; // Sample thread count every 10 sec (10 * 1sec)
    private boolean m_oomHeartbeatEnabled = true;
    /**
     * These three hold seconds, unlike m_monitorFreq and m_heartbeatFreq, which hold milliseconds.
     * For example, 30 minutes is stored as 1800.
     */
    private int m_lowHeartBeatFreq = (int)TimeUnit.MINUTES.toSeconds(30); // 30 min
    private int m_mediumHeartBeatFreq = (int)TimeUnit.MINUTES.toSeconds(5); // 5 min
    private int m_highHeartBeatFreq = (int)TimeUnit.MINUTES.toSeconds(1); // 60 sec
    /**
     * Default implementation; loadImplementationTypeFromResource may replace it during
     * construction.
     */
    private PerfmonType m_implementationType = PerfmonType.JNI;
    /**
     * The getName() of this info is the key looked up in perfmon.properties.
     */
    public static final BeanPropertyInfo IMPLEMENTATION_TYPE =
        createBeanPropertyInfo("m_implementationType", "ImplementationType", true);
    /**
     * These flags have getters but no setters in this class, so they change only through the
     * BeanPropertyInfo bindings below.
     */
    private boolean isMetrics = true;
    private boolean isPublishSystemTags = true;
    public static final BeanPropertyInfo METRICS_ENABLED = createBeanPropertyInfo("isMetrics",
            PROP_METRICS_ENABLED, true);
    public static final BeanPropertyInfo SYSTEM_TAGS_PUBLISH = createBeanPropertyInfo("isPublishSystemTags",
            PROP_SYSTEM_TAGS, true);

	public static enum PerfmonType {
		JAVA, JNI;
		
        private static ObjectTypeConverter s_converter;
        
        /**
         * Matches enum names case-insensitively, so "java" gives JAVA. Any other string, null
         * included, returns the given default.
         */
        public static PerfmonType convert(String perfmonImplementationType, PerfmonType defaultCalServiceType) {
            for (PerfmonType type : PerfmonType.values()) {
                if (type.name().equalsIgnoreCase(perfmonImplementationType)) {
                    return type;
                }
            }
            
            return defaultCalServiceType;
        }
        
        /**
         * Builds one shared converter on first call. Synchronization makes concurrent first calls
         * all get the same instance.
         */
        public static synchronized ObjectTypeConverter getTypeConverter() {
            if (s_converter != null) {
                return s_converter;
            }
            
            s_converter = new ObjectTypeConverter() {

                        @Override
                        public Object convert(final String strVal) {
                            // A null default means unknown text converts to null instead of a
                            // type.
                            PerfmonType type = PerfmonType.convert(strVal, null);
                            return type;
                        }

                        @Override
                        public String getStringValue(final Object obj) {
                            // Expects a PerfmonType; any other object fails the cast.
                            return ((PerfmonType)obj).toString();
                        }
                    };
            
            return s_converter;

        }
	}

    /**
     * The resource type is loaded before init so the resource value, rather than the field
     * default, is the value in place when init runs.
     */
    private PerfMonConfigBean(final BeanConfigCategoryInfo category) {
        loadImplementationTypeFromResource();
        init(category, false);
    }

    public int getMonitorFrequency() {
        return m_monitorFreq;
    }

    /**
     * The current and new values both go to changeProperty, which performs the update.
     */
    public void setMonitorFrequency(final int freq) {
        changeProperty(MONITOR_FREQ, m_monitorFreq, freq);
    }

    public int getMonitorSleepPeriod() {
        return m_monitorSleepPeriod;
    }

    public void setMonitorSleepPeriod(final int period) {
        changeProperty(MONITOR_SLEEP_PERIOD, m_monitorSleepPeriod, period);
    }

    public int getHeartbeatFrequency() {
        return m_heartbeatFreq;
    }

    public void setHeartbeatFrequency(final int freq) {
        changeProperty(HEARTBEAT_FREQ, m_heartbeatFreq, freq);
    }

    public int getMonitorGcSamplingFrequency() {
        return m_monitorGcSamplingFreq;
    }

    public void setMonitorGcSamplingFrequency(final int freq) {
        changeProperty(MONITOR_GC_SAMPLING_FREQ, m_monitorGcSamplingFreq, freq);
    }

    public int getMonitorThreadSamplingFrequency() {
        return m_monitorThreadSamplingFreq;
    }

    public void setMonitorThreadSamplingFrequency(final int freq) {
        changeProperty(MONITOR_THREAD_SAMPLING_FREQ, m_monitorThreadSamplingFreq, freq);
    }

    public boolean isOOMHeartbeatEnabled() {
        return m_oomHeartbeatEnabled;
    }

    public void setOOMHeartbeatEnabled(final boolean enabled) {
        changeProperty(OOM_HEARTBEAT_ENABLED, m_oomHeartbeatEnabled, enabled);
    }

    public int getLowHeartbeatFreq() {
        return m_lowHeartBeatFreq;
    }

    public void setLowHeartbeatFreq(final int freq) {
        changeProperty(LOW_HEARTBEAT_FREQ, m_lowHeartBeatFreq, freq);
    }

    public int getMediumHeartbeatFreq() {
        return m_mediumHeartBeatFreq;
    }

    public void setMediumHeartbeatFreq(final int freq) {
        changeProperty(MEDIUM_HEARTBEAT_FREQ, m_mediumHeartBeatFreq, freq);
    }

    public int getHighHeartbeatFreq() {
        return m_highHeartBeatFreq;
    }

    public void setHighHeartbeatFreq(final int freq) {
        changeProperty(HIGH_HEARTBEAT_FREQ, m_highHeartBeatFreq, freq);
    }
    
    private static PerfMonConfigBean s_instance = null;
    /**
     * Creates the bean on first call under the class lock. If creation throws, the error is logged
     * and null is returned; s_instance stays null, so the next call tries again.
     */
    public static synchronized PerfMonConfigBean getBean() {
        if (s_instance != null) {
            return s_instance;
        }
        if (s_instance == null) {
            try {
                final BeanConfigCategoryInfo category = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
                        CONFIG_CATEGORY_ID, CONFIG_CATEGORY_ID, "Kernel", true,
                        true, null, "Controls performance monitoring and heartbeat frequency levels.", true);
                s_instance = new PerfMonConfigBean(category);
            } catch (Exception e) {
                Logger.getInstance(PerfMonConfigBean.class).log(e);
            }
        }

        return s_instance;
    }
    
    public PerfmonType getImplementationType() {
        return m_implementationType;
    }

    public PropertyUpdateStatus setImplementationType(final PerfmonType type) {
        // The status from changeProperty is returned so callers can check whether the change was
        // accepted.
        PropertyUpdateStatus status = changeProperty(IMPLEMENTATION_TYPE, m_implementationType, type);
        return status;
    }

    /**
     * Read in the type from the perfmon.properties resource.
     */
    private void loadImplementationTypeFromResource() {
        // A missing resource, a missing key, an unrecognised value or an IOException all leave the
        // default type unchanged.
        try {
            Properties props = ResourceUtil.getResourceAsProperties(this.getClass(),
				PROPERTY_FILE);
            if (props == null) {
                return;
            }

            String typeStr = props.getProperty(IMPLEMENTATION_TYPE.getName());
            if (typeStr == null) {
                return;
            }

            // A null default makes an unrecognised string return null, which the check below
            // ignores.
            PerfmonType type = PerfmonType.convert(typeStr, null);
            if (type != null) {
                // found a type to use
                m_implementationType = type;
            }
        } catch (IOException ioe) {
            return;
        }
    }
    
    public boolean isMetrics() {
        return isMetrics;
    }
    
    public boolean isPublishSystemTags() {
        return isPublishSystemTags;
    }
}
