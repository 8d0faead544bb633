package com.ebay.kernel.executor;

/**
 * Command-specific overrides given to the TaskExecutor.
 * Overrides fields default to zero which indicates no override and should be used by default.
 *
 */
public final class Overrides {

    private final long m_taskStartSLA;
    private final long m_maxElapsedTime;

    /**
     * Creates overrides.
     *
     * @param taskStartSLA    task start SLA, zero to use default in repository.
     * @param maxElapsedTime  max elapsed time, zero to use default in repository.
     * @exception IllegalArgumentException if either taskStartSLA or maxElapsedTime has
     * a negative value.
     */
    public Overrides(long taskStartSLA, long maxElapsedTime) {
        // Negative values are rejected, but zero is allowed and means the repository default is
        // used.
        if (taskStartSLA < 0 || maxElapsedTime < 0) {
            throw new IllegalArgumentException("invalid arguments");
        }
        m_taskStartSLA = taskStartSLA;
        m_maxElapsedTime = maxElapsedTime;
    }

    /**
     * Current task start SLA.
     */
    public long getTaskStartSLA() {
        return m_taskStartSLA;
    }

    /**
     * Call to determine if task start SLA has been overridden.
     *
     * @return true if overridden, otherwise false.
     */
    public boolean isTaskStartSLAOverridden() {
        // The test is strictly greater than zero, so the zero default counts as not overridden.
        // The constructor already rules out negative values.
        return m_taskStartSLA > 0;
    }

    /**
     * Current max elapsed time.
     */
    public long getMaxElapsedTime() {
        return m_maxElapsedTime;
    }

    /**
     * Call to determine if max elapsed time has been overridden.
     *
     * @return true if overridden, otherwise false.
     */
    public boolean isMaxElapsedTimeOverridden() {
        return m_maxElapsedTime > 0;
    }
}
