package com.ebay.kernel.cmdrunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines an execution policy for a command.
 *
 * if mustStartByTime < currentTime, InvalidPolicyException will be thrown
 * if mustEndByTime < currentTime, InvalidPolicyException will be thrown
 * if mustStartByTime AND mustEndByTime are specified and 
 *    mustStartByTime >= mustEndByTime, InvalidPolicyException
 * 
 */
public final class ExecutionPolicy implements Cloneable
{
    private static final Logger logger = LoggerFactory.getLogger(ExecutionPolicy.class);

    /** Field used when the date is not applicable. */
    public static final int NOT_APPLICABLE = -1;

    /** Field that stores the default execution policy */
    private static volatile ExecutionPolicy s_defaultExecutionPolicy = null; 

    /** Field must start by time. */
    private long m_mustStartByTime = NOT_APPLICABLE;

    /** Field must not start before time. */
    private long m_mustNotStartBeforeTime = NOT_APPLICABLE;

    /** Field must end by time. */
    private long m_mustEndByTime = NOT_APPLICABLE;

    /**
     * Private default constructor.
     */
    private ExecutionPolicy()
    {
        // default constructor is not allowed
    }

    /**
     * Constructor.
     * 
     * @param mustStartByTime Command must start by time (millis since epoch).
     * @param mustNotStartBeforeTime Command must not start before time (millis since epoch).
     * @param mustEndByTime Timeout time (millis since epoch).
     * @throws InvalidPolicyException if any of the above is invalid
     */
    public ExecutionPolicy(long mustStartByTime, long mustNotStartBeforeTime,
            long mustEndByTime) throws InvalidPolicyException
    {
        // Fields are assigned before check() runs, so check() validates the values just given; a
        // failed check leaves no usable object, because the exception escapes the constructor.
        m_mustStartByTime = mustStartByTime;
        m_mustNotStartBeforeTime = mustNotStartBeforeTime;
        m_mustEndByTime = mustEndByTime;

        // throws InvalidPolicyException if any of the member fields are invalid
        // time to start must be after current time
        // time to start must not be after timeout time
        // timeout time must be after time to start
        check(System.currentTimeMillis());
    }

    /**
     * Get the must start by time.
     * @return Returns the must start by time. It will be -1 (ExecutionPolicy.NOT_APPLICABLE) if not applicable
     */
    public long getMustStartByTime()
    {
        return m_mustStartByTime;
    }

    /**
     * Get the must not start before time.
     * @return Returns the must not start before time. It will be -1 (ExecutionPolicy.NOT_APPLICABLE) if not applicable
     */
    public long getMustNotStartBeforeTime()
    {
        return m_mustNotStartBeforeTime;
    }

    /**
     * Get the must end by time.
     * @return Returns the must end by time. It will be -1 (ExecutionPolicy.NOT_APPLICABLE) if not applicable
     */
    public long getMustEndByTime()
    {
        return m_mustEndByTime;
    }

    /**
     * Whether the current command has past its start by time
     * @return <code>false</code> if there is no start-by time;
     * otherwise return the result of (current time > start-by time)
     */
    public boolean isPastStartTime()
    {
        // A start-by time of exactly -1 is read as "no limit", so NOT_APPLICABLE can never be used
        // as a real instant.
        return (m_mustStartByTime == NOT_APPLICABLE ? false : (System.currentTimeMillis() > m_mustStartByTime));
    }

    /**
     * Whether current time is before must not start before time
     * @return <code>false</code> if there is no must not start before time;
     * otherwise return the result of (current time < must not start before time)
     */
    public boolean isTooEarlyToStart()
    {
        // Unlike the start-by and end-by checks, this condition is not validated by check(); any
        // value, including one in the past, is accepted.
        return (m_mustNotStartBeforeTime == NOT_APPLICABLE ? false :
               (System.currentTimeMillis() < m_mustNotStartBeforeTime));
    }

    /**
     * Whether or not the current command is past its end by time
     * @return <code>false</code> if there is no end-by time;
     * otherwise return the result of (current time > end-by time)
     */
    public boolean isPastEndTime()
    {
        return (m_mustEndByTime == NOT_APPLICABLE ? false : (System.currentTimeMillis() > m_mustEndByTime));
    }

    /**
     * check if the times are OK
     * @throws InvalidPolicyException if any of the following are violated:
     *         - time to start must be after current time
     *         - timeout time must be after time to start
     *         - timeout time must be after current time
     */
    void check(long currentTime) throws InvalidPolicyException
    {
        // time to start must be after current time
        if (m_mustStartByTime != NOT_APPLICABLE && m_mustStartByTime < currentTime)
        {
            // A start-by time equal to currentTime passes this check; only times strictly in the
            // past are rejected.
            throw new InvalidPolicyException("Must start by time occurs in the past");
        }

        // end by time must be after current time
        if (m_mustEndByTime != NOT_APPLICABLE && m_mustEndByTime < currentTime)
        {
            throw new InvalidPolicyException("Must end by time occurs before start by time");
        }

        // Runs only when both bounds are set; equal values are rejected too, so a policy with
        // start-by 1000 and end-by 1000 throws.
        if (m_mustStartByTime != NOT_APPLICABLE && m_mustEndByTime != NOT_APPLICABLE
                && m_mustStartByTime >= m_mustEndByTime)
        {
            throw new InvalidPolicyException("Drop dead occurs before start");
        }
  
    }

    /**
     * Return the default ExecutionPolicy
     * @return the ExecutionPolicy instance
     */
    public static ExecutionPolicy getDefaultPolicy()
    {
        // Lazy and unsynchronized: two threads may each build a policy, and the last write wins.
        // This is harmless because every default policy holds the same three NOT_APPLICABLE
        // values.
        if (s_defaultExecutionPolicy == null)
        {
            try
            {
                // All three values are NOT_APPLICABLE, so every check() branch is skipped and this
                // construction cannot throw in practice.
                s_defaultExecutionPolicy = new ExecutionPolicy(
                    ExecutionPolicy.NOT_APPLICABLE,
                    ExecutionPolicy.NOT_APPLICABLE,
                    ExecutionPolicy.NOT_APPLICABLE);
            }
            catch (InvalidPolicyException iep)
            {
                String msg = "Default ExecutionPolicy creation failed";
                logger.error(msg, iep);
                // The checked exception is turned into an unchecked one, so callers of
                // getDefaultPolicy() do not have to declare InvalidPolicyException.
                throw new CommandRunnerRuntimeException(msg);
            }
        }
        
        return s_defaultExecutionPolicy;
    }

    /**
     * String representation of this class
     * @return the String representation
     */
    @Override
    public String toString()
    {
        String s = "";
        s += "must start by time: " + m_mustStartByTime + "\n";
        s += "don't start before time: " + m_mustNotStartBeforeTime + "\n";
        s += "must end by time: " + m_mustEndByTime + "\n";
        return s;
    }

    //
    // java.lang.Object
    //
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // A shallow copy is enough here, because all state is primitive longs.
        return super.clone();
    }
}
