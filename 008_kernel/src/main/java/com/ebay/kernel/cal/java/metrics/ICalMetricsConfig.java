package com.ebay.kernel.cal.java.metrics;

/**
 * The settings the CAL client metrics read: the intervals of the statistics heartbeats and when
 * dead threads are looked for.
 */
public interface ICalMetricsConfig {

    /**
     * @return the interval of the short statistics heartbeat, in ms
     */
    public long getLowerTimeIntervalMs();

    /**
     * @return the interval of the long statistics heartbeat, in ms
     */
    public long getHigherTimeIntervalMs();

    /**
     * @return every how many new threads the dead threads are looked for
     */
    public int getThrdDestroyNotifierThrdCntTrigger();

    /**
     * @return the longest time between two looks for dead threads, in ms
     */
    public long getThreadDestroyNotifierTimeIntervalMs();
}
