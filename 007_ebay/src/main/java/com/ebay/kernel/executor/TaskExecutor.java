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
 * Thread pool executor that runs decorated tasks, keeps track of the tasks
 * currently running and registers itself in the executor registry.
 */
public final class TaskExecutor extends ThreadPoolExecutor implements ExecutorService, TaskExecutorView {
    private final ExecutorPropertyBean m_config;
    private final Map<ActiveTaskView, ActiveTaskView> m_activeTasks = new ConcurrentHashMap<ActiveTaskView, ActiveTaskView>();

    /**
     * Creates a new TaskExecutor with the type specified in the config bean. If the config
     * bean specifies a cached thread pool, a synchronous queue is used in order to create
     * new threads. If the config specifies a fixed thread pool, an unbounded queue is used
     * and threads are created immediately up to the number of target threads. After that, more
     * threads are never created and tasks may line up in the queue waiting for a thread. If the
     * config specifies a bounded thread pool, a bounded queue is created based on the queue
     * size and threads are created on demand up to the number of the scaled option. In this case,
     * if all scaled threads above the target count time out, the number of threads in the pool
     * may decrease to the target count.
     *
     * @param config A configuration bean that specifies the settings for the thread pool, including the thread
     *        pool type.
     * @return A TaskExecutor, the consumer of which should be sure to call shutdown/shutdownNow.
     */
    public static TaskExecutor newExecutor(ExecutorPropertyBean config)
    {
        TaskExecutor executor = null;
        switch(config.getType()) {
        case CACHED:
            // see java.util.concurrent.Executors for these parameters
            executor = new TaskExecutor(0, Integer.MAX_VALUE, config.getIdleTimeout(), new SynchronousQueue<Runnable>(), config);
            break;
        case FIXED:
            // With an unbounded queue the pool never grows past the core size, so maxSize and
            // idleTimeout have no effect. The listener vetoes changes to them.
            executor = new TaskExecutor(config.getCoreSize(), config.getCoreSize(), 0L, new LinkedBlockingQueue<Runnable>(), config);
            break;
        case BOUNDED:
            // Threads above the core size are added only once the ArrayBlockingQueue is full. When
            // both the queue and maxSize are saturated, ThreadPoolExecutor's default rejection
            // policy throws RejectedExecutionException.
            executor = new TaskExecutor(config.getCoreSize(), config.getMaxSize(), config.getIdleTimeout(),
                                new ArrayBlockingQueue<Runnable>(config.getQueueSize()), config);
            break;
        // An unrecognized type falls through and returns null.
        default:
        }
        return executor;
    }

    private TaskExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTimeInMs,
                BlockingQueue<Runnable> workQueue, ExecutorPropertyBean config)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTimeInMs, TimeUnit.MILLISECONDS,
                    workQueue, new DaemonThreadFactory(config.getId()));
        m_config = config;
        addVetoableChangeListener();
        // Registers the executor before it has run anything. terminated() removes it again.
        Registry.add(this);
    }

    public ExecutorType getType() { return m_config.getType(); }
    public ExecutorPropertyBean getConfigBean() { return m_config; }

    private void addVetoableChangeListener()
    {
        // add property change handling to this executor so that users cannot change properties
        // that are not allowed to be changed, namely, the queue size and the pool type. users
        // can change targetSize, maxSize and idleTimeout, though.
        VetoableChangeListener listener = new VetoableChangeListener() {
            @Override
            public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
            {
                BeanPropertyInfo info = BaseConfigBean.getBeanPropertyInfo(evt);
                ExecutorType type = getType();
                // The listener applies each allowed change to the live pool before the bean stores
                // it. A veto leaves both the pool and the bean unchanged.
                if (info == ExecutorPropertyBean.MAX_SIZE) {
                    // maxSize
                    if (type != ExecutorType.BOUNDED) {
                        throw new PropertyVetoException("maxSize is supported only for bounded thread pools", evt);
                    }
                    int maxSize = (Integer) evt.getNewValue();
                    // ThreadPoolExecutor throws IllegalArgumentException if the new maximum is
                    // below the current core size.
                    setMaximumPoolSize(maxSize);
                }
                else if (info == ExecutorPropertyBean.CORE_SIZE) {
                    // targetSize
                    if (type != ExecutorType.BOUNDED && type != ExecutorType.FIXED) {
                        throw new PropertyVetoException("targetSize is supported only for bounded or fixed thread pools", evt);
                    }
                    int targetSize = (Integer) evt.getNewValue();
                    if (type == ExecutorType.FIXED && targetSize > getMaximumPoolSize())
                        setMaximumPoolSize(targetSize);
                    setCorePoolSize(targetSize);
                }
                else if (info == ExecutorPropertyBean.IDLE_TIMEOUT) {
                    // timeout
                    if (type != ExecutorType.CACHED && type != ExecutorType.BOUNDED) {
                        throw new PropertyVetoException("idleTimeout is supported only for cached or bounded thread pools", evt);
                    }
                    // The new value must be a Long, or this cast throws ClassCastException.
                    long timeout = (Long) evt.getNewValue();
                    setKeepAliveTime(timeout, TimeUnit.MILLISECONDS);
                }
                else if (info == ExecutorPropertyBean.QUEUE_SIZE) {
                    // queueSize
                    throw new PropertyVetoException("queue size cannot be changed once an executor has been instantiated", evt);
                }
                else if (info == ExecutorPropertyBean.TYPE) {
                    // type
                    throw new PropertyVetoException("type cannot be changed once an executor has been instantiated", evt);
                }
            }
        };

        // add change handling to this config bean
        m_config.addVetoableChangeListener(listener);
    }

    public LoggingFuture<Object> add(RunnableTask task, Options options)
    {
        return add(new Adapter(task), options);
    }

    public <V> LoggingFuture<V> add(CallableTask<V> task, Options options)
    {
        LoggingFuture<V> future = new LoggingFuture<V>(task);
        // The LoggingFuture is created before submission so that DecoratedTask can refer to it. It
        // is bound to the pool's Future only after submit returns.
        future.setFuture(super.submit(new DecoratedTask<V>(task, options, this, future)));
        return future;
    }

    public <V> List<LoggingFuture<V>> executeAll(Collection<? extends CallableTask<V>> tasks, Options options)
        throws InterruptedException
    {
        return executeAll(tasks, options, false);
    }

    public <V> List<LoggingFuture<V>> executeAll(Collection<? extends CallableTask<V>> tasks, 
    		Options options, boolean mayInterruptIfCancelled)
        throws InterruptedException
    {
        if (tasks == null) throw new NullPointerException();
        int size = tasks.size();
        List<LoggingFuture<V>> futures = new ArrayList<LoggingFuture<V>>(size);
        List<Callable<V>> dts = new ArrayList<Callable<V>>(size);
        for(CallableTask<V> task: tasks) {
        	LoggingFuture<V> future = new LoggingFuture<V>(task);
            dts.add(new DecoratedTask<V>(task, options, this, future));
            futures.add(future);
        }
        
        List<Future<V>> wrapped = new ArrayList<Future<V>>(dts.size());
        boolean done = false;
        try {
            // add the tasks first, saving the futures, then wait on completion as necessary
            for(Callable<V> t : dts) {
                FutureTask<V> f = new FutureTask<V>(t);
                wrapped.add(f);
                execute(f);
            }

            for(Future<V> f : wrapped) {
                if(!f.isDone()) {
	                // Only completion matters while waiting; a cancelled or failed task does not
	                // stop the wait for the rest. Its outcome stays readable through the returned
	                // LoggingFuture.
	                try { f.get(); }
	                catch(CancellationException ignore) {}
	                catch(ExecutionException ignore) {}
                }
            }
            done = true;
            return futures;
        }
        finally {
        	// Runs on every exit path, so each LoggingFuture is bound to its FutureTask even when
        	// waiting was interrupted. If wrapping or execute threw partway, only the tasks that
        	// got wrapped are bound.
        	for(int i=0; i<wrapped.size(); i++) {
        		futures.get(i).setFuture(wrapped.get(i));
        	}
            // done is still false only when the wait was interrupted or execute threw, for example
            // after shutdown. Every wrapped task is then cancelled so none is left running
            // unobserved; tasks already finished ignore the cancel.
            if(!done) {
                for(Future<V> f : wrapped) {
                    f.cancel(mayInterruptIfCancelled);
                }
            }
        }
    }

    public <V> List<LoggingFuture<V>> executeAll(Collection<? extends CallableTask<V>> tasks, 
            Options options, long timeout, TimeUnit unit)
	    throws InterruptedException 
    {
    	return executeAll(tasks, options, timeout, unit, false);
    }
    
    public <V> List<LoggingFuture<V>> executeAll(Collection<? extends CallableTask<V>> tasks, 
    		Options options, long timeout, TimeUnit unit, boolean mayInterruptIfCancelled)
    	throws InterruptedException 
    {
        if (tasks == null || unit == null) throw new NullPointerException();
        int size = tasks.size();
        List<LoggingFuture<V>> futures = new ArrayList<LoggingFuture<V>>(size);
        List<Callable<V>> dts = new ArrayList<Callable<V>>(size);
        for(CallableTask<V> task: tasks) {
        	LoggingFuture<V> future = new LoggingFuture<V>(task);
            dts.add(new DecoratedTask<V>(task, options, this, future));
            futures.add(future);
        }

        long nanos = unit.toNanos(timeout);
        List<Future<V>> wrapped = new ArrayList<Future<V>>(dts.size());
        boolean done = false;
                
        try {
            // add the tasks first, saving the futures, then wait on completion as necessary
            for(Callable<V> t : dts) {
                // All tasks are wrapped before any is executed, so wrapped always has size entries
                // when the finally block binds futures to them.
                wrapped.add(new FutureTask<V>(t));
            }

            // the time spent submitting the tasks counts against the timeout
            long lastTime = System.nanoTime();
            for(Iterator<Future<V>> it = wrapped.iterator(); it.hasNext();) {
                // if already shutdown, this will throw and the unfinished tasks will be cancelled
                execute((Runnable)it.next());
                
                long now = System.nanoTime();
                // Submission time counts against the budget. With a 100 ms timeout and 30 ms spent
                // submitting, 70 ms remain for the waits below.
                nanos -= (now - lastTime);
                lastTime = now;

                if(nanos <= 0) {
                	// The budget ran out during submission: the rest are never executed and the
                	// finally block cancels every task, including those already started.
                	return futures;
                }
            }
            
            for(Future<V> f : wrapped) {
                if(!f.isDone()) {
	                try {
	                	// nanos shrinks after each wait, so a later task may find the budget
	                	// already spent before it is waited on.
	                	if(nanos <= 0) return futures;
	                	f.get(nanos, TimeUnit.NANOSECONDS);
	                }
	                catch(CancellationException ignore) {}
	                catch(ExecutionException ignore) {}
	                catch(TimeoutException toe) {
	                	// On timeout, done stays false and every task still unfinished is
	                	// cancelled in the finally block.
	                	return futures;
	                }
	                long now = System.nanoTime();
	                nanos -= now - lastTime;
	                lastTime = now;
                }
            }
            done = true;
            return futures;
        }
        finally {
        	for(int i=0; i<size; i++) {
        		futures.get(i).setFuture(wrapped.get(i));
        	}
            if(!done) {
                for(Future<V> f : wrapped) {
                    f.cancel(mayInterruptIfCancelled);
                }
            }
        }
    }
    
    public <V> List<LoggingFuture<V>> addAll(Collection<? extends CallableTask<V>> tasks, Options options)
    {
        // Unlike executeAll, this returns right after submitting and does not wait. A null
        // collection throws NullPointerException here.
        int size = tasks.size();
        List<LoggingFuture<V>> futures = new ArrayList<LoggingFuture<V>>(size);
        for(CallableTask<V> task: tasks) {
        	LoggingFuture<V> future = add(task, options);
        	futures.add(future);
        }
        return futures;
    }

    @Override
    protected void terminated()
    {
        super.terminated();
        // Called once the pool has fully terminated, so an executor stays listed in the registry
        // until all its queued tasks have finished after shutdown.
        Registry.remove(this);
    }

    void onTaskStart(DecoratedTask<?> task)
    {
        if(isDebugEnabled()) debug("[%s] adding %s into the active task list", Thread.currentThread().getName(), task);

        // The same object is used as key and value, so the map works as a concurrent set. Its key
        // set backs both getActiveTasks and getActiveCount.
        m_activeTasks.put(task, task);

        if(isDebugEnabled()) debug("[%s] active task list size: %d", Thread.currentThread().getName(), m_activeTasks.size());
    }

    void onTaskComplete(DecoratedTask<?> task)
    {
        if(isDebugEnabled()) debug("[%s] taking %s out of the active task list...", Thread.currentThread().getName(), task);

        m_activeTasks.remove(task);

        if(isDebugEnabled()) debug("[%s] active task list size: %d", Thread.currentThread().getName(), m_activeTasks.size());
    }
    
    public Collection<ActiveTaskView> getActiveTasks()
    {
        // A read-only live view: it reflects tasks starting and finishing as the caller iterates,
        // and the ConcurrentHashMap iterator never throws ConcurrentModificationException.
        return Collections.unmodifiableCollection(m_activeTasks.keySet());
    }

    public CrCalTransaction createGroupingTransaction()
    {
        return new CrCalTransaction(false);
    }

    public String getName() { return m_config.getId(); }
    public int getQueueSize() { return getQueue().size(); }

    public int getMaxQueueSize()
    {
        ExecutorType type = getType();
        if (type == ExecutorType.CACHED)
            return 0; // see java.util.concurrent.Executors.newCachedThreadPool
        else if (type == ExecutorType.FIXED)
            return Integer.MAX_VALUE; // see java.util.concurrent.Executors.newFixedThreadPool
        else // type == ExecutorType.BOUNDED
            return m_config.getQueueSize();
    }

    /**
     * Counts the tasks between onTaskStart and onTaskComplete, not busy worker threads as
     * ThreadPoolExecutor would. A task queued but not yet started is not counted.
     */
    @Override
    public int getActiveCount() { return m_activeTasks.size(); }
    public long getMaxElapsedTime() { return m_config.getMaxElapsedTime(); }
    /**
     * The cast holds because the constructor always installs a DaemonThreadFactory, unless
     * setThreadFactory replaces it later.
     */
    public int getTotalCreatedThreadCount() { return ((DaemonThreadFactory) getThreadFactory()).getCurrentCreateCount(); }

    /********************
     * Static methods
     ********************/
    public static class Registry
    {
        private static final Collection<TaskExecutorView> s_executors = new ConcurrentLinkedQueue<TaskExecutorView>();
        private static final AtomicInteger s_created = new AtomicInteger(0);
        private static final AtomicInteger s_shutdown = new AtomicInteger(0);

        private static void add(TaskExecutorView executor)
        {
            // The created and shutdown counters move only when the collection actually changes, so
            // removing an executor that is not present leaves s_shutdown unchanged.
            if(s_executors.add(executor)) s_created.incrementAndGet();
        }

        private static void remove(TaskExecutorView executor)
        {
            if(s_executors.remove(executor)) s_shutdown.incrementAndGet();
        }

        public static Collection<TaskExecutorView> getAllExecutors()
        {
            return Collections.unmodifiableCollection(s_executors);
        }

        public static int getCreatedCount() { return s_created.get(); }
        public static int getShutdownCount() { return s_shutdown.get(); }
    }

    // The logger for the executor, hidden here to prevent leaking to ExecutorService/Task
    private final static Logger s_logger = Logger.getInstance(TaskExecutor.class);
    static Logger getLogger() { return s_logger; }

    public static void debug(String format, Object... args)
    {
        log(LogLevel.DEBUG, format, args);
    }

    public static void log(LogLevel level, String format, Object... args)
    {
        // Formatting happens before the level check inside the logger, so callers guard with
        // isDebugEnabled to avoid paying for it.
        String message = String.format(format, args);
        s_logger.log(level, message);
    }

    public static boolean isDebugEnabled() { return isLogEnabled(LogLevel.DEBUG); }
    public static boolean isLogEnabled(LogLevel level) { return s_logger.isLogEnabled(level); }

    /********************
     * Inner classes
     ********************/
    static class Adapter implements CallableTask<Object>
    {
        private final RunnableTask m_runnable;
        public Adapter(RunnableTask runnable) { m_runnable = runnable; }

        public Object call() throws Exception
        {
            // The runnable has no result, so the future always yields null.
            m_runnable.run();
            return null;
        }

        public String getName() { return m_runnable.getName(); }
        RunnableTask getWrapped() { return m_runnable; }
    }
}
