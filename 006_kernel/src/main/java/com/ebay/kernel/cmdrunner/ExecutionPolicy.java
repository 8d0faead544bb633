package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

/**
 * Execution relative-timed aspects for an executable work item,
 * e.g. a {@link Command}, run by a {@link CommandRunner}.
 *
 * <p><b>Important!</b>: All times supplied and returned are relative to the
 * system clock: <pre>{@link java.lang.System#currentTimeMillis()}</pre>
 *
 * <p>The time resolution of all times is currently one millisecond.
 * Times must be greater-than a SystemClock reading.
 */
public final class ExecutionPolicy implements Cloneable {

    /**
     * Flags time is <i>not applicable</i>.
     */
    public static final int NOT_APPLICABLE = -1;

    //
    // Defaults.
    //

    /**
     * Singleton default.  Use to be more efficient - saves multiple object
     * instantiations as compared to plain instances.
     */
    private static ExecutionPolicy s_defaultExecutionPolicy;

    //
    // Instance var's.
    //

    /**
     * Millisecond time of when the event must begin by or is 
     * considered a fail.
     */
    private long m_mustStartByTime = NOT_APPLICABLE;

    /**
     * Millisecond time of when the event must not begin before or will 
     * break the contract.
     */
    private long m_mustNotStartBeforeTime = NOT_APPLICABLE;

    /**
     * Millisecond time of when the event must end by or is
     * considered a fail.
     */
    private long m_mustEndByTime = NOT_APPLICABLE;

    /**
     * Constructor
     */
    private ExecutionPolicy() {
    }

    /**
     * Constructor
     *
     * @param mustStartByTimeMillis        The time this event cannot start after.
     * @param mustNotStartBeforeTimeMillis The time this event must not start before.
     * @param mustEndByTimeMillis          The time this event must end by.
     * @exception InvalidPolicyException This policy may not be utilized.
     */
    public ExecutionPolicy( long mustStartByTimeMillis,
                            long mustNotStartBeforeTimeMillis,
                            long mustEndByTimeMillis ) throws InvalidPolicyException {

        // Fields are assigned before check, which reads them. A failing check throws from the
        // constructor, so no instance escapes.
        m_mustStartByTime = mustStartByTimeMillis;
        m_mustNotStartBeforeTime = mustNotStartBeforeTimeMillis;
        m_mustEndByTime = mustEndByTimeMillis;

        // A single clock reading is used for every comparison in check.
        long now = System.currentTimeMillis();
        check( now );
    }

    /**
     * Gets the <i>must start by time</i>.
     *
     * @return the time <b>after</b> which the execution of this work can't start;
     *          <code>{@value #NOT_APPLICABLE}</code>
     *           <i>not-applicable</i>
     *         returned if unbounded
     */
    public long getMustStartByTime() {
        return m_mustStartByTime;
    }

    /**
     * Gets the <i>must not start before time</i>.
     *
     * @return the time <b>before</b> which the execution of this work can't start;
     *          <code>{@value #NOT_APPLICABLE}</code>
     *           <i>not-applicable</i>
     *         returned if unbounded
     */
    public long getMustNotStartBeforeTime() {
        return m_mustNotStartBeforeTime;
    }

    /**
     * Gets the <i>must end by time</i>.  This is the same time as the <i>drop dead</i> time
     * in which work executions should be cancelled if still executing.
     *
     * @return the time <b>after</b> which the execution of this work must end;
     *          <code>{@value #NOT_APPLICABLE}</code>
     *           <i>not-applicable</i>
     *         returned if unbounded
     */
    public long getMustEndByTime() {
        return m_mustEndByTime;
    }

    /**
     * Gets whether the current system clock time is past the <i>must start by time</i>.
     *
     * @return truth if past the <i> must start by time</i>;
     *         always <code>false</code> if the <i> must start by time</i> is
     *               {@value #NOT_APPLICABLE}
     */
    public boolean isPastStartTime() {
        // NOT_APPLICABLE never expires. Otherwise, the exact must-start-by millisecond still
        // counts as on time.
        return m_mustStartByTime == NOT_APPLICABLE ? false :
               System.currentTimeMillis() > m_mustStartByTime;
    }

    /**
     * Determines if the current time is too early based on the value of {@link ExecutionPolicy#m_mustNotStartBeforeTime}
     * 
     * @return truth if it is too early to run based on the value of {@link ExecutionPolicy#m_mustNotStartBeforeTime}
     */
    public boolean isTooEarlyToStart() {
        // Starting at exactly the must-not-start-before millisecond is allowed.
        return m_mustNotStartBeforeTime == NOT_APPLICABLE ? false :
               System.currentTimeMillis() < m_mustNotStartBeforeTime;
    }

    /**
     * Gets whether the current system clock time is past the <i>must end by time</i>.
     *
     * @return truth if past the <i> must end by time</i>;
     *         always <code>false</code> if the <i> must end by time</i> is
     *               {@value #NOT_APPLICABLE}
     */
    public boolean isPastEndTime() {
        return m_mustEndByTime == NOT_APPLICABLE ? false :
               System.currentTimeMillis() > m_mustEndByTime;
    }

    /**
     * Checks the input times for inconsistencies.
     * @param  currentTime the current time in milliseconds to make sure that things are sane.
     * @throws InvalidPolicyException Always thrown if something is wrong.
     */
    void check( long currentTime ) throws InvalidPolicyException {

        // A must-start-by time equal to now passes; only earlier times throw.
        if ( m_mustStartByTime != NOT_APPLICABLE &&
             m_mustStartByTime < currentTime ) {
            throw new InvalidPolicyException( "Must start by time occurs in the past" );
        }

        // End time must not lie in the past.
        if ( m_mustEndByTime != NOT_APPLICABLE &&
             m_mustEndByTime < currentTime ) {
            throw new InvalidPolicyException( "Must end by time occurs before start by time" );
        }

        if ( m_mustStartByTime != NOT_APPLICABLE &&
             m_mustEndByTime != NOT_APPLICABLE ) {
             // Equal times are rejected, so start-by must be strictly before end-by. For example,
             // start 1000 and end 1000 throws. The must-not-start-before time is not checked
             // against either.
             if ( m_mustStartByTime >= m_mustEndByTime ) {
                throw new InvalidPolicyException( "Drop dead occurs before start" );
             }
        }
    }

    /**
     * Gets the default <i>Execution Policy</i>
     *
     * @exception CommandRunnerRuntimeException if can't create a default
     *
     * @return  an instance of the default
     */
    public static ExecutionPolicy getDefaultPolicy() {

        // Created lazily on first call. All three times are NOT_APPLICABLE, which passes every
        // check, so the catch branch is not reached.
        if ( s_defaultExecutionPolicy == null ) {
            try {
                s_defaultExecutionPolicy = new ExecutionPolicy( NOT_APPLICABLE,
                                                                NOT_APPLICABLE,
                                                                NOT_APPLICABLE );
            } catch ( InvalidPolicyException iep ) {
                String msg = "Default ExecutionPolicy creation failed";
                getLogger().log( LogLevel.ERROR, msg, iep );
                throw new CommandRunnerRuntimeException( msg );
            }
        }

        return s_defaultExecutionPolicy;
    }  // ----- End of method getDefaultPolicy()

    @Override
    public String toString() {
        String s = "";
        // One line per time; -1 marks a time that is not applicable.
        s += "must start by time: " + m_mustStartByTime + "\n";
        s += "don't start before time: " + m_mustNotStartBeforeTime + "\n";
        s += "must end by time: " + m_mustEndByTime + "\n";
        return s;
    }

    //
    // Logger stuff
    //

    private static Logger s_logger = null;

    /**
     * Returns the configured instance of logger.
     *
     * @return the Logger instance associated with this class.
     */
    public static Logger getLogger() {

        // Looked up on first use and then reused.
        if ( s_logger == null ) {
            s_logger = Logger.getInstance( ExecutionPolicy.class );
        }

        return s_logger;
    }  // ---- End of method getLogger()

}
