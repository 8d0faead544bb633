package com.ebay.kernel.perfmon;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

/**
 * Singleton reading OS and process metrics by reflection from the OS MX bean's runtime class.
 */
public class JavaOsMetrics implements IJMXMetrics
{
    private boolean isCorrectJDKVersion;

    private final OperatingSystemMXBean m_oSBean;

    /** The class logger. */
    private Logger m_logger = null;
    
    /**
     * singleton instance
     */
    private static JavaOsMetrics s_instance = new JavaOsMetrics();

    /**
     * Constructor.
     */
    private JavaOsMetrics()
    {      
        // Get OS bean from factory
        m_oSBean = ManagementFactory.getOperatingSystemMXBean();
        m_logger = Logger.getInstance(JavaOsMetrics.class);
        // This runs after the logger is set, because the check logs through it.
        isCorrectJDKVersion = checkJDKVersion();     
    }
    
    /**
     * Gets the singleton object
     * @return the JavaOsMetrics object
     */
    public static JavaOsMetrics getInstance()
    {
        return s_instance;
    }
    
    /**
     * Populates the metrics with the corresponding os values. Note: If
     * metrics not correctly populated it will be initialized with a value of
     * -1
     * 
     * @param metrics
     *            The PerfmonMetrics Object
     */
    public void populateOsMetrics(PerfmonMetrics metrics)
    {
        // When any required method is missing, no setter is called on metrics.
        if (isCorrectJDKVersion) {  
            int jvmCpuUsage = getAbsJVMCpuUtil();
            metrics.setJavaProcessCpuUsage(jvmCpuUsage);
            
            // set the separate os cpu usage
            int oSCpuUsage = jvmCpuUsage;
            metrics.setOsCpuUsage(oSCpuUsage);
            
            double avgSysLoad = getDoubleMetrics(OSMetricsMethodNames.AvgSystemLoad.getMethodName());
            
            // Get the mean value per processor.
            if (avgSysLoad != -1) {
                // Scaled to a per-processor percentage. For example, a load of 2.0 on 4 processors
                // gives 0.5, then 50.0.
                avgSysLoad = avgSysLoad / m_oSBean.getAvailableProcessors();   
                avgSysLoad *= 100.;
                metrics.setAvgSystemLoad(avgSysLoad);
            }
            
            metrics.setOsPhysicalMemoryFree(getLongMetrics(OSMetricsMethodNames.OsPhysicalMemoryFree.getMethodName())); 
            metrics.setOsPhysicalMemoryTotal(getLongMetrics(OSMetricsMethodNames.OsPhysicalMemoryTotal.getMethodName()));
         
            // the total, private and virtual bytes of the java process
            metrics.setJavaProcessMemUsed(getLongMetrics(OSMetricsMethodNames.JavaProcessMemUsed.getMethodName()));
            metrics.setJavaProcessPrivateBytes(getLongMetrics(OSMetricsMethodNames.JavaProcessPrivateBytes.getMethodName()));
            metrics.setJavaProcessVirtualBytes(getLongMetrics(OSMetricsMethodNames.JavaProcessVirtualBytes.getMethodName()));
        }
    }
    
    /**
     * Get the absolute CPU utilization by the JVM process.
     * 
     * @return the absolute value of the JVM CPU utilization, at most 100.
     */
    protected int getAbsJVMCpuUtil() {
        // Blocks the caller about 100 ms between two CPU-time samples. Example: a delta of 500,000
        // over 100,000,000 ns on 4 processors gives f = 0.00125, which becomes 12. Only the upper
        // bound is clamped; a failed sample reads as -1 and skews the difference.
        final long time1 = System.nanoTime();
        final long value1 =  getLongMetrics(OSMetricsMethodNames.JavaProcessCpuUsage.getMethodName());
        
        try {
        	// If interrupted, the second sample is taken early. The true elapsed time is still
        	// used, because time2 is measured.
        	Thread.sleep(100);
        } catch (InterruptedException e) {
        	m_logger.log(LogLevel.WARN, 
             "Error while collecting OS metrics from JavaPerfmon. If you are running an eBox app, " +
                 "these metrics are available only with jdk 1.6 SR6 or higher.", e);
        }
        
        final long value2 = getLongMetrics(OSMetricsMethodNames.JavaProcessCpuUsage.getMethodName());
        final long time2 = System.nanoTime();
        
        final double f = ((double) (value2 - value1)) / ((time2 - time1) * m_oSBean.getAvailableProcessors());
        final int cpuUtilization = (int) (f * 10000);
        return (cpuUtilization > 100)?100:cpuUtilization;
    }
        
    /**
     * This method is used to get the long value from the OS bean
     * 
     * @param methodName
     */
    private long getLongMetrics(String methodName)
    {   
        // A failed read returns a boxed Integer -1, not a Long, so it lands in the warning branch
        // and yields -1.
        final Object value = getMetrics(methodName);
            
        if (value instanceof Long) {
            return ((Long) value).longValue();
        } else {
            m_logger.log(LogLevel.WARN, 
                "Error while collecting OS metrics from JavaPerfmon. The " +
                "value returned by " + methodName + " should be of type Long");
        }
        
        return -1;
    } 
    
    /**
     * This method is used to get the double value from the OS bean
     * 
     * @param methodName
     */
    private double getDoubleMetrics(String methodName)
    {
        final Object value = getMetrics(methodName);
        
        // A failed read returns Integer -1, not a Double, so it lands here and yields -1.
        if (value instanceof Double) {
           return ((Double) value).doubleValue();
        } else {
            m_logger.log(LogLevel.WARN, 
                "Error while collecting OS metrics from JavaPerfmon. The " +
                "value returned for " + methodName + " should be of type Double");
        }

        return -1;
    }
    
    /**
     * Common implementation for fetching values from the
     * OperatingSystemMXBean class
     * 
     * @param methodName
     * @return the object, or -1 if unavailable
     */
    public Object getMetrics(String methodName)
    {
        try {
            final Class<?> osBeanClass =  m_oSBean.getClass();
            final Method m =  osBeanClass.getMethod(methodName, DEFAULT_CLASS_PARAMS);
            final Object value = m.invoke(m_oSBean, DEFAULT_OBJECT_PARAMS);
            // A null result also falls through to the -1 return.
            if(value != null)
                return value;
        } catch (Exception e) {
            m_logger.log(LogLevel.WARN, 
                "Error while collecting OS metrics from JavaPerfmon. If you are running an eBox app, " +
                    "these metrics are available only with jdk 1.6 SR6 or higher.", e);
        }
        
        return -1;
    }
    
    /**
     * Verifies that the metrics methods work correctly in this JVM.
     * @return <code>true</code> if ok, otherwise <code>false</code>
     */
    private boolean checkJDKVersion()
    {
        // A single missing method disables all OS metrics.
        for(OSMetricsMethodNames methodName:OSMetricsMethodNames.values()) {
                
            try {
                final Class<?> oSBeanClass =  m_oSBean.getClass();
                oSBeanClass.getMethod(methodName.getMethodName(), DEFAULT_CLASS_PARAMS);               
            } catch (Exception e) {
                if (m_logger.isLogEnabled(LogLevel.FINE)) {
                    m_logger.log(LogLevel.FINE, 
                    "Error while checking for the method " + methodName.getMethodName()
                    + " in the current JDK.", e);
                }
                return false;
            }
        }
        
        return true;
    }

    /**             
     * Returns if the public methods for the metrics work correctly.
     * 
     * @return <code>true</code> if ok,
     *         otherwise <code>false</code>  
     */
    public boolean isCorrectJDKVersion() {
        return isCorrectJDKVersion;
    }
}
