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

/**
 * Represents a task ready for execution.  Runs the wrapped task inside
 * a child CAL transaction when a parent transaction is given, records
 * its status (OK or the exception) and completes the CAL transaction.
 * Also checks the task start SLA and raises an alarm for tasks that run
 * longer than the configured max elapsed time.
 */
 class DecoratedTask<V> implements Callable<V>, ActiveTaskView {
    
    /* static */
    
    private static final ScheduledThreadPoolExecutor s_alarmThread = new ScheduledThreadPoolExecutor(
        1,
        new DaemonThreadFactory("nanny")
    );
    
    /**
     * One shared single-thread daemon scheduler runs the alarms for all tasks, so a slow alarm
     * delays the others.
     */
    private static final IMemTrace s_memTrace = MemTrace.getInstance();
    
    /* instance */
    
    private final CallableTask<V> m_wrapped;
    private final Options m_options;
    private final TaskExecutor m_executor;
    private final LoggingFuture<V> m_future;
    
    private volatile Thread m_runningThread;

    private final CrCalTransaction m_parentTrans;
    private final long m_childId;
    
    private final AtomicLong m_runawayDetected = new AtomicLong(0);
    /**
     * Taken when the task is constructed, so the start SLA also counts time spent in the queue.
     */
    private final long m_submitted = System.nanoTime();
    private final AtomicLong m_start = new AtomicLong();

    private final Object m_memTraceHandle;
    
    /* package */
    
    DecoratedTask(CallableTask<V> wrapped, Options options, TaskExecutor executor, LoggingFuture<V> future) {
        m_wrapped = wrapped;
        m_options = options;
        m_executor = executor;
        m_future = future;
        
        CrCalTransaction parentTrans = m_options == null ? null : m_options.getParentCalTransaction();
        if (parentTrans != null && parentTrans.isEnabled()) {
            m_parentTrans = parentTrans;
            // The child id is fixed at submit time so the parent can log its reference before the
            // task runs.
            m_childId = CrCalTransaction.generateNextId();
            
            if (m_parentTrans.shouldLogParentReferenceOnAdd()) {
                // -1, -1 stand for the child thread id and start time, which are not known until
                // the task starts.
                m_parentTrans.logParentToChildReference(m_childId, wrapped.getName(), -1, -1);
            }
        } else {
            m_parentTrans = null;
            m_childId = 0;
        }
        
        // Captured on the submitting thread so memory tracing can attribute the worker's
        // allocations to it.
        m_memTraceHandle = s_memTrace.getThreadAllocTracingHandle();
    }

    /* implementation of Callable interface */
    
    public V call() throws Exception {
        ExecutorPropertyBean config = m_executor.getConfigBean();
        Overrides overrides = m_options == null ? null : m_options.getOverrides();
        
        // check the SLA in case the task couldn't run on a thread immediately
        long taskStartSLA = getTaskStartSLA(config, overrides);
        if (taskStartSLA > 0) {
            // Nanoseconds to milliseconds: 2,500,000,000 ns gives 2500 ms, which is compared
            // against an SLA in ms.
            long delta = (System.nanoTime() - m_submitted) / 1000000;
            if (delta > taskStartSLA) {
                TaskExecutor.log(
                    LogLevel.ERROR,
                    "[%s] ExecutorTask expired while before processing has started.  The SLA was %d ms, and the elapsed time was %d ms.",
                    Thread.currentThread().getName(), taskStartSLA, delta
                );
                // An expired task returns null without running, so the future completes normally
                // with null and not with an exception. The future is still notified so that
                // waitUntilTaskStart() does not block.
                if (m_future != null) {
                    m_future.onTaskStart(null, 0, 0, 0);
                }
                return null;
            }
        }
        
        // set up an alarm to fire if we take more than a configured amount of time
        long maxElapsedTime = getMaxElapsedTime(config, overrides);
        FutureTask<?> alarm = null;
        if (maxElapsedTime > 0) {
            // The cast relies on ScheduledThreadPoolExecutor handing back a FutureTask subclass.
            alarm = (FutureTask<?>) s_alarmThread.schedule(
                new RunawayAlarm(maxElapsedTime),
                maxElapsedTime,
                TimeUnit.MILLISECONDS
            );
        }
        
        // Set before onTaskStart so elapsedTime is meaningful once the executor reports the task
        // as active.
        m_start.set(System.nanoTime());
        m_runningThread = Thread.currentThread();
        m_executor.onTaskStart(this);
        
        try {
            if (m_memTraceHandle != null) {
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
            
            // we got the OK inside our max elapsed time, stop the alarm
            if (alarm != null) {
                if (TaskExecutor.isDebugEnabled()) TaskExecutor.debug("[%s] alarm didn't pop and we're cancelling it", Thread.currentThread().getName());
                alarm.cancel(true);
                // Removing the task as well keeps cancelled alarms from piling up in the shared
                // scheduler's queue.
                s_alarmThread.remove(alarm);
                // Runaway state resets when the task finishes, even if the alarm already fired.
                m_runawayDetected.set(0);
            }
        }
    }
    
    private V innerCall() throws Exception {
        if (m_parentTrans == null) {
            try {
                // There is no parent, but we should still notify the
                //   future anyways to let it know that the task has started
                if (m_future != null) {
                    // Zeros mark the no-parent case; this still releases anyone waiting in
                    // waitUntilTaskStart.
                    m_future.onTaskStart(null, 0, 0, 0);
                }

                return m_wrapped.call();
            }
            finally {
                // This should auto-complete any transactions
                //   that are not closed upon completion
                //   of the task
                CalTransaction topTransaction =
                    CalTransactionHelper.getTopTransaction();
                if (topTransaction != null) {
                    // Completes only the top transaction left open, if there is one.
                    topTransaction.completed();
                }
            }
        }
        
        CalTransaction calTransaction = m_parentTrans.startChildTransaction(m_childId, m_wrapped == null ? null : m_wrapped.getName());
        try {
            if (m_future != null) {
                long childThreadId = CalServiceFactory.getCalService().getCalThreadId();
                long calStartTime = calTransaction.getTime();
                
                m_future.onTaskStart(m_parentTrans, m_childId, childThreadId, calStartTime);
            }
            
            V v = m_wrapped.call();
            // "0" is the success status; failures record the throwable and rethrow it unchanged.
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
    
    /* private */
    
    private long getTaskStartSLA(ExecutorPropertyBean config, Overrides overrides) {
        // An override wins only when it is flagged as set, so an override of 0 can turn the check
        // off for one task.
        return overrides != null && overrides.isTaskStartSLAOverridden() ? overrides.getTaskStartSLA() : config.getTaskStartSLA();
    }
    
    private long getMaxElapsedTime(ExecutorPropertyBean config, Overrides overrides) {
        return overrides != null && overrides.isMaxElapsedTimeOverridden() ? overrides.getMaxElapsedTime() : config.getMaxElapsedTime();
    }
    
    /* implementation of ActiveTaskView interface */
    
    public String getId() {
        return m_wrapped.getName();
    }

    public boolean isRunaway() {
        return m_runawayDetected.get() > 0;
    }
    
    public long elapsedTime() {
        // Until call() sets the start, m_start is 0 and this returns nonsense.
        return (System.nanoTime() - m_start.get()) / 1000000;
    }
    
    public String getThreadName() {
        Thread t = m_runningThread;
        return t == null ? null : t.getName();
    }
    
    /* nested types */
    
    private class RunawayAlarm implements Runnable {
        
        private final long m_maxElapsedTime;
        
        RunawayAlarm(long maxElapsedTime) {
            m_maxElapsedTime = maxElapsedTime;
        }
        
        public void run() {
            String threadName = getThreadName();
            
            if (TaskExecutor.isDebugEnabled()) TaskExecutor.debug("[%s] runaway task alarm popped for %s; runaway time: %d", threadName, super.toString(), m_runawayDetected.get());
            
            // record when the runaway was detected
            m_runawayDetected.set(System.currentTimeMillis());
            TaskExecutor.log(
                LogLevel.WARN,
                "TaskExecutor (ID = " + m_executor.getName() +") " + 
                "A possible runaway thread has been detected. " +
                "It has exceeded the max runaway elapsed time threshold set to " + m_maxElapsedTime + 
                ". Thread " + getThreadName()
            );
        }
    }
}
