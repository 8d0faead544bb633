package com.ebay.kernel.cal.java.metrics;

/**
 * Interface for reading stats for messages consumed by CALClient
 *
 */
public interface ICalMessageStatsReader {

    /** @return Number of messages counted by this reader */
    int getMsgs();

    /** @return Number of bytes consumed by the messages counted by this reader */
    int getBytes();
}
