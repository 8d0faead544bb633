/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics.core;

/**
 * The publication periods a metric bean can have, in milliseconds.
 */
public enum Frequency {
    ONE_MINUTE(60000L),
    FIVE_MINUTES(300000L),
    TEN_MINUTES(600000L),
    /** The default low heartbeat period of PerfMonConfigBean (1800 x 1000 ms). */
    THIRTY_MINUTES(1800000L);

    private final long m_value;

    private Frequency(long value) {
        m_value = value;
    }

    /**
     * @return the period in milliseconds
     */
    public long getValue() {
        return m_value;
    }

    /**
     * @param millis a period in milliseconds
     * @return the frequency with exactly that period, or null when there is none
     */
    public static Frequency valueOf(int millis) {
        for (Frequency f : values()) {
            if (f.m_value == millis) {
                return f;
            }
        }
        return null;
    }
}
