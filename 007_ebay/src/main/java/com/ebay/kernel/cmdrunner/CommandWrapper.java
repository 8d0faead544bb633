package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.memtrace.MemTrace;
import com.ebay.kernel.util.threadpool.TimeDelayedTask;
import com.ebay.kernel.util.threadpool.TimeTrackingTask;

/**
 * Internal wrapper class to manage runtime information about
 * a {@link Command} that is currently running or waiting to run.
 */
final class CommandWrapper implements Runnable, TimeDelayedTask, TimeTrackingTask {
    /**
     * The runner receives start and end callbacks from run(), and supplies the runaway threshold
     * and reporting interval.
     */
    private final CommandRunner m_runner;
    private final Command m_command;
    private final String m_id;
    private final ExecutionPolicy m_executionPolicy;
    private final CrCalTransaction m_parentTrans;
    /**
     * This is 0 whenever m_parentTrans is null, and it is only used when a parent transaction is
     * present.
     */
    private final long m_childId;

    // These may be referenced by multiple threads, so access must be synchronized
    private long m_queueStartTime;
    private long m_commandStartTime;
    private long m_lastRunawayReport;

    private Thread m_curThread; // Thread in which command is currently running, if any

    /** Parent handle for thread allocation tracking when spawning side threads */
    private Object m_memtraceParentHandle; 

    /**
     * Creates a new instance. The parent transaction is only used if it is non-null and enabled.
     * 
     * @param runner
     * @param command
     * @param id A caller-defined ID for this command.
     * @param executionPolicy
     * @param parentTrans
     */
    CommandWrapper(
        CommandRunner runner,
        Command command,
        String id,
        ExecutionPolicy executionPolicy,
        CrCalTransaction parentTrans)
    {
        // A parent transaction that is null or disabled is dropped here, so executeCommand later
        // takes the untracked path.
        m_id = id;
        m_runner = runner;
        m_command = command;
        m_executionPolicy = executionPolicy;
        if( parentTrans != null && parentTrans.isEnabled() ) {
            m_parentTrans = parentTrans;
            m_childId = CrCalTransaction.generateNextId();
            if( m_parentTrans.shouldLogParentReferenceOnAdd() ) {
                // Log parent->child relationship at queue time
                final long childThreadId = -1; // No thread id known yet
                // The value -1 keeps the event's default start time instead of overriding it.
                final long calQueueTime = -1; // Default to current time
                m_parentTrans.logParentToChildReference(m_childId, childThreadId, calQueueTime);
            }
        }
        else {
            m_parentTrans = null;
            m_childId = 0;
        }
        // Allow transaction tracing calls in child threads
        m_memtraceParentHandle = MemTrace.getInstance().getThreadAllocTracingHandle();
    }

    /**
     * Gets the ID of the command, which was defined by the caller.
     *  
     * @return The ID of the command.
     */
    String getId() {
        return m_id;
    }

    /**
     * Gets a command ID suitable for active monitoring reports with makes each command unique even
     * if duplicate user-defined command IDs are used.
     *
     * @return
     */
    String getReportId() {
        // Appending the queue start time keeps report IDs distinct when callers reuse an ID. For
        // example, "load" queued at 1700 gives "load:1700". The field is read without the lock,
        // and it is 0 until startWaitingInQueue is called.
        return new StringBuilder(32).append(m_id).append(':').append(m_queueStartTime).toString();
    }

    /**
     * Runs the command.
     */
    public void run() {
        // Skip commands that were cancelled before they started
        ResponseCommand responseCommand = null;
        // A cancelled or completed status exists only for ResponseCommand. Other commands always
        // run once they pass the start-time check.
        if (m_command instanceof ResponseCommand) {
            responseCommand = (ResponseCommand)m_command;
        }
        if (responseCommand != null && responseCommand.isCancelled()) {
            // The command is still marked done so that anything waiting on it is released, even
            // though onCommandStart and onCommandEnd are never called.
            responseCommand.setIsDone();
            if( CommandRunner.getLogger().isDebugEnabled() ) {
                CommandRunner.getLogger().debug("Command " + m_id + 
                    " was cancelled an is terminating before start at " + System.currentTimeMillis());
            }
            return;
        }

        // Bail if we are past must start by time
        if (m_executionPolicy.isPastStartTime()) {
            // An expired command returns without onCommandStart or onCommandEnd. It is logged and
            // marked done so that anything waiting on it is released.
            CommandRunner.getLogger().log(LogLevel.ERROR, new StringBuilder()
                    .append("Command ").append(m_id).append(" expired while before processing ")
                    .append("has started. Must start by time was: ")
                    .append(m_executionPolicy.getMustStartByTime())
                    .append(" current time: ")
                    .append(System.currentTimeMillis()).toString());
            if (responseCommand != null) {
                responseCommand.setIsDone();
            }
            return;
        }

        if( CommandRunner.getLogger().isDebugEnabled() ) {
            CommandRunner.getLogger().debug("Command " + m_id + 
                    " is starting in thread " + Thread.currentThread().getName() + " at " + System.currentTimeMillis());
        }

        // Execute the command
        try {
            // Mark that the command is starting and notify execution monitors
            synchronized (this) {
                // The thread and start time are set together under the lock, so getThreadName and
                // getElapsedCommandTime see a consistent pair.
                m_curThread = Thread.currentThread();
                m_commandStartTime = System.currentTimeMillis();
            }
            // This is called before execution, so every onCommandStart is matched by the
            // onCommandEnd in the finally block below, even when the command throws.
            m_runner.onCommandStart(this);
            // Allow thread allocation tracking in second level threads (if tracing active on parent thread)
            if (m_memtraceParentHandle != null) {
                try {
                    // Allocation tracing is stopped in the finally block, so a failing command
                    // cannot leave tracing active on a pooled thread.
                    MemTrace.getInstance().startSubThreadAllocTracing(m_memtraceParentHandle);
                    executeCommand(responseCommand);
                }
                finally {
                    MemTrace.getInstance().stopSubThreadAllocTracing();
                }
            }
            else {
                executeCommand(responseCommand);
            }
            if( CommandRunner.getLogger().isDebugEnabled() ) {
                CommandRunner.getLogger().debug("Command " + m_id + 
                        " has completed in thread " + Thread.currentThread().getName() + 
                        " at " + System.currentTimeMillis());
            }
        }
        catch(Throwable th) {
            // Errors are logged as FATAL and other throwables as ERROR. Neither is rethrown, so
            // the pool thread survives.
            final LogLevel errorLevel =
                    ((th instanceof Error) ? LogLevel.FATAL : LogLevel.ERROR);
            CommandRunner.getLogger().log(errorLevel,
                    "Command " + getReportId() + " has failed due to exception in thread " +
                    Thread.currentThread().getName() + ". Message: " + th.toString(), th);
        }
        finally {
            // Mark that command is complete
            synchronized (this) {
                // m_commandStartTime is not reset here, so getElapsedCommandTime keeps growing
                // after the command has finished.
                m_curThread = null;
            }
            m_runner.onCommandEnd(this);
            if (responseCommand != null) {
                // setIsDone runs after onCommandEnd, so the runner's bookkeeping is complete
                // before any waiter is released.
                responseCommand.setIsDone();
            }
        }
    }

    /**
     * Executes the command, creating appropriate transaction tracking information if
     * transaction monitoring is enabled (see {@link CrCalTransaction}).
     */
    private void executeCommand(ResponseCommand responseCommand) {
        if (m_parentTrans != null) {
            // Transaction monitoring enabled
            final CalTransaction calTransaction = m_parentTrans.startChildTransaction(m_childId);
            try {
                if (responseCommand != null) {
                    final long childThreadId = CalServiceFactory.getCalService().getCalThreadId();
                    final long calStartTime = calTransaction.getTime();
                    responseCommand.onCommandStart(m_parentTrans, m_childId, childThreadId, calStartTime);
                }
                try {
                    m_command.execute();
                    // A status of "0" means success. Exceptions record their own status and are
                    // rethrown so that run() logs them.
                    calTransaction.setStatus("0");
                }
                catch (RuntimeException rexc) {
                    calTransaction.setStatus(rexc);
                    throw rexc;
                }
                catch (Error err) {
                    calTransaction.setStatus(err);
                    throw err;
                }
            }
            finally {
                calTransaction.completed();
            }
        }
        else {
            // No transaction monitoring
            if (responseCommand != null) {
                // Zeros are passed instead of real values when no parent transaction is being
                // tracked.
                responseCommand.onCommandStart(null, 0, 0, 0);
            }
            m_command.execute();
        }
    }

    /**
     * Gets the name of the thread currently processing the command.
     * 
     * @return The name of the thread currently processing the command, or
     *         null if the thread is not currently being processed.
     */
    synchronized String getThreadName() {
        return (m_curThread != null ? m_curThread.getName() : null);
    }

    /**
     * Elapsed time in milliseconds since command began execution, or zero if command not in progress.
     * 
     * @return Elapsed time in milliseconds since command began execution, or
     *         zero if command not in progress.
     */
    synchronized long getElapsedCommandTime() {
        // A start time of 0 means the command never started. In that case 0 is returned instead of
        // the current epoch time.
        if(m_commandStartTime != 0) {
            return System.currentTimeMillis() - m_commandStartTime;
        }
        return 0;
    }

    /**
     * Time at which last runaway report for this thread, or zero if no
     * report has been written yet.
     * 
     * @return Time at which last runaway report for this thread, or zero if no
     *         report has been written yet.
     */
    synchronized long getLastRunawayReport() {
        return m_lastRunawayReport;
    }
    

    /**
     * Sets the time at which the last runaway report for this thread was written.
     *
     * @param time Time of the last runaway report
     */
    synchronized void setLastRunawayReport(final long time) {
        m_lastRunawayReport = time;
    }

    /**
     * Checks if this command is considered to be candidate for logging
     * as a runaway thread and write an active monitoring WARN record if it is.
     *  
     * @param curTime Current time
     */
    void checkRunaway(final long curTime) {
        // Check if this thread is a runaway thread
        final int maxRunawayElapsedTime = m_runner.getRunawayMaxElapsedTime();
        // For a command that has not started, this is 0, so only isPastEndTime can flag it.
        final long elapsedCmdTime = getElapsedCommandTime();
        final boolean isPastEndTime = m_executionPolicy.isPastEndTime();
        if (isPastEndTime || (elapsedCmdTime > maxRunawayElapsedTime)) {
            // Log runaway thread records at specified reporting intervals
            final long lastRunawayReport = getLastRunawayReport();
            final int runawayReportingInterval =  m_runner.getRunawayReportingInterval(); 
            // The first report is made at once. After that, reports are throttled. For example,
            // with an interval of 60000, a report at 1000 means the next one can be made only when
            // curTime is greater than 61000.
            if (lastRunawayReport == 0 || (curTime - lastRunawayReport) > runawayReportingInterval) {
                CommandRunner.getLogger().log(LogLevel.WARN, new StringBuilder()
                        .append("CommandRunner(ID=").append(m_runner.getName()).append(") ")
                        .append("A possible runaway thread has been detected. ")
                        .append("It has a isPastEndTime status of ").append(isPastEndTime)
                        .append(" and a commandElapsedTime of ").append(elapsedCmdTime)
                        .append(", with the max runaway elapsed time threshold set to ")
                        .append(maxRunawayElapsedTime).append(". Thread ")
                        .append(getThreadName()).toString());
                // The check above and this update are two separate locked calls, so checkRunaway
                // is not atomic if it is run concurrently.
                setLastRunawayReport(curTime);
            }
        }
    }

    /** {@inheritDoc} */
    public long getExpectedStartTime() {
        long delayedStartTime = m_executionPolicy.getMustNotStartBeforeTime();
        // The value -1 means there is no delay, and it is reported as 0 (start immediately).
        if(delayedStartTime != -1) {
            return delayedStartTime;
        }
        return 0;
    }

    /** {@inheritDoc} */
    public void startWaitingInQueue(final long queueTime) {
        // This is written without synchronization, even though the field comment requires it.
        m_queueStartTime = queueTime;
    }

    /** {@inheritDoc} */
    public long getQueueStartTime() {
        return m_queueStartTime;
    }

    /** {@inheritDoc} */
    public void endWaitingInQueue() {
        // Currently we do nothing here
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("id=");
        sb.append(m_id);
        sb.append(", queue_start_time=");
        sb.append(m_queueStartTime);
        sb.append(", start_time=");
        sb.append(m_commandStartTime);
        sb.append(", thread_name=");
        sb.append(getThreadName());
        sb.append(", exec_policy=");
        sb.append(m_executionPolicy.toString());
        return sb.toString();
    }
}
