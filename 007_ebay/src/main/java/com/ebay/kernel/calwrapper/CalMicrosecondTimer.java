package com.ebay.kernel.calwrapper;

import java.util.Locale;

/**
 * Measures the duration of a CAL transaction with microsecond precision, from its creation until
 * {@link #duration()} (or {@link #overrideDuration(float)}) is called.
 */
class CalMicrosecondTimer {

    private static final double NANOS_PER_MS = 1000000.0;

    /**
     * nanoTime is monotonic, so changes to the wall clock do not affect the measured duration.
     * Timing starts when the object is constructed.
     */
    private final long m_startNanos = System.nanoTime();

    private boolean m_stopped;

    /** The duration in ms, set when stopped. */
    private float m_duration;

    /**
     * Stop the timer, recording the time elapsed since its creation.
     */
    void duration() {
        // Only the first stop counts; later calls keep the first duration. overrideDuration, by
        // contrast, replaces the duration even after a stop.
        if (!m_stopped) {
            // For example, 12,050,000 ns divided by 1,000,000 gives 12.05 ms.
            m_duration = (float) ((System.nanoTime() - m_startNanos) / NANOS_PER_MS);
            m_stopped = true;
        }
    }

    /**
     * Stop the timer with the given duration in place of the measured one.
     */
    void overrideDuration(float durationInMilliseconds) {
        m_duration = durationInMilliseconds;
        m_stopped = true;
    }

    /**
     * @return the duration in ms once stopped, 0 before
     */
    float getActualDuration() {
        return m_stopped ? m_duration : 0;
    }

    /**
     * @return the time elapsed so far in ms, or the duration once stopped
     */
    float getCurrentDuration() {
        if (m_stopped) {
            return m_duration;
        }
        return (float) ((System.nanoTime() - m_startNanos) / NANOS_PER_MS);
    }

    /**
     * @return the duration as CAL writes it: milliseconds with two decimals, e.g. "12.05"
     */
    String asString() {
        // Locale.US forces '.' as the decimal separator, whatever the default locale is.
        return String.format(Locale.US, "%.2f", getCurrentDuration());
    }
}
