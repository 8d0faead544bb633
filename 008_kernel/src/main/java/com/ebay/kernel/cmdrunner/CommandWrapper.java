package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.memtrace.MemTrace;
import com.ebay.kernel.util.threadpool.TimeDelayedTask;
import com.ebay.kernel.util.threadpool.TimeTrackingTask;

/**
 * A wrapper for a command to be executed. In essence, the wrapper
 * admits a command to being executed in the queue, but thereafter
 * keeps track of the relevant statistics.
 */
final class CommandWrapper implements Runnable, TimeDelayedTask, TimeTrackingTask
{
    // a link back to the runner that is running this
    private final CommandRunner m_runner;

    // the command to execute
    private final Command m_command;

    // the ID for this command
    private final String m_id;

    // the execution policy for this command
    private final ExecutionPolicy m_executionPolicy;

    /**
     * Set only when a parent CAL transaction was given and enabled; otherwise null, and
     * executeCommand then runs the command with no child transaction.
     */
    private final CrCalTransaction m_parentTrans;
    /**
     * Zero when there is no parent transaction; otherwise an ID from
     * CrCalTransaction.generateNextId() that links the child transaction back to the parent.
     */
    private final long m_childId;

    // internal state
    private long m_queueStartTime;
    private long m_commandStartTime;
    /**
     * Zero means no runaway warning has been logged yet, so the first detection always logs.
     */
    private long m_lastRunawayReport;

    // current thread for this command
    private Thread m_curThread;

    // Memtrace parent handle for the parent thread
    private Object m_memtraceParentHandle;

    /**
     * Create a new CommandWrapper from a given command, ID and execution policy.
     * @param command The command to put into the wrapper. Cannot be null.
     * @param id The command's associated ID. Cannot be null.
     * @param executionPolicy The command's execution policy. Cannot be null.
     */
    CommandWrapper(CommandRunner runner, Command command, String id,
            ExecutionPolicy executionPolicy, CrCalTransaction parentTrans)
    {
        m_id = id;
        m_runner = runner;
        m_command = command;
        m_executionPolicy = executionPolicy;
        if (parentTrans != null && parentTrans.isEnabled()) {
            m_parentTrans = parentTrans;
            m_childId = CrCalTransaction.generateNextId();
            if (m_parentTrans.shouldLogParentReferenceOnAdd()) {
                // The reference is logged when the command is enqueued, not when it starts, so the
                // parent records the child even if it never runs.
                m_parentTrans.logParentToChildReference(m_childId, -1, -1);
            }
        } else {
            m_parentTrans = null;
            m_childId = 0;
        }

        // Captured on the enqueuing thread so that allocations made on the worker thread can be
        // tracked under that thread's handle.
        m_memtraceParentHandle = MemTrace.getInstance().getThreadAllocTracingHandle();
    }

    /**
     * Get the id of the command.
     * @return The id of the command, as reported to the CommandRunner when it was added.
     */
    String getId() {
        return m_id;
    }

    /**
     * Get a unique id of the command (for reporting).  Returns the command id, plus the
     * start time when the command was enqueued.  This way if the id is reused
     * there will be not any confusion about which queue entry is which.
     */
    String getReportId() {
        // With a queue start time of 1000, ID "a" reports as "a:1000". A reused ID still gives a
        // distinct report ID as long as the enqueue times differ.
        return m_id+":"+m_queueStartTime;
    }

    /**
     * Run this wrapper. In essence, immediately defers to the execute() method
     * of the wrapped command.
     */
    public void run() {
        ResponseCommand responseCommand = null;
        if (m_command instanceof ResponseCommand) {
            responseCommand = (ResponseCommand)m_command;
        }

        // If the command was cancelled (may have been cancelled in a previous incarnation
        // if we're being retried) then we need to finish executing it in any case
        // (so the thread that owns it can exit) but we don't actually need to invoke
        // the implementation code (command.execute())
        if (responseCommand != null && responseCommand.isCancelled()) {
            // A cancelled command must still be marked done, or a tracker waiting on it would
            // never reach zero.
            responseCommand.setIsDone();
            if (CommandRunner.getLogger().isDebugEnabled())
                CommandRunner.getLogger().debug("Command " + m_id + " was cancelled an is terminating before start at " + System.currentTimeMillis());
            return;
        }

        // bail if we're too late to start
        if (m_executionPolicy.isPastStartTime()) {
            CommandRunner.getLogger()
                .log(LogLevel.ERROR, "Command " + m_id + " expired while before processing "
                     + "has started. Must start by time was: "
                     + m_executionPolicy.getMustStartByTime()
                     + " current time: " + System.currentTimeMillis());
            if (responseCommand != null)
                responseCommand.setIsDone();
            return;
        }

        if (CommandRunner.getLogger().isDebugEnabled()) {
            CommandRunner.getLogger().debug("Command " + m_id + " is starting in thread "
                                            + Thread.currentThread().getName() + " at " + System.currentTimeMillis());
        }

        try {
            // start the command
            synchronized (this) {
                // Both fields are set under the wrapper's lock because the runaway checker reads
                // them from another thread through the synchronized getters.
                m_curThread = Thread.currentThread();
                m_commandStartTime = System.currentTimeMillis();
            }
            m_runner.onCommandStart(this);

            if( m_memtraceParentHandle != null ) {
                try {
                    MemTrace.getInstance().startSubThreadAllocTracing(m_memtraceParentHandle);
                    // Tracing has to stop in the finally block so the pooled worker thread does
                    // not carry this handle into its next command.
                    executeCommand(responseCommand);
                } finally {
                    MemTrace.getInstance().stopSubThreadAllocTracing();
                }
            } else {
                executeCommand(responseCommand);
            }

            if (CommandRunner.getLogger().isDebugEnabled()) {
                CommandRunner.getLogger().debug("Command " + m_id + " has completed in thread "
                                                + Thread.currentThread().getName() + " at " + System.currentTimeMillis());
            }
        } catch (Throwable t) {
            // An Error is logged at FATAL and anything else at ERROR. Either way the throwable is
            // swallowed and the finally block still runs.
            LogLevel logLevel = t instanceof Error ? LogLevel.FATAL : LogLevel.ERROR;
            CommandRunner.getLogger()
                .log(logLevel,
                     "Command " + this.getReportId() + " has failed due to exception in thread "
                     + Thread.currentThread().getName() + ". Message: " + t.toString(), t);
            return;
        } finally {
            synchronized(this) {
                // Cleared before onCommandEnd so that reports made after the command ends show no
                // thread name.
                m_curThread = null;
            }
            m_runner.onCommandEnd(this);
            // Marked done last, after the runner has been told the command ended, so a waiter
            // wakes only once all bookkeeping is complete.
            if( responseCommand != null )
                responseCommand.setIsDone();
        }
    }

    private void executeCommand(ResponseCommand responseCommand) {

        if (m_parentTrans != null) {
            CalTransaction childTrans = m_parentTrans.startChildTransaction(m_childId);
            try {
                if (responseCommand != null) {
                    // This is the CAL thread ID of the executing thread, which is different from
                    // m_childId, the ID used to link to the parent.
                    long childId = CalServiceFactory.getCalService().getCalThreadId();
                    long childStartTime = childTrans.getTime();
                    responseCommand.onCommandStart(m_parentTrans, m_childId, childId, childStartTime);
                }
                try {
                    m_command.execute();
                    // "0" is the success status. Failures record the throwable and rethrow it, so
                    // run() still logs it.
                    childTrans.setStatus("0");
                }
                catch (RuntimeException rte) {
                    childTrans.setStatus(rte);
                    throw rte;
                }
                catch (Error err) {
                    childTrans.setStatus(err);
                    throw err;
                }
            }
            finally {
                // The child transaction is completed even when the command throws, so it is never
                // left open.
                childTrans.completed();
            }
        }
        else {
            if (responseCommand != null) {
                // Without a parent transaction the callback still fires, with null and zero IDs.
                responseCommand.onCommandStart(null, 0, 0, 0);
            }
            m_command.execute();
        }
    }

    /**
     * Return a very descriptive string representation of this command wrapper.
     * @return The string representation of the command wrapper.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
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

    synchronized String getThreadName() {
        if (m_curThread != null) {
            return m_curThread.getName();
        } else {
            return null;
        }
    }

    /**
     * @return a long value representing the number of milliseconds
     * since this command started executing, or 0 if it has not started yet.
     */
     synchronized long getElapsedCommandTime()
     {
         // A start time of zero means the command has not started, so the elapsed time is 0 rather
         // than the whole epoch time.
         long elapsedTime = (m_commandStartTime != 0) ? (System.currentTimeMillis() - m_commandStartTime) : 0;
         return elapsedTime;
     }

     synchronized long getLastRunawayReport()
     {
         return m_lastRunawayReport;
     }

     synchronized void setLastRunawayReport(long value)
     {
         m_lastRunawayReport = value;
     }

     void checkRunaway(long curTime)
     {
         int maxElapsedTime  = m_runner.getRunawayMaxElapsedTime();

         long elapsedCmdTime = getElapsedCommandTime();
         boolean pastEnd = m_executionPolicy.isPastEndTime();

         // A command counts as a possible runaway if it is past its must-end-by time or has run
         // longer than the runner's threshold.
         if (pastEnd || (elapsedCmdTime > maxElapsedTime))
         {
             long lastRunawayReport = getLastRunawayReport();
             int runawayReportingInterval = m_runner.getRunawayReportingInterval();
             // Reports are rate limited. With a 60000 ms interval and a last report at 1000, the
             // next warning comes only after 61000.
             if ((lastRunawayReport == 0) || (((curTime - lastRunawayReport) > runawayReportingInterval)))
             {
                 // possible runaway detected, log a warning
                 CommandRunner.getLogger().log(LogLevel.WARN,"CommandRunner(ID=" + m_runner.getName() + ") " +
                                   "A possible runaway thread has been detected. " +
                                   "It has a isPastEndTime status of " + pastEnd +
                                   " and a commandElapsedTime of " + elapsedCmdTime +
                                   ", with the max runaway elapsed time threshold set to " + maxElapsedTime +
                                   ". Thread " + getThreadName());
                 setLastRunawayReport(curTime);
             }
         }
     }

     // Implementation methods of TimeDelayedTask interface

     public long getExpectedStartTime() {
         long time = m_executionPolicy.getMustNotStartBeforeTime();
         // NOT_APPLICABLE maps to 0, which means there is no start delay.
         if (time != ExecutionPolicy.NOT_APPLICABLE)
             return time;
         return 0;
     }

     public void startWaitingInQueue(long time) {
         m_queueStartTime = time;
     }

     public void endWaitingInQueue() {
     }

     public long getQueueStartTime() {
         return m_queueStartTime;
     }
}
