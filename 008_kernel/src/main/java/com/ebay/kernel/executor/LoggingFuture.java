/*
 * Stands in for the future of a submitted task. It keeps the task's NamedTask, forwards each
 * Future call to the real future once setFuture supplies it, and stores the CAL start details that
 * DecoratedTask passes in when the task starts. A one-shot latch marks that start, so callers can
 * poll isStarted or block in waitUntilTaskStart. Afterwards, logParentToChildReference logs the
 * parent-to-child link with the worker's thread id and start time.
 */
package com.ebay.kernel.executor;

import com.ebay.kernel.cmdrunner.CrCalTransaction;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Used internally by TaskExecutor.
 */
public class LoggingFuture<V> implements Future<V> {
    private final NamedTask m_task;

    /**
     * Volatile because setFuture and the Future methods may run on different threads.
     */
    private volatile Future<V> m_wrapped;

    private CrCalTransaction m_parentTrans;
    private long m_childId;
    private long m_childThreadId;
    private long m_calStartTime;

    // Used to block until the corresponding task has started running so we
    // know whether m_parentTrans and the other attributes have been set
    // to non-default values.
    private final CountDownLatch m_started = new CountDownLatch(1);

    LoggingFuture(CallableTask<V> task) {
        // Adapter tasks are unwrapped so that getTask returns the caller's own NamedTask rather
        // than the adapter.
        if (task instanceof TaskExecutor.Adapter) {
            m_task = ((TaskExecutor.Adapter) task).getWrapped();
        } else {
            m_task = task;
        }
    }

    void setFuture(Future<V> wrapped) {
        m_wrapped = wrapped;
    }

    // The arguments passed to this method will have default values (and
    // will be unused) if cal is disabled or if there is no parent transaction
    void onTaskStart(CrCalTransaction parentTrans, long childId, long childThreadId, long calStartTime) {
        m_parentTrans = parentTrans;
        m_childId = childId;
        m_childThreadId = childThreadId;
        m_calStartTime = calStartTime;

        // The fields are written before the latch opens, so a reader that sees it open finds them
        // set. A repeated call overwrites the fields while the count stays at 0.
        m_started.countDown();
    }

    public boolean isStarted() {
        return m_started.getCount() == 0;
    }

    public void waitUntilTaskStart() throws InterruptedException {
        m_started.await();
    }

    public void waitUntilTaskStart(long timeout, TimeUnit unit) throws InterruptedException {
        // The await result is discarded, so after a timeout the caller must check isStarted.
        m_started.await(timeout, unit);
    }

    public void logParentToChildReference() {
        if (!isStarted()) {
            return;
        }

        // Skipped when the parent already logged the reference at submission with -1 placeholders,
        // or when no CAL parent was used, in which case m_parentTrans is null.
        if (m_parentTrans != null && !m_parentTrans.shouldLogParentReferenceOnAdd()) {
            m_parentTrans.logParentToChildReference(m_childId, m_childThreadId, m_calStartTime);
        }
    }

    public NamedTask getTask() {
        return m_task;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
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
        // Every Future method fails with IllegalStateException until setFuture has run.
        if (m_wrapped == null) {
            throw new IllegalStateException(
                    "this method may not be called when the underlying future has not been set");
        }
    }
}
