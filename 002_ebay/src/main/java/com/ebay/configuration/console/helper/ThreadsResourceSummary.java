package com.ebay.configuration.console.helper;

/**
 * Totals of one ThreadsResourceConsumption sample: thread counts, the sample interval and the
 * CPU time used by all sampled threads during the interval and since they started.
 */
public class ThreadsResourceSummary
{
    /**
     * Threads started since the JVM started, so this only grows; active threads are a subset of
     * it.
     */
    private long m_totalThreads;
    private int m_activeThreads;
    private int m_intervalSize;
    /**
     * CPU milliseconds summed over all sampled threads; on several processors it can exceed the
     * interval length.
     */
    private long m_sumCpuUsage;
    private long m_sumCpuUsageFromStart;
    /**
     * For example, 500 ms of CPU in a 1000 ms interval on 4 processors gives 500 / (1000 * 4) *
     * 100 = 12.5.
     */
    private double m_cpuUsagePercent;
    private double m_cpuUsageFromStartPercent;

    /** @return threads started since the JVM started */
    public long getTotalThreads()
    {
        return m_totalThreads;
    }

    public void setTotalThreads(long totalThreads)
    {
        m_totalThreads = totalThreads;
    }

    /** @return live threads */
    public int getActiveThreads()
    {
        return m_activeThreads;
    }

    public void setActiveThreads(int activeThreads)
    {
        m_activeThreads = activeThreads;
    }

    /** @return sample interval in milliseconds */
    public int getIntervalSize()
    {
        return m_intervalSize;
    }

    public void setIntervalSize(int intervalSize)
    {
        m_intervalSize = intervalSize;
    }

    /** @return CPU time (ms) used by the threads during the interval */
    public long getSumCpuUsage()
    {
        return m_sumCpuUsage;
    }

    public void setSumCpuUsage(long sumCpuUsage)
    {
        m_sumCpuUsage = sumCpuUsage;
    }

    /** @return CPU time (ms) used by the threads since they started */
    public long getSumCpuUsageFromStart()
    {
        return m_sumCpuUsageFromStart;
    }

    public void setSumCpuUsageFromStart(long sumCpuUsageFromStart)
    {
        m_sumCpuUsageFromStart = sumCpuUsageFromStart;
    }

    /** @return share of all processors' time used during the interval, in percent */
    public double getCpuUsagePercent()
    {
        return m_cpuUsagePercent;
    }

    public void setCpuUsagePercent(double cpuUsagePercent)
    {
        m_cpuUsagePercent = cpuUsagePercent;
    }

    /** @return share of all processors' time used since the server started, in percent */
    public double getCpuUsageFromStartPercent()
    {
        return m_cpuUsageFromStartPercent;
    }

    public void setCpuUsageFromStartPercent(double cpuUsageFromStartPercent)
    {
        m_cpuUsageFromStartPercent = cpuUsageFromStartPercent;
    }
}
