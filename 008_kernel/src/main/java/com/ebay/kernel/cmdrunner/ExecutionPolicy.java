package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

/**
 * A ExecutionPolicy defines when a command should start and when
 * it should end.
 */
public final class ExecutionPolicy implements Cloneable
{
    /**
     * Constant signifying that a timing field can be ignored.
     */
    public static final int NOT_APPLICABLE = -1;

    /**
     * Lazily created without synchronization. A race can create more than one instance, but every
     * one holds the same NOT_APPLICABLE values.
     */
    private static ExecutionPolicy s_defaultExecutionPolicy;

    private long m_mustStartByTime;
    private long m_mustNotStartBeforeTime;
    private long m_mustEndByTime;

    // set to defaults
    private ExecutionPolicy() {
        // A policy built through this constructor skips check(). It is always valid because every
        // field is NOT_APPLICABLE.
        m_mustStartByTime = NOT_APPLICABLE;
        m_mustNotStartBeforeTime = NOT_APPLICABLE;
        m_mustEndByTime = NOT_APPLICABLE;
    }

    /**
     * Create a new execution policy with a specified set of timeframes for.
     * the execution of a command.
     * @param mustStartByTime the latest time (measured in milliseconds) that
     * the command must start executing. If the command starts executing after
     * this time, the command will not be executed at all. If this time is
     * exactly <code>NOT_APPLICABLE</code>, the start time it ignored
     * and the command executes. If this is specified in the past, the constructor
     * will throw an exception.
     * @param mustNotStartBeforeTime the earliest time (measured in milliseconds)
     * that the command must start executing. If the command starts executing
     * before this time, the command is queued waiting for this time.
     * If this time is exactly the constant <code>NOT_APPLICABLE</code>, the
     * start time it ingnored and the command executes as soon as it is
     * de-queued.
     * @param mustEndByTime the latest time (measured in milliseconds)
     * that the command must end executing. If this time is exactly the
     * constant <code>NOT_APPLICABLE</code>, the time is ignored.
     * If the command exceeds this time, it is reported as a possible runaway.
     * This time is tracked whilst the command is executing. If it is
     * specified in the past or as a valid time not after mustStartByTime
     * the constructor will throw an exception.
     */
    public ExecutionPolicy(long mustStartByTime, long mustNotStartBeforeTime,
                           long mustEndByTime)
        throws InvalidPolicyException
    {
        m_mustStartByTime = mustStartByTime;
        m_mustNotStartBeforeTime = mustNotStartBeforeTime;
        m_mustEndByTime = mustEndByTime;

        // check internal state and test that the specified parameters
        // are logically correct
        check(System.currentTimeMillis());
    }

    /**
     * Get the time that the command must start by.
     * @return The time that the command must start by, measured in milliseconds.
     * This is the greatest value that the command will be executed in the runner. If the command
     * starts execution after this date, the command is not executed. If this time is exactly
     * <code>NOT_APPLICABLE</code>, the time is ignored.
     */
    public long getMustStartByTime() {
        return m_mustStartByTime;
    }

    /**
     * Get the time before which the command must not start.
     * @return The time before which the command must not start, measured in milliseconds.
     * If this time is exactly <code>NOT_APPLICABLE</code>, the time is ignored.
     * If the command starts execution before this date, its execution is not started until
     * the date has passed. The command is not, deleted from the queue, merely delayed until
     * the due date arrives.
     */
    public long getMustNotStartBeforeTime() {
        return m_mustNotStartBeforeTime;
    }

    /**
     * Get the time by which the command must end executing.
     * @return The latest time, measured in milliseconds, that the command must end execution.
     * This time is tracked whilst the command is executing, and if exceeded, the command is
     * reported as a possible runaway.
     */
    public long getMustEndByTime() {
        return m_mustEndByTime;
    }

    /**
     * Check if the command is past its execution start time.
     * @return If the command is past its start execution time, this returns true.
     * Otherwise this returns false.
     */
    public boolean isPastStartTime() {
		// At exactly the must-start-by time the command is not yet past it; only strictly later
		// times count.
		return m_mustStartByTime == NOT_APPLICABLE ? false :
            (System.currentTimeMillis() > m_mustStartByTime);
    }

    /**
     * Check if the command is being processed too early.
     * @return If the command is being processed too early, this returns true.
     * Otherwise this returns false.
     */
    public boolean isTooEarlyToStart() {
        // The comparison is strict, so at exactly the not-before time the command may start.
        return m_mustNotStartBeforeTime == NOT_APPLICABLE ? false:
            (System.currentTimeMillis() < m_mustNotStartBeforeTime);  
    }

    /**
     * Check if the command is past its maximum execution time.
     * @return If the command is past its maximum execution time, this returns true.
     * Otherwise this returns false.
     */
    public boolean isPastEndTime() {
		return m_mustEndByTime == NOT_APPLICABLE ? false :
            (System.currentTimeMillis() > m_mustEndByTime);
    }

    /**
     * Check whether the policy is correctly stated.
     * @param currentTime The current system time and date, in milliseconds.
     * @throw InvalidPolicyException If the policy is specified incorrectly,
     * an exception is thrown.
     */
    void check(long currentTime) throws InvalidPolicyException
    {
        // A field equal to NOT_APPLICABLE (-1) is exempt from every check below. Any other value
        // is compared against the current time.
        if ((m_mustStartByTime != NOT_APPLICABLE) &&
            (m_mustStartByTime < currentTime)) {
            throw new InvalidPolicyException("Must start by time occurs in the past");
		}
        // Only requires the end time not to be in the past. Its order relative to the start time
        // is checked below.
        if ((m_mustEndByTime != NOT_APPLICABLE) &&
			(m_mustEndByTime < currentTime)) {
            throw new InvalidPolicyException("Must end by time occurs before start by time");
		}
        // The end time must be strictly after the must-start-by time; equal values are rejected.
        if ((m_mustStartByTime != NOT_APPLICABLE) &&
            (m_mustEndByTime != NOT_APPLICABLE) &&
            (m_mustStartByTime >= m_mustEndByTime)) {
            throw new InvalidPolicyException("Drop dead occurs before start");
		}
    }

    /**
     * Get the default execution policy.
     * @return The default policy is a policy where the <code>dropDeadTime</code>
     * and <code>startTime<c/ode> are both <code>NOT_APPLICABLE</code>. This means
     * the start time is ignored.
     */
    public static ExecutionPolicy getDefaultPolicy() {
        if (s_defaultExecutionPolicy == null) {
            try {
                s_defaultExecutionPolicy = new ExecutionPolicy(NOT_APPLICABLE, NOT_APPLICABLE,
                                                               NOT_APPLICABLE);
			}
            catch (InvalidPolicyException iep) {
                String msg = "Default ExecutionPolicy creation failed";
                getLogger().log(LogLevel.ERROR, msg, iep);
                // Should not happen, since an all-NOT_APPLICABLE policy always passes check(). It
                // is still wrapped so callers need no checked exception.
                throw new CommandRunnerRuntimeException(msg);
            }
		}
        return s_defaultExecutionPolicy;
    }

    /**
     * Return a string representation of this policy. Used for debugging only.
     * @return The string representation of the object.
     */
    public String toString() {
        String s = "";
        s += ("must start by time: " + m_mustStartByTime + "\n");
        s += ("don't start before time: " +  m_mustNotStartBeforeTime + "\n");
        s += ("must end by time: " + m_mustEndByTime + "\n");
        return s;
	}

	private static Logger s_logger = null;

	public static Logger getLogger() {
        if (s_logger == null) {
            s_logger = Logger.getInstance(ExecutionPolicy.class);
        }
        return s_logger;
    }
}
