/*
 * Wraps a submitted task so that, when a pool thread runs it, it first drops the task if it queued
 * longer than its start SLA. It then arms a runaway alarm, reports start and completion to the
 * owning executor, carries the submitter's memory-trace handle onto the worker, and runs the task
 * inside a CAL child transaction when a parent transaction is enabled. The constructor runs on the
 * submitting thread and captures the parent transaction, child id and trace handle, and call later
 * reads them on the worker thread. The LoggingFuture is notified of the start both when the task
 * runs and when it is dropped.
 */
package com.ebay.kernel.executor;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.kernel.cmdrunner.CrCalTransaction;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.memtrace.IMemTrace;
import com.ebay.kernel.memtrace.MemTrace;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

class DecoratedTask<V> implements Callable<V>, ActiveTaskView {
    /**
     * A single daemon thread, shared by all instances, schedules every runaway alarm. Through
     * DaemonThreadFactory it is named "nanny-1".
     */
    private static final ScheduledThreadPoolExecutor s_alarmThread = new ScheduledThreadPoolExecutor(1,
            new DaemonThreadFactory("nanny"));
    private static final IMemTrace s_memTrace = MemTrace.getInstance();

    private final CallableTask<V> m_wrapped;

    private final Options m_options;

    private final TaskExecutor m_executor;

    private final LoggingFuture<V> m_future;

    /**
     * Volatile because the alarm thread reads it through getThreadName while the worker thread
     * sets and clears it.
     */
    private volatile Thread m_runningThread;

    private final CrCalTransaction m_parentTrans;

    /**
     * Is 0 when no CAL parent is used. Otherwise it is a fresh id, shared by the reference logged
     * here and the child transaction that innerCall starts.
     */
    private final long m_childId;

    /**
     * A value of 0 means not runaway. The alarm stores a wall-clock time in ms, and call resets
     * the value to 0 when the task ends.
     */
    private final AtomicLong m_runawayDetected = new AtomicLong(0);

    /**
     * Captured at construction on the submitting thread, so the SLA check measures time spent
     * waiting in the queue.
     */
    private final long m_submitted = System.nanoTime();

    private final AtomicLong m_start = new AtomicLong();

    private final Object m_memTraceHandle;

    DecoratedTask(CallableTask<V> wrapped, Options options, TaskExecutor executor,
                  LoggingFuture<V> future) {
        m_wrapped = wrapped;
        m_options = options;
        m_executor = executor;
        m_future = future;

        CrCalTransaction parentTrans = m_options == null ? null : m_options.getParentCalTransaction();

        // if cal logging is disabled don't do any of the cal logging stuff
        if (parentTrans != null && parentTrans.isEnabled()) {
            m_parentTrans = parentTrans;
            m_childId = CrCalTransaction.generateNextId();

            // Only log the reference now if the parent transaction asks for it on add
            if (m_parentTrans.shouldLogParentReferenceOnAdd()) {
                // Passes -1 for the thread id and start time because the worker is not known yet.
                // When this is not done here, LoggingFuture logs the full reference later.
                m_parentTrans.logParentToChildReference(m_childId, -1, -1);
            }
        } else {
            m_parentTrans = null;
            m_childId = 0;
        }

        // Get the parent thread alloc tracing handle and set it for use in call()
        m_memTraceHandle = s_memTrace.getThreadAllocTracingHandle();
    }

    public V call() throws Exception {
        ExecutorPropertyBean config = m_executor.getConfigBean();
        Overrides overrides = m_options == null ? null : m_options.getOverrides();

        long taskStartSLA = getTaskStartSLA(config, overrides);
        if (taskStartSLA > 0) {
            // Converts nanoseconds to ms. For example, a task submitted 250,000,000 ns ago gives
            // 250, which exceeds an SLA of 200 and drops the task.
            long delta = (System.nanoTime() - m_submitted) / 1000000;
            if (delta > taskStartSLA) {
                TaskExecutor.log(LogLevel.ERROR,
                        "[%s] ExecutorTask expired while before processing has started.  "
                                + "The SLA was %d ms, and the elapsed time was %d ms.",
                        Thread.currentThread().getName(),
                        taskStartSLA,
                        delta);
                // An expired task returns null without running; the future is still notified so
                // that waitUntilTaskStart() does not block.
                if (m_future != null) {
                    m_future.onTaskStart(null, 0, 0, 0);
                }
                return null;
            }
        }

        long maxElapsedTime = getMaxElapsedTime(config, overrides);

        FutureTask<?> alarm = null;
        if (maxElapsedTime > 0) {
            // Scheduled before the task body, so with a limit of 500 ms the alarm fires on the
            // nanny thread if the body is still running at 500 ms. The cast relies on
            // ScheduledThreadPoolExecutor returning FutureTask subclasses.
            alarm = (FutureTask<?>) s_alarmThread.schedule(new RunawayAlarm(maxElapsedTime),
                    maxElapsedTime,
                    TimeUnit.MILLISECONDS);
        }

        m_start.set(System.nanoTime());
        m_runningThread = Thread.currentThread();
        // Called before the try, so onTaskComplete below runs only for tasks that got this far.
        m_executor.onTaskStart(this);

        try {
            if (m_memTraceHandle != null) {
                // m_memTraceHandle was inherited from parent thread - set it for use in this thread
                s_memTrace.startSubThreadAllocTracing(m_memTraceHandle);
            }

            try {
                return innerCall();
            } finally {
                if (m_memTraceHandle != null) {
                    s_memTrace.stopSubThreadAllocTracing();
                }
            }
        } finally {
            m_executor.onTaskComplete(this);
            m_runningThread = null;

            if (alarm != null) {
                if (TaskExecutor.isDebugEnabled()) {
                    TaskExecutor.debug("[%s] alarm didn't pop and we're cancelling it",
                            Thread.currentThread().getName());
                }

                // Cancelling stops an alarm that has not fired, and remove takes it out of the
                // scheduler queue instead of leaving it there until its delay runs out. Resetting
                // the flag makes isRunaway false once the task has finished.
                alarm.cancel(true);
                s_alarmThread.remove(alarm);
                m_runawayDetected.set(0);
            }
        }
    }

    private V innerCall() throws Exception {
        if (m_parentTrans == null) {
            try {
                // we need to notify the future even when cal logging
                // is disabled so that we don't hang if someone is waiting via
                // LoggingFuture.waitUntilTaskStart/isStarted
                if (m_future != null) {
                    m_future.onTaskStart(null, 0, 0, 0);
                }

                return m_wrapped.call();
            } finally {
                // Completes the top CAL transaction that CalTransactionHelper reports for this
                // thread, if there is one, whether the body returned or threw.
                CalTransaction topTransaction = CalTransactionHelper.getTopTransaction();
                if (topTransaction != null) {
                    topTransaction.completed();
                }
            }
        } else {
            // Uses the same child id that the constructor may already have logged, which ties the
            // parent's reference to this transaction.
            CalTransaction calTransaction = m_parentTrans.startChildTransaction(m_childId);

            try {
                if (m_future != null) {
                    long childThreadId = CalServiceFactory.getCalService().getCalThreadId();
                    long calStartTime = calTransaction.getTime();
                    // Hands over the worker's CAL thread id and the transaction start time, so
                    // LoggingFuture can log a complete parent-to-child reference later.
                    m_future.onTaskStart(m_parentTrans, m_childId, childThreadId, calStartTime);
                }

                V v = m_wrapped.call();
                // "0" marks success. The catch blocks instead record the thrown Exception or Error
                // and rethrow it unchanged, and finally completes the transaction on every path.
                calTransaction.setStatus("0");
                return v;
            } catch (Exception e) {
                calTransaction.setStatus(e);
                throw e;
            } catch (Error e) {
                calTransaction.setStatus(e);
                throw e;
            } finally {
                calTransaction.completed();
            }
        }
    }

    private long getTaskStartSLA(ExecutorPropertyBean config, Overrides overrides) {
        // An override counts only when it is positive. For example, Overrides(0, 500) keeps the
        // configured SLA but uses 500 ms as the max elapsed time.
        return overrides != null && overrides.isTaskStartSLAOverridden() ? overrides.getTaskStartSLA()
                : config.getTaskStartSLA();
    }

    private long getMaxElapsedTime(ExecutorPropertyBean config, Overrides overrides) {
        return overrides != null && overrides.isMaxElapsedTimeOverridden() ? overrides.getMaxElapsedTime()
                : config.getMaxElapsedTime();
    }

    public String getId() {
        return m_wrapped.getName();
    }

    public boolean isRunaway() {
        // Returns true from the moment the alarm fires until call resets the flag on completion.
        if (m_runawayDetected.get() > 0) {
            return true;
        }

        return false;
    }

    public long elapsedTime() {
        // Measured in ms from the nanoTime that call stores in m_start just before the task body
        // runs.
        return (System.nanoTime() - m_start.get()) / 1000000;
    }

    public String getThreadName() {
        Thread t = m_runningThread;
        // Returns null whenever no thread is currently running the task.
        return t == null ? null : t.getName();
    }

    private class RunawayAlarm implements Runnable {

        private final long m_maxElapsedTime;

        RunawayAlarm(long maxElapsedTime) {
            m_maxElapsedTime = maxElapsedTime;
        }

        public void run() {
            String threadName = getThreadName();

            if (TaskExecutor.isDebugEnabled()) {
                TaskExecutor.debug("[%s] runaway task alarm popped for %s; runaway time: %d",
                        threadName,
                        super.toString(),
                        m_runawayDetected.get());
            }

            // Stores a nonzero wall-clock time, which is what isRunaway checks for.
            m_runawayDetected.set(System.currentTimeMillis());
            TaskExecutor.log(LogLevel.WARN,
                    "TaskExecutor (ID = " + m_executor.getName() + ") " +
                            "A possible runaway thread has been detected. " +
                            "It has exceeded the max runaway elapsed time threshold set to " +
                            m_maxElapsedTime + ". " +
                            "Thread " + getThreadName());
        }
    }
}
