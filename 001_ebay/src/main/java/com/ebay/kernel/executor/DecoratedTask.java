package com.ebay.kernel.executor;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.kernel.cmdrunner.CrCalTransaction;
import com.ebay.kernel.context.ApplicationContext;
import com.ebay.kernel.memtrace.IMemTrace;
import com.ebay.kernel.memtrace.MemTrace;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object represents a <em>decorated</em> task wrapping the customer's task. We gather additional information
 * about the yet to be executed task in the submitting thread, so that it can be applied in the executing thread.
 */
class DecoratedTask<V> implements Callable<V>, ActiveTaskView
{
    /**
     * This scheduled thread implements the maxElapsedTime policy.  If this pops, then we
     * consider this task a runaway.
     */
    private static final ScheduledThreadPoolExecutor s_alarmThread = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory("nanny"));

    /**
     * Maintain a reference to the memtrace API, so we can start/stop memory tracing around execution.
     */
    private static final IMemTrace s_memTrace = MemTrace.getInstance();

    private static final Logger s_logger = LoggerFactory.getLogger(DecoratedTask.class);

    /**
     * This is the actual task submitted by the customer.  It can be identified by `getName`;
     */
    private final CallableTask<V> m_wrapped;

    /**
     * Options specific to this task object.  Will be null if no options were given.
     */
    private final Options m_options;

    /**
     * This is the {@link TaskExecutor} within which this task is running. It is
     * remembered only for the sake of notifying the executor of task-lifecycle
     * events.
     */
    private final TaskExecutor m_executor;

    /**
     * This is the future for marshalling the returned results.
     */
    private final LoggingFuture<V> m_future;

    /**
     * The thread executing the wrapped task; null when the task is not running.
     */
    private volatile Thread m_runningThread;

    /**
     * The enabled parent transaction given in the options, or null if there is none.
     */
    private final CrCalTransaction m_parentTrans;

    /**
     * When created with an enabled parent transaction, this fields holds the symbolic transaction ID for a
     * reference point in the Cal stream.  Otherwise this field is 0.
     * This value is used to reference this sub-transaction when it starts if this decorated
     * task is marshalled across threads to a difference CAL stream.
     */
    private final long m_childId;

    /**
     * Holds 0 while no runaway is seen; otherwise it holds the wall-clock millis at which the
     * alarm fired.
     */
    private final AtomicLong m_runawayDetected = new AtomicLong(0);

    /**
     * The nanoTime when this decorated task is constructed (prior to execution).
     */
    private final long m_submitted = System.nanoTime();

    /**
     * Represents the {@link #call()} start time.
     */
    private final AtomicLong m_start = new AtomicLong();

    /**
     * Mechanism for tracing allocation information for this task execution.
     */
    private final Object m_memTraceHandle;

    /**
     * The correlation id taken from the parent or top transaction, if any.
     */
    private final String m_correlationId;

    private final String m_transactionName;

    /**
     * Task-specific context that has been saved from the submitting thread needs to be restored
     * inside the executor thread.
     */
    private final ApplicationContext.ContextMemento m_applicationContextMemento;

    /**
     * Creates the decorated task in the submitting thread.
     *
     * @param wrapped The actual task submitted by the customer. It can be identified by `getName`;
     * @param options Options specific to this task object. Will be null if no options were given.
     * @param executor This is the {@link TaskExecutor} within which this task is running. It is
     * remembered only for the sake of notifying the executor of task-lifecycle
     * events.
     * @param future This is the future for marshalling the returned results.
     */
    DecoratedTask(CallableTask<V> wrapped, Options options, TaskExecutor executor, LoggingFuture<V> future)
    {
        m_wrapped = wrapped;
        m_options = options;
        m_executor = executor;
        m_future = future;

        String correlationId = null;
        String transactionName = "MTCaller";
        ApplicationContext.ContextMemento applicationContextMemento = null;

        // Do we have an incoming transaction?  Currently, the only way for this to enter is explicitly as an option.
        CrCalTransaction parentTrans = m_options == null ? null : m_options.getParentCalTransaction();
        if (parentTrans != null && parentTrans.isEnabled())
        {
            m_parentTrans = parentTrans;
            // The id is taken in the submitting thread, so the parent's log can point to this
            // child before it runs on another thread.
            m_childId = CrCalTransaction.generateNextId();
            if (m_parentTrans.shouldLogParentReferenceOnAdd())
            {
                m_parentTrans.logParentToChildReference(m_childId, wrapped.getName(), -1, -1);
            }

            // Take the parent's context memento, correlation id, and main transaction name.
            applicationContextMemento =  m_parentTrans.getApplicationContextMemento();
            correlationId = parentTrans.getCorrelationId();
            transactionName = m_parentTrans.getMainTransactionName();
        }
        else
        {
            // No parent transaction; use of the child id is protected by the parent transaction null check.
            m_parentTrans = null;
            // A childId of 0 is only passed on together with a null parent.
            m_childId = 0;

            // Take the correlation id from the current top transaction, if any.
            CalTransaction rootTransaction = CalTransactionHelper.getTopTransaction();
            if (rootTransaction != null)
            {
                correlationId = rootTransaction.getCorrelationId();
            }

            // --- `getTransactionName` handles the case where the root transaction is null.
            transactionName = CrCalTransaction.getTransactionName(rootTransaction);

            // Take a snapshot of the application context to reapply in the executing thread.
            applicationContextMemento = ApplicationContext.saveToMemento();
        }

        m_correlationId = correlationId;
        m_transactionName = transactionName;
        m_applicationContextMemento = applicationContextMemento;

        // --- MemTrace
        m_memTraceHandle = s_memTrace.getThreadAllocTracingHandle();
    }

    /**
     * This method executes the customer's task.
     */
    @Override
    public V call() throws Exception
    {
        // Drop the task if it waited longer than its start SLA
        final ExecutorPropertyBean config = m_executor.getConfigBean();
        final Overrides overrides = m_options == null ? null : m_options.getOverrides();
        final long taskStartSLA = getTaskStartSLA(config, overrides);
        if (taskStartSLA > 0)
        {
            // nanoTime deltas are turned into milliseconds. For example, a 2,500,000,000 ns wait
            // gives 2500 ms.
            final long delta = (System.nanoTime() - m_submitted)/1000000;
            if (delta > taskStartSLA)
            {
                s_logger.error("[{}] ExecutorTask expired while before processing has started.  The SLA was {} ms, and the elapsed time was {} ms.", Thread.currentThread().getName(), taskStartSLA, delta);
                // An expired task is dropped and returns null without running; the executor's
                // onTaskStart/onTaskComplete hooks are never called for it. The future is still
                // notified so that waitUntilTaskStart() does not block.
                if (m_future != null)
                {
                    m_future.onTaskStart(null, 0, 0, 0);
                }
                return null;
            }
        }
        
        // Setup an alarm to warn about a possible runaway thread.
        final long maxElapsedTime = getMaxElapsedTime(config, overrides);
        @SuppressWarnings({"rawtypes", "unchecked" })
        RunawayAlarm tt = null;
        FutureTask<?> alarm = null;
        if (maxElapsedTime > 0)
        {
            tt = new RunawayAlarm(maxElapsedTime);
            // The alarm is scheduled before the start time is recorded, so it may fire a little
            // earlier than maxElapsedTime after the task's real start.
            alarm = (FutureTask)s_alarmThread.schedule(tt, maxElapsedTime, TimeUnit.MILLISECONDS);
        }

        Object o;

        // Record start and running thread, then inform the executor that the task has started.
        m_start.set(System.nanoTime());
        // This is set before onTaskStart, so the executor can already see the thread name through
        // getThreadName().
        m_runningThread = Thread.currentThread();
        m_executor.onTaskStart(this);

        try
        {
            // Begin allocation tracing for this thread.
            if (m_memTraceHandle != null)
            {
                s_memTrace.startSubThreadAllocTracing(m_memTraceHandle);
            }

            try
            {
                o = innerCall();
            }
            finally
            {
                // End allocation tracing for this thread
                if (m_memTraceHandle != null)
                {
                    // Tracing stops in a finally block, so a task that throws does not leave
                    // tracing active on this pooled thread.
                    s_memTrace.stopSubThreadAllocTracing();
                }
            }
        }
        finally
        {
            // Inform the executor that the task has completed, whether it returned or threw.
            m_executor.onTaskComplete(this);

            // This is cleared after onTaskComplete, so the executor can still read the thread name
            // during that callback.
            m_runningThread = null;

            // Cancel and remove the alarm if one was scheduled, and clear the runaway flag.
            if (alarm != null)
            {
                if (s_logger.isDebugEnabled())
                {
                    s_logger.debug("[{}] alarm didn't pop and we're cancelling it", Thread.currentThread().getName());
                }
                // cancel(true) may interrupt the nanny thread if the alarm is running; remove()
                // drops the cancelled entry from the scheduler queue.
                alarm.cancel(true);
                s_alarmThread.remove(alarm);
                // The runaway flag is cleared only when an alarm existed, so a task without an
                // alarm never sets the flag at all.
                m_runawayDetected.set(0);
            }
        }

        // If innerCall threw, the exception has already left through the finally blocks, so o is
        // always assigned here.
        return (V)o;
    }

    /**
     * Runs the wrapped task inside a CAL transaction with the saved application context applied.
     *
     * @return This value is returned by the wrapped Callable.
     * @throws Exception This is the exception from customer's Callable.
     */
    private V innerCall() throws Exception
    {
        // Start a child transaction of the parent, or a new transaction if there is no parent.
        CalTransaction calTransaction;
        if (m_parentTrans != null)
        {
            calTransaction = m_parentTrans.startChildTransaction(m_childId, m_wrapped.getName());
        }
        else
        {
            calTransaction = CalTransactionFactory.create("EXEC");
            calTransaction.setName(m_transactionName);
            calTransaction.setCorrelationId(m_correlationId);
        }

        try
        {
            // Apply the parent application context thread local information.
            ApplicationContext.restoreFromMemento(m_applicationContextMemento);
            if (m_future != null)
            {
                if (m_parentTrans != null)
                {
                    long childThreadId = CalServiceFactory.getCalService().getCalThreadId();
                    long calStartTime = calTransaction.getTime();
                    m_future.onTaskStart(m_parentTrans, m_childId, childThreadId, calStartTime);
                }
                else
                {
                    m_future.onTaskStart(null, 0, 0, 0);
                }
            }

            V v = m_wrapped.call();
            // A status of "0" marks a successful completion in the transaction.
            calTransaction.setStatus("0");
            return v;
        }
        catch (Exception e)
        {
            calTransaction.setStatus(e);
            throw e;
        }
        catch (Error e)
        {
            calTransaction.setStatus(e);
            throw e;
        }
        finally
        {
            // completed() always runs, including when the call throws.
            calTransaction.completed();
            ApplicationContext.reset();
        }
    }

    private long getTaskStartSLA(ExecutorPropertyBean config, Overrides overrides)
    {
        // An override replaces the config value only when it is flagged as overridden, so a
        // default value left in the overrides is ignored.
        return (overrides != null && overrides.isTaskStartSLAOverridden()) ? overrides.getTaskStartSLA() : config.getTaskStartSLA();
    }

    private long getMaxElapsedTime(ExecutorPropertyBean config, Overrides overrides)
    {
        return (overrides != null && overrides.isMaxElapsedTimeOverridden()) ? overrides.getMaxElapsedTime() : config.getMaxElapsedTime();
    }

    /** {@inheritDoc} */
    @Override
    public String getId()
    {
        return m_wrapped.getName();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRunaway()
    {
        return m_runawayDetected.get() > 0;
    }

    /** {@inheritDoc} */
    @Override
    public long elapsedTime()
    {
        // If the task has not started, m_start is 0, and the result is nanoTime/1e6, which is not
        // a real elapsed time.
        return (System.nanoTime() - m_start.get())/1000000;
    }

    /** {@inheritDoc} */
    @Override
    public String getThreadName()
    {
        // Read the volatile reference once, since it may be nulled concurrently.
        final Thread t = m_runningThread;
        // The thread may have been nulled by call() between the alarm firing and this read; null
        // then means the task finished.
        return t == null ? null : t.getName();
    }

    /**
     * Alarm scheduled when the task starts.  If it pops before the task completes,
     * the task is marked as a runaway and a warning is logged.
     */
    private class RunawayAlarm implements Runnable
    {
        private final long m_maxElapsedTime;

        RunawayAlarm(long maxElapsedTime)
        {
            m_maxElapsedTime = maxElapsedTime;
        }

        /**
         * Called when this thread activates after the maxElapsedTime milliseconds has elapsed.
         * If this popped, then we consider this task a runaway task.
         */
        @Override
        public void run()
        {
            // Get the name of the thread that has been running so long. If this is
            // null, then the task finished.
            String name = getThreadName();
            if (s_logger.isDebugEnabled())
            {
                s_logger.debug("[{}] runaway task alarm popped for {}; runaway time: {}", name, super.toString(), m_runawayDetected.get());
            }

            // Record the time the runaway was detected.
            m_runawayDetected.set(System.currentTimeMillis());

            s_logger.warn(
                    new StringBuilder()
                    .append("TaskExecutor (ID = ").append(m_executor.getName()).append(") ")
                    .append("A possible runaway thread has been detected. ")
                    .append("It has exceeded the max runaway elapsed time threshold set to ").append(m_maxElapsedTime).append(". ")
                    .append("Thread ").append(getThreadName())
                    .toString());
        }
    }
}
