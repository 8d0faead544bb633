package com.ebay.kernel.executor;

import com.ebay.kernel.cmdrunner.CrCalTransaction;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p>A future extension that receives lifecycle notifications for a
 * task.</p>
 *
 */
public class LoggingFuture<V> implements Future<V> {

    /**
     * When the task is an Adapter, this holds the task it wraps, so getName is taken from the
     * caller's task and not from the adapter.
     */
    private final NamedTask m_task;
    /**
     * Volatile because setFuture runs on the submitting thread while other threads may read it.
     * Every delegating method throws until it is set.
     */
    private volatile Future<V> m_wrapped;
    /**
     * These fields are plain, but they are written before countDown and read only after isStarted
     * sees a count of zero. The latch gives the happens-before edge that makes them visible.
     */
    private CrCalTransaction m_parentTrans;

    // This is set on Worker thread before task execution starts.
    private long m_childId;
    private long m_childThreadId;
    private long m_calStartTime;

    /**
     * Count of one, so the latch can be released once. A later onTaskStart overwrites the fields,
     * but waiters have already been released.
     */
    private final CountDownLatch m_started = new CountDownLatch(1);

    /**
     * Create new future around wrapped.
     *
     * @param task          task to be executed (for logging purposes)
     */
    LoggingFuture(CallableTask<V> task) {
        if (task instanceof TaskExecutor.Adapter) {
            m_task = ((TaskExecutor.Adapter) task).getWrapped();
        }
        else {
            m_task = task;
        }
    }

    /**
     * Set the future to delegate to.  This method should be invoked
     * once by the submitting thread before the future is used.
     *
     * @param wrapped future to delegate to.
     */
    void setFuture(Future<V> wrapped) {
        m_wrapped = wrapped;
    }

    /**
     * Method for internal use. Signals that the task to which this future corresponds has started execution.
     * The supplied data are used for logging.
     *
     * @param parentTrans   CrCalTransaction of parent thread that scheduled the task.
     * @param childId       childId used when logging relationship between parent and child.
     * @param childThreadId childThreadId used when logging relationship between parent and child,
     *                      usually same as worker thread.
     * @param calStartTime  calStartTime used when logging relationship between parent and child
     *                      this should be set as the time the task execution actually starts
     *                      (on the worker thread before beginning execution of task).
     */
    void onTaskStart(CrCalTransaction parentTrans, long childId, long childThreadId, long calStartTime) {
        m_parentTrans = parentTrans;
        m_childId = childId;
        m_childThreadId = childThreadId;
        m_calStartTime = calStartTime;
        // The count-down must stay after the field writes, or a reader could see isStarted as true
        // while the fields still hold stale values.
        m_started.countDown();
    }

    /**
     * Check if the task to which this future corresponds has been started, which means that the fields
     * used for logging have been set.
     *
     * @return true if started, false otherwise.
     */
    public boolean isStarted() {
        // Returns at once without blocking, unlike waitUntilTaskStart.
        return m_started.getCount() == 0;
    }

    /**
     * Wait (indefinitely) for the task to which this future corresponds to start.
     *
     * @throws InterruptedException if the thread is interrupted
     */
    public void waitUntilTaskStart() throws InterruptedException {
        m_started.await();
    }

    /**
     * Wait for the task to which this future corresponds to start or for a timeout to expire, whichever comes
     * first.
     *
     * @param timeout the maximum time to wait.
     * @param unit    the time unit of the timeout argument.
     * @return <code>true</code> if the count reached zero before the timeout elapsed.
     * @throws InterruptedException if the thread is interrupted
     */
    public boolean waitUntilTaskStart(long timeout, TimeUnit unit) throws InterruptedException {
        return m_started.await(timeout, unit);
    }

    /**
     * Log that the parent thread (executing in the parentTrans provided to {@link #onTaskStart}) executed
     * the child task (this task).  This method should be invoked on the thread that invokes the submit,
     * often the same thread that created the task.
     */
    public void logParentToChildReference() {
        // do nothing if we haven't started yet
        if (!isStarted()) {
            // Before start the child id and start time are not set, so nothing is logged. A call
            // made too early is simply lost.
            return;
        }
        // Logs here only when the parent transaction reports it does not log the reference on add,
        // so the reference is written by one path and not both.
        if (m_parentTrans != null && !m_parentTrans.shouldLogParentReferenceOnAdd()) {
            m_parentTrans.logParentToChildReference(m_childId, m_task == null ? null : m_task.getName(), m_childThreadId, m_calStartTime);
        }
    }

    /**
     * Returns the wrapped task.
     *
     * @return task (may be null)
     */
    public NamedTask getTask() {
        return m_task;
    }

    /**
     * Delegate to wrapped future.
     *
     * @return true if cancelled, false otherwise
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        checkWrapped();
        return m_wrapped.cancel(mayInterruptIfRunning);
    }

    /**
     * Delegate to wrapped future.
     *
     * @return the computed result
     */
    @Override
    public V get() throws InterruptedException, ExecutionException {
        checkWrapped();
        return m_wrapped.get();
    }

    /**
     * Delegate to wrapped future.
     *
     * @return the computed result
     */
    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        checkWrapped();
        return m_wrapped.get(timeout, unit);
    }

    /**
     * Delegate to wrapped future.
     *
     * @return true if cancelled, false otherwise
     */
    @Override
    public boolean isCancelled() {
        checkWrapped();
        return m_wrapped.isCancelled();
    }

    /**
     * Delegate to wrapped future.
     *
     * @return true if complete, false otherwise
     */
    @Override
    public boolean isDone() {
        checkWrapped();
        return m_wrapped.isDone();
    }

    private void checkWrapped() {
        if (m_wrapped == null) {
            throw new IllegalStateException("this method may not be called when the underlying " +
                    "future has not been set");
        }
    }
}
