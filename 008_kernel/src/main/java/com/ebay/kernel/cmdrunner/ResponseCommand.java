package com.ebay.kernel.cmdrunner;

/**
 * A {@link Command} whose completion and outcome can be waited for through a
 * {@link ResponseCommandTracker}.
 * <p>
 * Subclasses implement {@link #execute()} and record their outcome with
 * {@link #setSuccess(boolean)} and {@link #setError(Throwable)}. Once the
 * command runner has finished with the command (it ran, failed, or was
 * cancelled before it started) the command is marked done and its tracker is
 * told, which wakes threads waiting on the tracker.
 * </p>
 * <p>
 * A command whose execution policy start-by time passes before it starts is
 * not executed and is never marked done, so a tracker waiting for it runs
 * into its timeout.
 * </p>
 *
 * @see ResponseCommandTracker
 */
public abstract class ResponseCommand implements Command
{
    /**
     * True once the command has finished. Set by the runner when it is done
     * with the command; a subclass may also set it at the end of execute().
     */
    protected volatile boolean done;

    /** the tracker told about completion, or null if not tracked */
    private volatile ResponseCommandTracker m_tracker;

    /** false until the subclass reports success */
    private volatile boolean m_success;

    /** the failure recorded by the subclass, if any */
    private volatile Throwable m_error;

    /** true once cancel() was called */
    private volatile boolean m_cancelled;

    /** true once the tracker was told, so it is told only once */
    private boolean m_reportedDone;

    /**
     * Cancels this command. A command that has not started yet is not
     * executed; it is only marked done. A command already running is not
     * interrupted.
     */
    public void cancel()
    {
        // Only sets the flag; a running execute() is not stopped, though it may check
        // isCancelled().
        m_cancelled = true;
    }

    /**
     * @return true if {@link #cancel()} was called.
     */
    public boolean isCancelled()
    {
        return m_cancelled;
    }

    /**
     * @return true if the command reported that it completed successfully.
     */
    public boolean isSuccess()
    {
        return m_success;
    }

    /**
     * Records whether the command completed successfully.
     *
     * @param success true on success
     */
    public void setSuccess(boolean success)
    {
        // The volatile fields let a thread woken by the tracker see the outcome set on the worker
        // thread.
        m_success = success;
    }

    /**
     * @return the failure recorded by the command, or null.
     */
    public Throwable getError()
    {
        return m_error;
    }

    /**
     * Records the failure of the command.
     *
     * @param error the failure cause
     */
    public void setError(Throwable error)
    {
        m_error = error;
    }

    /**
     * Called by the tracker when this command is added to it.
     *
     * @param tracker the tracker to tell when this command is done
     */
    void setResponseCommandTracker(ResponseCommandTracker tracker)
    {
        // Must be set before setIsDone runs: once done was reported with no tracker, a tracker set
        // later is never told.
        m_tracker = tracker;
    }

    /**
     * Called on the worker thread just before execute(). When the command
     * runs under a parent CAL transaction that did not log its parent to
     * child reference when the command was added, the reference is logged
     * here, with the worker's CAL thread id and the child transaction's start
     * time.
     *
     * @param parentTrans   the parent transaction, or null if there is none
     * @param childId       the id linking the child transaction to the parent
     * @param childThreadId the CAL thread id of the worker thread
     * @param calStartTime  the start time of the child transaction
     */
    protected void onCommandStart(CrCalTransaction parentTrans, long childId, long childThreadId, long calStartTime)
    {
        // Logs here only when the reference was not already logged when the command was added;
        // with no parent there is nothing to log.
        if (parentTrans != null && !parentTrans.shouldLogParentReferenceOnAdd()) {
            parentTrans.logParentToChildReference(childId, childThreadId, calStartTime);
        }
    }

    /**
     * Marks this command done and tells its tracker, once.
     */
    void setIsDone()
    {
        ResponseCommandTracker tracker;
        // The lock makes concurrent calls tell the tracker once; m_reportedDone is only touched
        // under it.
        synchronized (this) {
            // Set on every call, even a repeated one.
            done = true;
            if (m_reportedDone) {
                return;
            }
            m_reportedDone = true;
            // Read under the lock, so the tracker told is the one in place when the command was
            // marked reported.
            tracker = m_tracker;
        }
        // The tracker is told outside this command's lock, since it takes its own monitor.
        if (tracker != null) {
            tracker.setDone(this);
        }
    }
}
