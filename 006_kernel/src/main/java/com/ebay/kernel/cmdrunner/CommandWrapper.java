package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.memtrace.MemTrace;
import com.ebay.kernel.util.threadpool.TimeDelayedTask;
import com.ebay.kernel.util.threadpool.TimeTrackingTask;

/**
 * Wraps a Command for the pool. It records when it entered the queue, when it started, and which
 * thread runs it, so the runner can detect runaways and report on it.
 */
final class CommandWrapper implements Runnable, TimeDelayedTask, TimeTrackingTask {

    private final CommandRunner m_runner;
    private final Command m_command;
    private final String m_id; // the id of the command, which is unique per CommandRunner instance
    private final ExecutionPolicy m_executionPolicy;
    private final CrCalTransaction m_parentTrans;
    private final long m_childId;
    private long m_queueStartTime; // when we got into the queue
    private long m_commandStartTime; // when started executing
    private long m_lastRunawayReport;
    private Thread m_curThread;
    private Object m_memtraceParentHandle;

    CommandWrapper( CommandRunner runner,
                    Command command,
                    String id,
                    ExecutionPolicy executionPolicy,
                    CrCalTransaction parentTrans ) {
        m_id = id;
        m_runner = runner;
        m_command = command;
        m_executionPolicy = executionPolicy;
        // A child CAL id is taken only for an enabled parent. Otherwise m_parentTrans stays null,
        // m_childId is 0, and the command runs without a child transaction.
        if (parentTrans != null && parentTrans.isEnabled()) {
        	m_parentTrans = parentTrans;
        	m_childId = CrCalTransaction.generateNextId();
        	if (m_parentTrans.shouldLogParentReferenceOnAdd()) {
        		// -1 for the thread id and the start time makes the reference event leave out
        		// "id=" and keep its own start time.
        		m_parentTrans.logParentToChildReference(m_childId, -1L, -1L);
        	}
        } else {
        	m_parentTrans = null;
        	m_childId = 0L;
        }
        // starting it here as we need to have same parent as if commands were run sequentially
        m_memtraceParentHandle = MemTrace.getInstance().getThreadAllocTracingHandle();
    }

    String getId() {
        return m_id;
    }

    /**
     * Joins the id with the queue entry time, for example "cmd7:12345", so repeated ids stay
     * distinguishable in logs.
     */
    String getReportId() {
        return "" + m_id + ":" + m_queueStartTime;
    }

    @Override
    public void run() {
    	ResponseCommand responseCommand = null;
    	if (m_command instanceof ResponseCommand) {
    		responseCommand = (ResponseCommand)m_command;
    	}

    	// A cancelled command is only marked done so that waiters wake. onCommandStart and
    	// onCommandEnd are not called for it.
    	if (responseCommand != null && responseCommand.isCancelled()) {
            // command was cancelled
    		responseCommand.setIsDone();

    		if (CommandRunner.getLogger().isDebugEnabled()) {
	    		CommandRunner.getLogger().debug("Command " + m_id +
	    					" was cancelled an is terminating before start at " + System.currentTimeMillis());
    		}

    		// bail early
    		return;
    	}

        // An expired command is only marked done; it skips the runner's start and end callbacks.
        if (m_executionPolicy.isPastStartTime()) {
            // command expired
            CommandRunner.getLogger().log(LogLevel.ERROR,
                             "Command " + m_id + " expired while before " +
                             "processing has started." +
                             " Must start by time was: " +
                             m_executionPolicy.getMustStartByTime() +
                             " current time: " + System.currentTimeMillis());
            // don't execute.. just mark it done so that waiters wake.
            if (responseCommand != null)
                responseCommand.setIsDone();
            return;
        }

        if (CommandRunner.getLogger().isDebugEnabled()) {
            CommandRunner.getLogger().debug("Command " + m_id + " is starting in thread " +
                Thread.currentThread().getName() + " at " + System.currentTimeMillis());
        }

        try {
        	// during this step, prep the command so that isRunning & isRunaway works

	         synchronized (this) {
		    	// The thread and the start time are set under the same lock that getThreadName and
		    	// getElapsedCommandTime use, so readers never see one without the other.
		    	m_curThread = Thread.currentThread();

		        // set this before telling the runner that we're starting
		        m_commandStartTime = System.currentTimeMillis();
         	}

	         // tell runner that this command is starting
	        m_runner.onCommandStart( this );

		   // execute work
		    if (m_memtraceParentHandle != null) {
		        // start memory tracing of the work in this thread
		        try {
		            // Tracing is attached to the handle captured in the constructor, in the
		            // submitting thread, not to this pool thread.
		            MemTrace.getInstance().startSubThreadAllocTracing(
		                        m_memtraceParentHandle);
		            executeCommand(responseCommand);
		        } finally {
		            MemTrace.getInstance().stopSubThreadAllocTracing();
		        }
		    } else {
		        executeCommand(responseCommand);
		    }

	        if (CommandRunner.getLogger().isDebugEnabled()) {
	            CommandRunner.getLogger().debug("Command " + m_id + " has completed in thread " +
	                Thread.currentThread().getName() + " at " + System.currentTimeMillis());
	        }

        } catch ( Throwable th ) {
            // log it as error or fatal
        	LogLevel logLevel = th instanceof Error ? LogLevel.FATAL : LogLevel.ERROR;

            CommandRunner.getLogger().log( logLevel, "Command " + getReportId()
			                + " has failed due to exception in thread " + 
			                Thread.currentThread().getName() + 
			                ". Message: " +  th.toString(), th);
 
	        // don't rethrow to pool threads
	        return;
        } finally {
	       // Runs on success and on the catch path's return alike. Clearing the thread is what
	       // makes getThreadName report "not running".
	       synchronized (this) {
	           m_curThread = null;
	       }
            // tell command that it's ending (mostly for bookkeeping)
	       m_runner.onCommandEnd(this);
            // setIsDone comes after onCommandEnd, so a woken client sees the runner's bookkeeping
            // already done.
            if (responseCommand != null ) {
                // and again to wake client
                responseCommand.setIsDone();
            }
        }
    }

    private void executeCommand(ResponseCommand responseCommand) {
    	if (m_parentTrans != null) {
    		// The child transaction is always completed. Its status is "0" on success, or the
    		// RuntimeException or Error, which is rethrown to run().
    		CalTransaction calTransaction = m_parentTrans.startChildTransaction(m_childId);
    		try {
	    		if (responseCommand != null) {
	    			long childThreadId = CalServiceFactory.getCalService().getCalThreadId();
	    			long calStartTime = calTransaction.getTime();
	    			responseCommand.onCommandStart(m_parentTrans, m_childId,
					                                              childThreadId, calStartTime);
	    		}
	    		try {
	    			m_command.execute();
	    			calTransaction.setStatus( "0" );
	    		} catch (RuntimeException e) {
		            calTransaction.setStatus( e );
		            throw e;
		        } catch (Error e) {
		            calTransaction.setStatus( e );
		            throw e;
		        }
    		} finally {
    			calTransaction.completed();
    		}
    	} else {
    		if (responseCommand != null) {
    			// Zeros stand for "no CAL parent" when the transaction is disabled or absent.
    			responseCommand.onCommandStart(null, 0L, 0L, 0L);
    		}
	    	m_command.execute();
    	}
    }

    synchronized String getThreadName() {
        if (m_curThread != null) {
            return m_curThread.getName();
        }

        // null will be used as a flag to determine if command is actively running
        return null;
    }

    synchronized long getElapsedCommandTime() {
        // 0 means not yet started. The start time is never reset, so after completion the value
        // keeps growing.
        if (m_commandStartTime != 0) {
            return System.currentTimeMillis() - m_commandStartTime;
        }
        return 0;
    }

    /**
     * Gets the last runaway report.
     *
     * @return last runaway report time in milliseconds; 0 &rArr; unset
     */
    synchronized long getLastRunawayReport() {
        return m_lastRunawayReport;
    }

    /**
     * Sets the last runaway report time.
     *
     * @param value last runaway report time in milliseconds; 0 &rArr; unset
     */
    synchronized void setLastRunawayReport( long value ) {
        m_lastRunawayReport = value;
    }

    void checkRunaway( long curTime ) {
        int maxElapsedTime = m_runner.getRunawayMaxElapsedTime();
        long elapsedCmdTime = getElapsedCommandTime();
        boolean pastEnd = m_executionPolicy.isPastEndTime();
        // Flags a command as a runaway when it is past its end-by time or has run longer than the
        // limit. For example, with a limit of 120000 ms, 130000 ms elapsed qualifies.
        if ( pastEnd || elapsedCmdTime > maxElapsedTime) {
            long lastRunawayReport = getLastRunawayReport();
            int runawayReportingInterval = m_runner.getRunawayReportingInterval();

            // The first detection is always logged. After that, it is logged only when more than
            // the reporting interval has passed, e.g. more than 300000 ms after the last report.
            if ( lastRunawayReport == 0 ||
                 (curTime - lastRunawayReport) > runawayReportingInterval ) {

            // log a warning that this thread appears to be a runaway
            CommandRunner.getLogger().log( LogLevel.WARN, "CommandRunner(ID=" + m_runner.getName() + ") " +
                      "A possible runaway thread has been detected. " +
                      "It has a isPastEndTime status of " + pastEnd + " " +
                      "and a commandElapsedTime of " + elapsedCmdTime + ", " +
                      "with the max runaway elapsed time threshold set to " + maxElapsedTime + ". " +
                      "Thread " + getThreadName() );
                setLastRunawayReport( curTime );
            }
        }
    }

    @Override
    public long getExpectedStartTime() {
        // Earliest allowed start time; 0L when the policy does not restrict it.
        long time = m_executionPolicy.getMustNotStartBeforeTime();
        // NOT_APPLICABLE (-1) maps to 0, meaning no earliest start.
        if (time != -1) {
            return time;
        }
        return 0;
    }

    // Not a real accessor, used by the queue.
    @Override
    public void startWaitingInQueue(long time) {
        m_queueStartTime = time;
    }

    @Override
    public long getQueueStartTime() {
        return m_queueStartTime;
    }

    /**
     * Nothing to undo; the queue start time is kept for getReportId and toString.
     */
    @Override
    public void endWaitingInQueue() {
    }

    @Override
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	sb.append( "id=" );
    	sb.append( m_id );
    	sb.append( ", queue_start_time=" );
    	sb.append( m_queueStartTime );
    	sb.append( ", start_time=" );
    	sb.append( m_commandStartTime  );
    	sb.append( ", thread_name=" );
    	sb.append( getThreadName()  );
    	sb.append( ", exec_policy=" );
    	sb.append( m_executionPolicy.toString() );
    	return sb.toString();
    }

}
