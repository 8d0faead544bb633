package com.ebay.kernel.executor;

import com.ebay.kernel.cmdrunner.CrCalTransaction;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Internal API.  Wraps the user's future and decorates it with additional
 * functionality.
 *
 * @param <V> the result type of the task
 */
public class LoggingFuture<V> implements Future<V> {
    /* instance */
    private final NamedTask m_task;
    
    private volatile Future<V> m_wrapped;
    
    /**
     * Not volatile; visibility for readers comes from the latch countDown after these writes,
     * which isStarted observes.
     */
    private CrCalTransaction m_parentTrans;
    private long m_childId;

    private long m_childThreadId;
    private long m_calStartTime;
    
    private final CountDownLatch m_started = new CountDownLatch(1);
    
    /* package */
    
    LoggingFuture(CallableTask<V> task) {
        if (task instanceof TaskExecutor.Adapter) {
            // this is a runnable that was wrapped to implement Callable
            m_task = ((TaskExecutor.Adapter) task).getWrapped();
        } else {
            m_task = task;
        }
    }

    void setFuture(Future<V> wrapped) {
        m_wrapped = wrapped;
    }
    
    /**
     * Called via the DecoratedTask so that we know that the task
     * has started, and we now have references to the CAL transaction
     * IDs for this task
     */
    void onTaskStart(CrCalTransaction parentTrans, long childId, long childThreadId, long calStartTime) {
        m_parentTrans = parentTrans;
        m_childId = childId;
        m_childThreadId = childThreadId;
        m_calStartTime = calStartTime;
        
        // Counted down once per start; later calls have no effect on the latch.
        m_started.countDown();
    }
    
    /**
     * Checks to see if the asynhcronous task has started
     */
    public boolean isStarted() {
        return m_started.getCount() == 0;
    }
    
    /**
     * Waits (synchronously) for the task to start.  Since the startup of a task
     * may come at a slight delay after submitting the task request, it is safe
     * to call this from a requester to wait for the task to start
     *
     * @see    #waitUntilTaskStart(long, TimeUnit)
     */
    public void waitUntilTaskStart() throws InterruptedException {
        m_started.await();
    }
    
    /**
     * Waits (synchronously) for the taks to start.  Since the startup of a task
     * may come at a slight delay after submitting the task request, it is safe
     * to call this from a requester to wait for the task to start.  If the
     * task does not start in the designated period of time, a timeout occurs
     *
     * @see    #waitUntilTaskStart()
     */
    public boolean waitUntilTaskStart(long timeout, TimeUnit unit) throws InterruptedException {
        return m_started.await(timeout, unit);
    }
    
    /**
     * Attempts to log the parent:child reference... this is necessary because
     * the child's CAL thread ID and start time aren't available until the
     * task has started.
     *
     * If the task has started and the reference was not already logged when
     * the task was added, this logs it on the parent CAL transaction.
     */
    public void logParentToChildReference() {
        if (!isStarted()) {
            return;
        }
        
        // When the reference was logged at add time it is skipped here so it is not logged twice.
        if (m_parentTrans != null && !m_parentTrans.shouldLogParentReferenceOnAdd()) {
            m_parentTrans.logParentToChildReference(m_childId, m_task == null ? null : m_task.getName(), m_childThreadId, m_calStartTime);
        }
    }
    
    /**
     * Grabs the NamedTask reference (if there is one) for this future's execution
     */
    public NamedTask getTask() {
        return m_task;
    }
    
    /* implementation of Future interface */
    
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Every Future method fails with IllegalStateException until setFuture has run.
        checkWrapped();
        return m_wrapped.cancel(mayInterruptIfRunning);
    }

    public V get() throws InterruptedException, ExecutionException {
        checkWrapped();
        return m_wrapped.get();
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        checkWrapped();
        return m_wrapped.get(timeout, unit);
    }

    public boolean isCancelled() {
        checkWrapped();
        return m_wrapped.isCancelled();
    }

    public boolean isDone() {
        checkWrapped();
        return m_wrapped.isDone();
    }
    
    private void checkWrapped() {
        if (m_wrapped == null) {
            throw new IllegalStateException("this method may not be called when the underlying future has not been set");
        }
    }
}
