package com.ebay.kernel.perfmon;

/**
 * Names of the MXBean methods that JavaOsMetrics and the GC metrics call by reflection on the
 * runtime class of the platform beans. The names are those of the IBM J9 extensions
 * (com.ibm.lang.management.OperatingSystemMXBean and GarbageCollectorMXBean), for which these
 * metrics were written; the process CPU time there is counted in units of 100 ns. A JVM whose
 * beans lack one of the methods reports no such metrics.
 */
public interface IJMXMetrics
{
    /** Parameter types of the no-argument metric methods. */
    public static final Class<?>[] DEFAULT_CLASS_PARAMS = new Class<?>[0];

    /** Arguments of the no-argument metric methods. */
    public static final Object[] DEFAULT_OBJECT_PARAMS = new Object[0];

    /**
     * Methods of the operating system MXBean.
     */
    public static enum OSMetricsMethodNames
    {
        /**
         * Each string must match the bean method name exactly, because it is looked up by
         * reflection; a wrong string makes that metric absent rather than failing.
         */
        AvgSystemLoad("getSystemLoadAverage"),
        OsPhysicalMemoryFree("getFreePhysicalMemorySize"),
        OsPhysicalMemoryTotal("getTotalPhysicalMemorySize"),
        JavaProcessMemUsed("getProcessPhysicalMemorySize"),
        JavaProcessPrivateBytes("getProcessPrivateMemorySize"),
        JavaProcessVirtualBytes("getProcessVirtualMemorySize"),
        /**
         * Counted in units of 100 ns on IBM J9: a value of 10,000,000 is one second of CPU time.
         */
        JavaProcessCpuUsage("getProcessCpuTime");

        private final String m_methodName;

        private OSMetricsMethodNames(String methodName)
        {
            m_methodName = methodName;
        }

        public String getMethodName()
        {
            return m_methodName;
        }
    }

    /**
     * Methods of a garbage collector MXBean.
     */
    public static enum GCMetricsMethodNames
    {
        MemoryUsed("getMemoryUsed"),
        TotalMemoryFreed("getTotalMemoryFreed"),
        TotalCompacts("getTotalCompacts");

        private final String m_methodName;

        private GCMetricsMethodNames(String methodName)
        {
            m_methodName = methodName;
        }

        /**
         * Called getName here but getMethodName in OSMetricsMethodNames; it returns the MXBean
         * method name, not the constant's name, which Enum.name() gives.
         */
        public String getName()
        {
            return m_methodName;
        }
    }
}
