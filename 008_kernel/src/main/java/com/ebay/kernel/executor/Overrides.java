package com.ebay.kernel.executor;

/**
 * Simple immutable value type used for overriding several of the executor
 * properties at the task level.
 */
public final class Overrides {
    private final long m_taskStartSLA;

    private final long m_maxElapsedTime;

    /**
     * Create a new Overrides instance.
     * 
     * @param taskStartSLA
     *                Overrides the task start service level value. Set to a
     *                positive value to override the default value otherwise set
     *                it to zero.
     * @param maxElapsedTime
     *                Overrides the maximum elapsed time value. Set to a
     *                positive value to override the default value otherwise set
     *                it to zero.
     * 
     * @throws IllegalArgumentException
     *                 if taskStartSLA or maxElapsedTime are negative
     */
    public Overrides(long taskStartSLA, long maxElapsedTime) {
        // Zero is allowed and means no override; only negatives are rejected, and both values are
        // checked before either field is set.
        if (taskStartSLA < 0 || maxElapsedTime < 0) {
            throw new IllegalArgumentException("invalid arguments");
        }
        m_taskStartSLA = taskStartSLA;
        m_maxElapsedTime = maxElapsedTime;
    }

    /**
     * Returns the task start SLA value.
     */
    public long getTaskStartSLA() {
        return m_taskStartSLA;
    }

    /**
     * True if this instance overrides the task start SLA value.
     */
    public boolean isTaskStartSLAOverridden() {
        // Positive means overridden, so new Overrides(0, 5000) keeps the configured start SLA and
        // uses a 5000 ms max elapsed time.
        return m_taskStartSLA > 0;
    }

    /**
     * Returns the maximum elapsed time value.
     */
    public long getMaxElapsedTime() {
        return m_maxElapsedTime;
    }

    /**
     * True if this instance overrides the maximum elapsed time value.
     */
    public boolean isMaxElapsedTimeOverridden() {
        // The same positive-only rule applies here, so a zero value never disables the configured
        // runaway alarm.
        return m_maxElapsedTime > 0;
    }
}
