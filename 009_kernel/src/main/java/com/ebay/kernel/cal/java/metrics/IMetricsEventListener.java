package com.ebay.kernel.cal.java.metrics;

/**
 * An adaptor to forward metric calls to other monitoring systems.
 *
 */
public interface IMetricsEventListener {

    /**
     * This call is made when a dead thread is detected within a JVM.
     * Helpful to clean up registry and resources allocated
     * to track individual thread's metric collected data.
     *
     * @param threadDeathId Thread death ID of the thread that generated CAL messages
     */
    void threadDeath(long threadDeathId);

    /**
     * This call is made after a recurring time interval passes (configurable as time "ticks").
     * Calls are made from an asynchronous thread.
     *
     * @param statName the stat being collected
     * @param statValue the value of the statistic being collected
     * @return true if the stat was delivered
     */
    boolean statUpdate(final String statName, final long statValue);

}
