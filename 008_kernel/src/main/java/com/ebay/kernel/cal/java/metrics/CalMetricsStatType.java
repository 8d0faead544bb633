package com.ebay.kernel.cal.java.metrics;

/**
 * What a message counted by the CAL client metrics was: written normally, or dropped while the
 * connection was down.
 */
public enum CalMetricsStatType {
    DEFAULT,
    /**
     * The two dropped kinds are counted apart from DEFAULT and from each other.
     */
    NON_CRITICAL_DROPPED,
    CRITICAL_DROPPED
}
