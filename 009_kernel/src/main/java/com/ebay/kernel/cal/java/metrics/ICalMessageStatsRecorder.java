package com.ebay.kernel.cal.java.metrics;

/**
 * Interface for calclient to record bytes and messages consumed
 *
 */
public interface ICalMessageStatsRecorder {

    /**
     * Records the byte size of one message for the given stat type
     */
    void recordMessage(int numBytesOfMessage, CalMetricsStatType type);
}
