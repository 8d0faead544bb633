package com.ebay.kernel.perfmon.metrics;

public class ThreadPoolSizeUtil {

    /**
     * Stays 0 until a container sets it; Monitor treats 0 as an unsupported container.
     */
    private static int m_maxThreadPoolSize = 0;

    /**
     * @return the m_maxThreadPoolSize
     */
    public static int getMaxThreadPoolSize() {
        return m_maxThreadPoolSize;
    }

    /**
     * @param maxThreadPoolSize the m_maxThreadPoolSize to set
     */
    public static void setMaxThreadPoolSize(int maxThreadPoolSize) {
        ThreadPoolSizeUtil.m_maxThreadPoolSize = maxThreadPoolSize;
    }
}
