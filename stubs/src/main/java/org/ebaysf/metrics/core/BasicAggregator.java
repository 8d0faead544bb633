/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics.core;

/**
 * Aggregates the values added during one publication interval. {@link #getValue()} returns the
 * aggregate of the interval and starts the next one. Thread safe.
 */
public class BasicAggregator {

    /**
     * How the values of an interval are combined.
     */
    public static enum Function {
        /** Mean of the values added. */
        AVERAGE,
        /**
         * The values are running totals: the last value minus the last value of the previous
         * interval (0 before the first interval).
         */
        DELTA,
        /** The last value added. */
        LAST,
        /** The largest value added. */
        MAX,
        /** The smallest value added. */
        MIN,
        /** Sum of the values added per second of the interval. */
        RATE
    }

    private final Function m_function;

    private int m_count;
    private double m_sum;
    private double m_min;
    private double m_max;
    private double m_last;

    /** DELTA: the last value seen at the end of the previous interval. */
    private double m_deltaBase;
    /** DELTA: true once any value was added. */
    private boolean m_deltaSeen;

    private long m_intervalStart = System.currentTimeMillis();

    public BasicAggregator(Function function) {
        if (function == null) {
            throw new IllegalArgumentException("function is null");
        }
        m_function = function;
    }

    public synchronized void addValue(double value) {
        if (m_count == 0) {
            m_min = value;
            m_max = value;
        } else {
            m_min = Math.min(m_min, value);
            m_max = Math.max(m_max, value);
        }
        m_count++;
        m_sum += value;
        m_last = value;
        m_deltaSeen = true;
    }

    /**
     * @return the aggregate of the values added since the previous call, or null when no value
     * was added in that interval (DELTA: when no value was ever added; an interval without new
     * values gives 0)
     */
    public synchronized Double getValue() {
        long now = System.currentTimeMillis();
        Double result;
        switch (m_function) {
            case DELTA:
                if (!m_deltaSeen) {
                    result = null;
                } else {
                    result = Double.valueOf(m_last - m_deltaBase);
                    m_deltaBase = m_last;
                }
                break;
            case AVERAGE:
                result = m_count == 0 ? null : Double.valueOf(m_sum / m_count);
                break;
            case LAST:
                result = m_count == 0 ? null : Double.valueOf(m_last);
                break;
            case MAX:
                result = m_count == 0 ? null : Double.valueOf(m_max);
                break;
            case MIN:
                result = m_count == 0 ? null : Double.valueOf(m_min);
                break;
            case RATE:
                if (m_count == 0) {
                    result = null;
                } else {
                    // an interval shorter than a millisecond counts as one millisecond
                    long elapsed = Math.max(1L, now - m_intervalStart);
                    result = Double.valueOf(m_sum * 1000.0 / elapsed);
                }
                break;
            default:
                throw new IllegalStateException("Unknown function " + m_function);
        }
        m_count = 0;
        m_sum = 0;
        m_intervalStart = now;
        return result;
    }
}
