package com.ebay.kernel.cal.java.metrics;

/**
 * CAL Client Metrics Service
 *
 */
public interface IMetricsService {

    /**
     * Gets the ICalMessageStatsRecorder for a thread
     * @param threadId
     * @return The ICalMessageStatsRecorder for a given threadId
     */
    ICalMessageStatsRecorder getStatsRecorder(long threadId);

    /**
     * calls the shutDown methods in CalClientMetricsThread and CalDataNodeList classes
     */
    void shutdown();

}
