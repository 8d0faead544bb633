package com.ebay.kernel.executor;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.cmdrunner.CrCalTransaction;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TaskExecutor offers the ability to execute a {@link CallableTask} or {@link RunnableTask}
 * in a thread pool associated with this instance.
 * <p>
 * An instance of <em>TaskExecutor</em> can be instantiated by calling
 * {@link #newExecutor(ExecutorPropertyBean)} where the
 * configuration parameters are supplied by an {@link ExecutorPropertyBean} instance.
 * The number of threads in the pool and the type of queue is controlled by the <em>type</em>
 * parameter in <em>ExecutorPropertyBean</em>:
 * <ul>
 * <li>{@link ExecutorType#CACHED} - a TaskExecutor in this mode is effectively a thread factory.
 * If more threads are needed, new ones are created (up to Integer.MAX_VALUE) and idle ones are
 * terminated after the idle timeout expires.
 * This implementation uses {@link SynchronousQueue} to queue tasks.</li>
 *
 * <li>{@link ExecutorType#FIXED} - a fixed size pool executes a fixed number of threads.
 * The number of threads is set by the <em>core size</em>.
 * This implementation uses {@link LinkedBlockingQueue} with unbounded capacity.
 * </li>
 *
 * <li>{@link ExecutorType#BOUNDED} - this implementation uses
 * {@link ArrayBlockingQueue} with capacity determined by <em>queue size</em>.
 * The maximum number of threads is determined by <em>maxSize</em>.
 * If the queue is full and the number of threads is already equal
 * to the max size, a RejectedExecutionException is thrown.
 * </li>
 * </ul>
 * <p>
 * TaskExecutor wraps each task that is submitted to it with a {@link DecoratedTask}
 * object.  Refer to {@link Options} for details on the options applied to each task.
 * <p>
 * A {@link Registry} class is included which maintains a list of all {@link TaskExecutorView}
 * instances which have been created and not yet terminated.
 *
 * @see TaskExecutorView
 * @see DecoratedTask
 * @see Options
 * @see LoggingFuture
 */
public final class TaskExecutor extends ThreadPoolExecutor implements ExecutorService, TaskExecutorView
{
    /** property configuration for this TaskExecutor */
    private final ExecutorPropertyBean m_config;

    /** tasks which are currently active */
    private final Map<ActiveTaskView, ActiveTaskView> m_activeTasks = new ConcurrentHashMap<ActiveTaskView, ActiveTaskView>();

    /** singleton logger used by all executors for logging */
    private static final Logger s_logger = Logger.getInstance(TaskExecutor.class);

    /**
     * Public factory method to allow instantiation of a new TaskExecutor instance.
     * If the <em>type</em> parameter is specified as CACHED, then the
     * <em>maximum size</em> and <em>core size</em> in the configuration bean are ignored.
     * In this case, the pool will grow up to Integer.MAX_VALUE to fulfill requests and will
     * time out idle threads.
     *
     * @param config configuration bean
     * @return a new TaskExecutor instance
     */
    public static TaskExecutor newExecutor(ExecutorPropertyBean config)
    {
        TaskExecutor instance = null;
        switch (config.getType()) {
            case CACHED:
                // A core size of 0 with a SynchronousQueue means no task is ever queued: each
                // submission goes to an idle thread or a new one, and every thread can time out
                // when idle.
                instance = new TaskExecutor(0, Integer.MAX_VALUE, config.getIdleTimeout(),
                        new SynchronousQueue<Runnable>(), config);
                break;
            case BOUNDED:
                // Threads above the core size are created only when the ArrayBlockingQueue is
                // full; when the queue is full and maxSize threads already exist, the submission
                // is rejected.
                instance = new TaskExecutor(config.getCoreSize(), config.getMaxSize(), config.getIdleTimeout(),
                        new ArrayBlockingQueue<Runnable>(config.getQueueSize()), config);
                break;
            case FIXED:
                // Core and max are equal and the queue is unbounded, so the pool never grows
                // beyond core size and the keep-alive of 0 has no effect on core threads.
                instance = new TaskExecutor(config.getCoreSize(), config.getCoreSize(), 0L,
                        new LinkedBlockingQueue<Runnable>(), config);
                break;
            // An unrecognised type returns null rather than throwing.
            default: // do nothing
        }
        return instance;
    }

    /**
     * Constructor used by {@link #newExecutor(ExecutorPropertyBean)}.
     *
     * @param corePoolSize       core pool size
     * @param maximumPoolSize    maximum pool size
     * @param keepAliveTimeInMs  max keep alive time in milliseconds
     * @param workQueue          blocking queue used to hold tasks before they are executed
     * @param config             configuration bean
     */
    private TaskExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTimeInMs, BlockingQueue<Runnable> workQueue,
               ExecutorPropertyBean config)
    {
        // The pool is named after the config id through the thread factory, and its creation count
        // is reported later by getTotalCreatedThreadCount.
        super(corePoolSize, maximumPoolSize, keepAliveTimeInMs, TimeUnit.MILLISECONDS, workQueue, new DaemonThreadFactory(config.getId()));
        m_config = config;
        // The listener is attached only after the superclass has been built, so changes to the
        // bean resize the live pool from then on.
        addVetoableChangeListener();
        // The executor is registered as soon as it is constructed, and it leaves the registry only
        // through terminated(); an executor that is never shut down stays listed.
        Registry.add(this);
    }

    @Override
    public ExecutorType getType()
    {
        return m_config.getType();
    }

    /**
     * Get the bean that this TaskExecutor uses for configuration
     * properties.  Note that changes made to the bean will be
     * acted upon and therefore change the behavior of this executor.
     *
     * @return configuration bean
     */
    public ExecutorPropertyBean getConfigBean()
    {
        return this.m_config;
    }

    /**
     * Add a vetoable change listener to the bean so that we can reset the
     * underlying thread executor parameters (e.g. if targetSize or idleTimeout
     * is changed after creation).
     *
     * Note that the queue size and the type can only be set when the executor
     * is created and cannot be changed afterwards.
     */
    @SuppressWarnings("synthetic-access")
    private void addVetoableChangeListener()
    {
        VetoableChangeListener listener = new VetoableChangeListener()
        {
            @Override
            public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
            {
                // Throwing PropertyVetoException rejects the change before the bean stores it, so
                // the bean and the pool settings stay in agreement.
                BeanPropertyInfo propertyInfo = BaseConfigBean.getBeanPropertyInfo(evt);

                ExecutorType type = getType();

                if (propertyInfo == ExecutorPropertyBean.MAX_SIZE) {
                    if (type == ExecutorType.BOUNDED) {
                        int maxSize = (Integer) evt.getNewValue();
                        // This has an effect only for BOUNDED, because CACHED is fixed at
                        // Integer.MAX_VALUE and FIXED ties max to core.
                        TaskExecutor.this.setMaximumPoolSize(maxSize);
                    } else {
                        throw new PropertyVetoException("maxSize is supported only for bounded thread pools", evt);
                    }
                }
                else if (propertyInfo == ExecutorPropertyBean.CORE_SIZE) {
                    if (type == ExecutorType.BOUNDED || type == ExecutorType.FIXED) {
                        int targetSize = (Integer) evt.getNewValue();
                        // For FIXED the maximum is raised first when the new core size exceeds it,
                        // because the core size may not be larger than the maximum.
                        if (type == ExecutorType.FIXED && targetSize > TaskExecutor.this.getMaximumPoolSize())
                            TaskExecutor.this.setMaximumPoolSize(targetSize);
                        TaskExecutor.this.setCorePoolSize(targetSize);
                    } else {
                        throw new PropertyVetoException("targetSize is supported only for bounded or fixed thread pools", evt);
                    }
                }
                else if (propertyInfo == ExecutorPropertyBean.IDLE_TIMEOUT) {
                    if (type == ExecutorType.CACHED || type == ExecutorType.BOUNDED) {
                        long timeout = (Long) evt.getNewValue();
                        // FIXED is vetoed because its pool was built with a keep-alive of 0, and
                        // core threads there are expected to stay alive.
                        TaskExecutor.this.setKeepAliveTime(timeout, TimeUnit.MILLISECONDS);
                    } else {
                        throw new PropertyVetoException("idleTimeout is supported only for cached or bounded thread pools", evt);
                    }
                }
                else if (propertyInfo == ExecutorPropertyBean.QUEUE_SIZE) {
                    // The queue object is created once in newExecutor with its capacity, so a new
                    // size could never reach the existing pool.
                    throw new PropertyVetoException("queue size cannot be changed once an executor has been instantiated", evt);
                }
                else if (propertyInfo == ExecutorPropertyBean.TYPE) {
                    throw new PropertyVetoException("type cannot be changed once an executor has been instantiated", evt);
                }
            }
        };

        m_config.addVetoableChangeListener(listener);
    }

    public LoggingFuture<Object> add(RunnableTask task, Options options)
    {
        // A RunnableTask is adapted to return null, so both kinds of task go through the same
        // decorated submission path.
        return add(new Adapter(task), options);
    }

    public <V> LoggingFuture<V> add(CallableTask<V> task, Options options)
    {
        LoggingFuture<V> future = new LoggingFuture<V>(task);
        // The LoggingFuture is created before submission and handed to the DecoratedTask, then
        // linked to the pool's future; the task can therefore reach its own future even before
        // setFuture runs.
        future.setFuture(super.submit(new DecoratedTask<V>(task, options, this, future)));
        return future;
    }

    public <V> List<LoggingFuture<V>> executeAll(Collection<? extends CallableTask<V>> tasks, Options options)
            throws InterruptedException
    {
        return executeAll(tasks, options, false);
    }

    public <V> List<LoggingFuture<V>> executeAll(Collection<? extends CallableTask<V>> tasks, Options options,
                                                 boolean mayInterruptIfCancelled) throws InterruptedException {
        if (tasks == null)
            throw new NullPointerException();
        int size = tasks.size();
        List<LoggingFuture<V>> futures = new ArrayList<LoggingFuture<V>>(size);
        List<Callable<V>> dts = new ArrayList<Callable<V>>(size);
        for (CallableTask<V> task : tasks) {
            LoggingFuture<V> future = new LoggingFuture<V>(task);
            dts.add(new DecoratedTask<V>(task, options, TaskExecutor.this, future));
            futures.add(future);
        }
        List<Future<V>> wrapped = new ArrayList<Future<V>>(dts.size());
        boolean done = false;
        try {
            for (Callable<V> t : dts) {
                // Each task is wrapped in a FutureTask and passed to execute instead of submit, so
                // the same FutureTask object is the one attached to the LoggingFuture.
                FutureTask<V> f = new FutureTask<V>(t);
                wrapped.add(f);
                // If execute throws, wrapped holds only the tasks submitted so far, and the
                // finally block attaches and cancels just those.
                execute(f);
            }
            for (Future<V> f : wrapped)
                if (!f.isDone())
                    try {
                        // The result is ignored on purpose; each task's value or failure is read
                        // later through its LoggingFuture. Only InterruptedException escapes, and
                        // it leaves done false so the rest are cancelled.
                        f.get();
                    } catch (CancellationException ignore) {
                    } catch (ExecutionException ignore) {
                    }
            // Reaching this point means every task has finished, so nothing is cancelled in
            // finally.
            done = true;
            return futures;
        } finally {
            // only tasks that were actually submitted have a future to attach
            for (int i = 0; i < wrapped.size(); i++)
                futures.get(i).setFuture(wrapped.get(i));
            if (!done)
                for (Future<V> f : wrapped)
                    f.cancel(mayInterruptIfCancelled);
        }
    }

    public <V> List<LoggingFuture<V>> executeAll(Collection<? extends CallableTask<V>> tasks, Options options,
                                                 long timeout, TimeUnit unit) throws InterruptedException {
        return executeAll(tasks, options, timeout, unit, false);
    }

    public <V> List<LoggingFuture<V>> executeAll(Collection<? extends CallableTask<V>> tasks, Options options,
                                                 long timeout, TimeUnit unit, boolean mayInterruptIfCancelled)
            throws InterruptedException
    {
        if (tasks == null || unit == null)
            throw new NullPointerException();
        int size = tasks.size();
        List<LoggingFuture<V>> futures = new ArrayList<LoggingFuture<V>>(size);
        List<Callable<V>> dts = new ArrayList<Callable<V>>(size);
        for (CallableTask<V> task : tasks) {
            LoggingFuture<V> future = new LoggingFuture<V>(task);
            dts.add(new DecoratedTask<V>(task, options, TaskExecutor.this, future));
            futures.add(future);
        }
        // The whole budget is turned into nanoseconds once and then reduced by the measured
        // elapsed time after each step, so submitting and waiting both draw on the same deadline.
        // For example, 2 seconds becomes 2,000,000,000 ns, and 300 ms spent submitting leaves
        // 1,700,000,000 ns for waiting.
        long nanos = unit.toNanos(timeout);
        List<Future<V>> wrapped = new ArrayList<Future<V>>(dts.size());
        boolean done = false;
        try {
            // Every FutureTask is built before any is submitted, so the finally block can pair all
            // size entries of futures with wrapped by index, even when the loop returns early.
            for (Callable<V> t : dts)
                wrapped.add(new FutureTask<V>(t));

            long lastTime = System.nanoTime();
            Iterator<Future<V>> it = wrapped.iterator();
            while (it.hasNext()) {
                execute((Runnable)(it.next()));
                long now = System.nanoTime();
                nanos -= now - lastTime;
                lastTime = now;
                // Once the budget is spent partway through submission, the remaining tasks are
                // never executed; because done stays false, the finally block cancels all of them,
                // including those already running.
                if (nanos <= 0L)
                    return futures;
            }

            for (Future<V> f : wrapped) {
                if (!f.isDone()) {
                    // This is checked again before each wait because an earlier get may have used
                    // up exactly the remaining budget.
                    if (nanos <= 0L)
                        return futures;
                    try {
                        // Each wait is limited to the time left, not to the original timeout, so
                        // the whole call cannot run longer than the caller's deadline.
                        f.get(nanos, TimeUnit.NANOSECONDS);
                    } catch (CancellationException ignore) {
                    } catch (ExecutionException ignore) {
                    } catch (TimeoutException toe) {
                        // A timeout returns with done still false, so every task still pending is
                        // cancelled in finally; the caller then sees cancelled futures rather than
                        // late results.
                        return futures;
                    }
                    long now = System.nanoTime();
                    nanos -= now - lastTime;
                    lastTime = now;
                }
            }
            done = true;
            return futures;
        } finally {
            // This runs on every exit path, including early returns and exceptions, so each
            // returned LoggingFuture is always linked to its FutureTask before the caller sees it.
            for (int i = 0; i < size; i++)
                futures.get(i).setFuture(wrapped.get(i));
            // Cancelling a task that has already finished has no effect, so only unfinished work
            // is stopped here.
            if (!done)
                for (Future<V> f : wrapped)
                    f.cancel(mayInterruptIfCancelled);
        }
    }

    public <V> List<LoggingFuture<V>> addAll(Collection<? extends CallableTask<V>> tasks, Options options)
    {
        int size = tasks.size();
        List<LoggingFuture<V>> futures = new ArrayList<LoggingFuture<V>>(size);
        // for each task, create a new Future and add the future to the list
        for (CallableTask<V> task : tasks) {
            LoggingFuture<V> future = add(task, options);
            futures.add(future);
        }

        return futures;
    }

    @Override
    protected void terminated() {
        super.terminated();
        // Removal happens only after full termination, not at shutdown(), so an executor that is
        // draining tasks is still listed.
        Registry.remove(this);
    }

    void onTaskStart(DecoratedTask<?> task)
    {
        // track the task as active
        if (isDebugEnabled())
            debug("[%s] adding %s into the active task list", Thread.currentThread().getName(), task);
        // The map is used as a concurrent set, keyed by the task itself; tasks are added and
        // removed from worker threads without locking.
        m_activeTasks.put(task, task);
        if (isDebugEnabled())
            debug("[%s] active task list size: %d", Thread.currentThread().getName(), m_activeTasks.size());
    }

    void onTaskComplete(DecoratedTask<?> task)
    {
        // the task is no longer active
        if (isDebugEnabled())
            debug("[%s] taking %s out of the active task list...", Thread.currentThread().getName(), task);
        m_activeTasks.remove(task);
        if (isDebugEnabled())
            debug("[%s] active task list size: %d", Thread.currentThread().getName(), m_activeTasks.size());
    }

    @Override
    public Collection<ActiveTaskView> getActiveTasks()
    {
        // The view is live but read-only, so callers see tasks start and finish without being able
        // to change the tracking.
        return Collections.unmodifiableCollection(m_activeTasks.keySet());
    }

    /**
     * Use this task in cases where you are grouping transactions in the worker thread using a try/catch/finally
     *
     * @return a new <em>CrCalTransaction</em>
     */
    public CrCalTransaction createGroupingTransaction()
    {
        return new CrCalTransaction(false);
    }

    @Override
    public String getName()
    {
        return m_config.getId();
    }

    @Override
    public int getQueueSize()
    {
        return getQueue().size();
    }

    @Override
    public int getMaxQueueSize()
    {
        ExecutorType type = getType();
        // CACHED hands each task straight to a thread and holds none, FIXED's queue is unbounded,
        // and BOUNDED reports the configured capacity.
        if (type == ExecutorType.CACHED)
            return 0;
        else if (type == ExecutorType.FIXED)
            return Integer.MAX_VALUE;
        else
            return m_config.getQueueSize();
    }

    @Override
    public int getActiveCount()
    {
        // This counts tracked DecoratedTasks, not pool threads, so it can differ from the
        // superclass figure for a short time around task start and end.
        return m_activeTasks.size();
    }

    @Override
    public long getMaxElapsedTime()
    {
        return m_config.getMaxElapsedTime();
    }

    @Override
    public int getTotalCreatedThreadCount()
    {
        // This cast relies on the constructor always installing a DaemonThreadFactory.
        return ((DaemonThreadFactory) getThreadFactory()).getCurrentCreateCount();
    }

    /**
     * Get the singleton static logger used by all TaskExecutor instances
     *
     * @return logger
     */
    static Logger getLogger()
    {
        return s_logger;
    }

    /**
     * Log a message using the singleton static logger used by
     * all instances of TaskExecutor.
     * This method behaves like
     * {@link String#format(String, java.lang.Object[])}.
     *
     * @param format
     *      The format string
     * @param args
     *      The list of arguments passed to the formatter. If there are
     *      more arguments than required by the format string, the
     *      additional arguments are ignored.
     */
    public static void debug(String format, Object... args)
    {
        log(LogLevel.DEBUG, format, args);
    }

    /**
     * Log a message of a given level using the singleton static
     * logger used by all instances of TaskExecutor.
     * This method behaves like
     * {@link String#format(String, java.lang.Object[])}.
     *
     * @param level
     *      The log level
     * @param format
     *      The format string
     * @param args
     *      The list of arguments passed to the formatter. If there are
     *      more arguments than required by the format string, the
     *      additional arguments are ignored.
     */
    public static void log(LogLevel level, String format, Object... args)
    {
        // The message is formatted even when the level is disabled, which is why the callers check
        // isDebugEnabled first.
        String message = String.format(format, args);
        s_logger.log(level, message);
    }

    /**
     * Is the logger used by all instances of TaskExecutor
     * enabled for the log level DEBUG?
     *
     * @return true if debug is enabled, otherwise false
     */
    public static boolean isDebugEnabled()
    {
        return isLogEnabled(LogLevel.DEBUG);
    }

    /**
     * Is the logger used by all instances of TaskExecutor
     * enabled for the requested level?
     *
     * @param level log level (e.g. DEBUG, INFO, WARN, etc)
     * @return true if logging is enabled for this instance
     */
    public static boolean isLogEnabled(LogLevel level)
    {
        return s_logger.isLogEnabled(level);
    }

    /**
     * Class that adapts a {@link RunnableTask} into a {@link CallableTask}.
     */
    static class Adapter implements CallableTask<Object>
    {
        private final RunnableTask m_runnable;

        public Adapter(RunnableTask runnable)
        {
            m_runnable = runnable;
        }

        @Override
        public Object call() throws Exception
        {
            m_runnable.run();
            return null;
        }

        @Override
        public String getName()
        {
            return m_runnable.getName();
        }

        RunnableTask getWrapped()
        {
            return m_runnable;
        }
    }

    /**
     * The Registry class maintains a list of all
     * TaskExecutors that have not been shutdown.
     * <p>
     * Note that any executor which has been created
     * but not yet shutdown will be maintained in this
     * list.  Therefore it is the responsibility of
     * the developer tidy up and make sure they explicitly
     * shutdown instances of TaskExecutor if they are
     * short-lived.
     */
    public static class Registry
    {
        /**
         * A concurrent queue lets executors register and leave from any thread without locking,
         * and it allows iteration while that happens.
         */
        private static final Collection<TaskExecutorView> s_executors = new ConcurrentLinkedQueue<TaskExecutorView>();
        private static final AtomicInteger s_created = new AtomicInteger(0);
        private static final AtomicInteger s_shutdown = new AtomicInteger(0);

        /**
         * Add a TaskExecutor to the list.
         *
         * @param executor TaskExecutor instance
         */
        private static void add(TaskExecutorView executor)
        {
            // Both counters change only when the collection really changed, so adding or removing
            // the same executor twice is not counted twice.
            if (s_executors.add(executor)) {
                s_created.incrementAndGet();
            }
        }

        /**
         * Remove a TaskExecutor from the list.
         *
         * @param executor TaskExecutor instance
         */
        private static void remove(TaskExecutorView executor)
        {
            if (s_executors.remove(executor)) {
                s_shutdown.incrementAndGet();
            }
        }

        /**
         * Get a list of all registered (and not yet shutdown) TaskExecutors.
         *
         * @return unmodifiable collection of registered TaskExecutors
         */
        public static Collection<TaskExecutorView> getAllExecutors()
        {
            return Collections.unmodifiableCollection(s_executors);
        }

        /**
         * Get the total number of TaskExecutors that have been created since this class was loaded into the VM.
         *
         * @return number of TaskExecutors created
         */
        public static int getCreatedCount()
        {
            return s_created.get();
        }

        /**
         * Get the total number of TaskExecutors that have been shutdown since this class was loaded into the VM.
         *
         * @return number of TaskExecutors shutdown
         */
        public static int getShutdownCount()
        {
            return s_shutdown.get();
        }
    }
}
