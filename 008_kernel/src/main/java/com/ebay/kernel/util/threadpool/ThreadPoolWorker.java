package com.ebay.kernel.util.threadpool;

import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.LogLevel;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;

/**
 * A worker thread for a generic thread pool.
 * 
 */
public final class ThreadPoolWorker extends Thread {
	public static final String STATE_NOT_STARTED = "NotStarted"; 
	public static final String STATE_STARTING = "Starting";
	public static final String STATE_LOOKING_FOR_WORK =  "LookingForWork";
	public static final String STATE_WAITING = "Waiting";
	public static final String STATE_RUNNING = "Running";
	public static final String STATE_TERMINATED = "Terminated";
	
    
    /** use reflection to access the threadLocals field */
    private static Field s_threadLocalsField;

    /** use reflection to access the inheritableThreadLocals field */
    private static Field s_inheritableThreadLocalsField;

    /** true if threadLocalsField is assignable to type Map */
    private static boolean s_threadLocalIsMapBased;

    /** whether we've logged an exception about failing to init the thread locals map */
    private static boolean s_loggedInitMapFailure;

    /** whether we've logged an exception about failing to clear the thread locals map */
    private static boolean s_loggedClearMapFailure;

    private final ThreadPool m_pool;
    /** safety for accessing members */
    private final Object m_sync = new Object();
    /** the runnable to run, or null if no work yet set */
    private Runnable m_runnable;
    /** true if queued work is waiting for this thread */
    private boolean m_hasQueuedWork;

    /** cached thread local map (or null if unknown) */
    private Map m_threadLocals;

    /** true if the worker is in the pool's free list */
    private boolean m_isFree;
    /** true if the worker has completed and will terminate soon */
    private boolean m_hasCompleted;
    /** true if the worker should die as soon as possible */
    private boolean m_shouldDie;
    /** true if the worker has been started */
    private boolean m_started;
    /** true if the worker has been removed from the pool */
    private boolean m_wasRemovedFromPool;
    /** true if worker will terminate itself */
    private boolean m_selfDestroy;
    /** true if this thread should be removed from the free list */
    private boolean m_shouldRemoveFromFreeList;
    /** set to reason string if it can be recorded when worker is destroyed/removed */
    private String m_delayedDestroyReason;
    
    /** state string - use setState to set this*/
    private String m_stateStr;
    
    /** last state change time  - use setState to set this*/
    private long m_stateTime;

    /** free list link - guarded by thread pool lock */
    ThreadPoolWorker m_next;

    /**
     * Create a new pool thread
     */
    ThreadPoolWorker(ThreadPool pool, String name, boolean daemon) {
        super(pool.getThreadGroup(), name);
        m_pool = pool;
        setState(STATE_NOT_STARTED);
        if (daemon) {
            setDaemon(true);
        }
        
        try {
		   if (s_inheritableThreadLocalsField != null) {
			   // Be sure to clear the inherited threadlocals in case a
			   // newly-spawned thread inherits ThreadLocals
			   s_inheritableThreadLocalsField.set(this, null);
		       }
        } catch (Throwable t) {
        		// The failure is logged and not thrown, so the worker is still built. m_pool is
        		// assigned earlier, so that logEvent can reach the pool here.
        		logEvent(LogLevel.ERROR.name(), "Unable to clear inheritable ThreadLocals: " + t.getMessage());
        }
    }
    
    public String getStateStr(){
    	synchronized (m_sync) {
    		return m_stateStr;
		}
    }
    
    public long getStateTime(){
    	synchronized (m_sync) {
    		return m_stateTime;
		}
    }
    
    public String getStateStrAndTime(){
    	StringBuffer sb = new StringBuffer(64);
    	synchronized (m_sync) {
    		sb.append(m_stateStr);
    		// If the state was set at 1000 ms and the time is now 1250 ms, this yields
    		// "Running(250ms)".
    		if(m_stateTime != 0){
     			long currentTime = System.currentTimeMillis();
    			long elapsedTime = (currentTime - m_stateTime);
    			sb.append('(');
    			sb.append(elapsedTime);
    			sb.append("ms)");
    		}
		}
    	return(sb.toString());
    }
    
    /**
     * This does not lock. Callers must hold m_sync, except the constructor, which runs before the
     * worker is visible to other threads.
     */
    private void setState(String s){
    	m_stateStr = s;
    	m_stateTime = System.currentTimeMillis();
    }

    /** don't let subclasses access the start method */
    @Override
    public void start() {
        throw new IllegalStateException();
    }

    /** counts OOM checks for testing purposes */
    private static int s_oomCheckCount;
    /** if true, causes thread start to throw out of memory */
    private static boolean s_testingOomOnStart;

    /**
     * Throws OutOfMemoryError errors 50 percent of the time when thread pool
     * threads are started (used for testing only).
     */
    private static synchronized void checkOomTesting() {
        s_oomCheckCount++;
        // The count rises on every call and only even values throw, so calls 1, 3, 5 pass and
        // calls 2, 4, 6 fail. The counter is static, so this alternation is shared by all workers.
        if ((s_oomCheckCount & 1) == 0) {
            throw new OutOfMemoryError();
        }
    }

    /**
     * The real implementation of start
     */
    private void realStart() {
        // The simulated failure is raised before m_started is set. The worker is then still
        // unstarted and one of the start methods may be called again.
        if (s_testingOomOnStart) {
            checkOomTesting();
        }
        m_started = true;
        setState(STATE_STARTING);
        // This calls Thread.start directly, because the overridden start() always throws. Only the
        // package-level start methods can launch a worker.
        super.start();
    }

    /**
     * Start as a free thread
     */
    void startFree() {
        synchronized (m_sync) {
            if (m_started) {
                throw new IllegalStateException(
                        "ThreadPoolWorker: Already started");
            }
            m_isFree = true;
            realStart();
        }
    }

    /**
     * Start to do a self destruct
     */
    void startSelfDestroy() {
        synchronized (m_sync) {
            if (m_started) {
                throw new IllegalStateException(
                        "ThreadPoolWorker: Already started");
            }
            m_selfDestroy = true;
            m_wasRemovedFromPool = true;
            m_delayedDestroyReason = "self_destroy";
            realStart();
        }
    }

    /**
     * Start this worker with the specified work
     */
    void startWithWork(Runnable run) {
        synchronized (m_sync) {
            if (m_started) {
                throw new IllegalStateException(
                        "ThreadPoolWorker: Already started");
            }
            m_runnable = run;
            realStart();
        }
    }

    /**
     * Start this worker with work in the queue (will be checked when active
     * thread comes alive
     */
    void startWithQueuedWork() {
        synchronized (m_sync) {
            if (m_started) {
                throw new IllegalStateException(
                        "ThreadPoolWorker: Already started");
            }
            m_hasQueuedWork = true;
            realStart();
        }
    }

    /**
     * Set the work to be executed.
     * 
     * Returns false if this worker is busy or cannot be assigned the work;
     * otherwise returns true.
     */
    boolean setWork(Runnable run) {
        synchronized (m_sync) {
            if (!m_started) {
                throw new IllegalStateException(
                        "ThreadPoolWorker: Not started");
            }
            // A dying or finished worker refuses work, so the pool must offer the task elsewhere.
            if (m_shouldDie || m_hasCompleted) {
                return false;
            }
            if (!m_isFree) {
                // A worker that took a queued task while still on the free list is busy there
                // until runInt removes it. That case is expected and is not logged.
                if (!m_shouldRemoveFromFreeList) {
                    logEvent("ThreadBadState", "busy_on_free_list_set_work");
                }
                return false;
            }
            m_isFree = false;
            m_runnable = run;
            // Only this worker waits on m_sync, so notify is enough to wake it in waitForWork.
            m_sync.notify();
            return true;
        }
    }

    /**
     * Set that there is queued work to be executed.
     * 
     * Returns false if this worker is busy or cannot be assigned the work;
     * otherwise returns true.
     */
    boolean setQueuedWork() {
        synchronized (m_sync) {
            if (!m_started) {
                throw new IllegalStateException(
                        "ThreadPoolWorker: Not started");
            }
            if (m_shouldDie || m_hasCompleted) {
                return false;
            }
            if (!m_isFree) {
                if (!m_shouldRemoveFromFreeList) {
                    logEvent("ThreadBadState","busy_on_free_list_set_queued_work");
                }
                return false;
            }
            m_isFree = false;
            m_hasQueuedWork = true;
            m_sync.notify();
            return true;
        }
    }

    /** the worker's main thread */
    @Override
    public void run() {
        try {
            runInt();
        } catch (Throwable t) {
            logDestroy("exception");
            ThreadPool.getLogger().log(LogLevel.ERROR,
                    "Error in ThreadPoolWorker", t);
        }
    }

    private void logDestroy(String reason) {
        logEvent("ThreadDestroy", reason);
    }

    private void logEvent(String eventType, String eventName) {
        try {
            String workerName = this.getName();
            String stateStrAndTime = this.getStateStrAndTime();
            m_pool.logEvent(eventType, eventName, stateStrAndTime + ": "  + workerName);
            if (m_pool.shouldDebug()) {
                StringBuffer sb = new StringBuffer(64);
                sb.append("Logging event for worker ");
                sb.append(getId());
                sb.append(": ");
                sb.append(eventType);
                sb.append("_");
                sb.append(eventName);
                sb.append(" - ");
                sb.append(stateStrAndTime);
                m_pool.debugOut(sb.toString());
            }
        } catch (Throwable t) {
            try {
                ThreadPool.getLogger().log(LogLevel.ERROR,
                        "Unable to log event for " + getName() + " for type "
                        + eventType + " and name " + eventName);
            } catch (Throwable t2) {
                // ignore since logging already failed
            }
        }
    }
    
    private void runInt() {
        synchronized (m_sync) {
            // A self-destroying worker returns before the try block. Its finally clause never runs
            // and removeThread is never called, because it was marked removed when it started.
            if (m_selfDestroy) {
                m_hasCompleted = true;
                setState(STATE_TERMINATED);
                logDestroy("self_destroy");
                return;
            }
        }

        try {
            while (true) {
                waitForWork();

                // remove from free list if work was taken while still on it
                if (m_shouldRemoveFromFreeList) {
                    // The free list is guarded by the pool's lock, so removal happens here,
                    // outside m_sync.
                    m_pool.removeFromFreeList(this);
                    m_shouldRemoveFromFreeList = false;
                }
            	
                // Check if there is work
                Runnable run = m_runnable;
                if (run != null) {
                    m_runnable = null;
                    if (m_pool.shouldDebug()) {
                        m_pool.debugOut("Worker " + getId() + " started executing a task");
                    }
                    // An exception from the task leaves the loop. The finally clause then removes
                    // this worker from the pool, and run() logs the error.
                    run.run();
                    if (m_pool.shouldDebug()) {
                        m_pool.debugOut("Worker " + getId() + " finished executing a task");
                    }
                }

                // If should die and no queued work to run, destroy thread
                if (m_shouldDie && !m_hasQueuedWork) {
                    logDestroy(m_delayedDestroyReason);
                    return;
                }

                // Thread locals are cleared after each task, so values from one task are not
                // visible to the next task run on this worker.
                if (ThreadLocalFlushBean.getBean().getThreadLocalFlush()) {
                    clearThreadLocals();
                }
            }
        } finally {
            synchronized (m_sync) {
                m_hasCompleted = true;
                setState(STATE_TERMINATED);
            }
            if (!m_wasRemovedFromPool) {
                m_wasRemovedFromPool = true;
                m_delayedDestroyReason = "terminated";
                m_pool.removeThread(this, false);
            }
        }
    }

    /**
     * Wait for work to be available, or stop if the ThreadPool is destroyed
     */
    private void waitForWork() {
        // The first pass skips waiting, so work given at start by startWithWork or
        // startWithQueuedWork runs at once.
        boolean firstTry = true;
        boolean timedOut = false;
        // A timeout of zero or less makes the worker wait indefinitely, and it is never retired
        // for idleness.
        int interval = m_pool.getIdleTimeout();

        while (true) {
            boolean hadQueuedWork;
            boolean wasFree;
            synchronized (m_sync) {
                // if this is a second try, wait while this worker is free
                // and not told to die
                m_shouldRemoveFromFreeList = false;
                if (m_wasRemovedFromPool) {
                    // If removed from pool, stop the thread immediately
                    m_shouldDie = true;
                    break;
                } else if (!firstTry) {
                    timedOut = false;
                    if (m_isFree && !m_shouldDie) {
                        setState(STATE_WAITING);
                        try {
                            if (interval > 0) {
                                m_sync.wait(interval);
                            } else {
                                m_sync.wait();
                            }
                        } catch (InterruptedException e) {
                            // just continue
                        }
                        // A wakeup by notify, interrupt or spurious return also counts as timed
                        // out. hadQueuedWork and m_runnable separate real work from idleness.
                        timedOut = true;
                    }
                }
                firstTry = false;

                // if there is work, stop waiting
                if (m_runnable != null) {
                    setState(STATE_RUNNING);
                    return;
                }

                // If destroyed, stop the thread
                if (m_shouldDie && !m_hasQueuedWork) {
                    break;
                } 
                // The flag is cleared before polling, so each notification yields at most one pass
                // through the queue.
                hadQueuedWork = m_hasQueuedWork;
                m_hasQueuedWork = false;

                setState(STATE_LOOKING_FOR_WORK);
                try {
                    m_runnable = m_pool.takeTaskNoWait();
                } catch (OutOfMemoryError e) {
                    // don't treat this pass as an idle timeout
                    timedOut = false;
                }
                if (m_runnable != null) {
                    // If the worker was on the free list when it grabbed a task, runInt removes it
                    // afterwards. Until then, setWork calls fail without logging.
                    m_shouldRemoveFromFreeList = m_isFree;
                    m_isFree = false;
                    setState(STATE_RUNNING);
                    return;
                }
                if (m_shouldDie) {
                    break;
                }
                wasFree = m_isFree;
                // The worker is marked free before it joins the free list. A setWork that follows
                // addToFreeList therefore finds m_isFree true.
                m_isFree = true;
            }

            if (m_pool.isShuttingDown()) {
                m_shouldDie = true;
                m_delayedDestroyReason = "shutdown";
            }

            // Put this worker on the free list if it was not on it yet
            if (!wasFree) {
                m_pool.addToFreeList(this);
                continue;
            }

            // If timed out, check if there are more threads than the minimum
            if (!timedOut || interval <= 0 || hadQueuedWork) {
                continue;
            }

            // If there are more threads than the minimum, stop this thread
            m_wasRemovedFromPool = m_pool.removeThreadIfAboveMin(this);
            if (m_wasRemovedFromPool) {
                m_delayedDestroyReason = "idle";
            }
        }
    }

    /**
     * Instruct the worker thread to stop on shutdown
     */
    void stopWorkerOnShutdown() {
        synchronized (m_sync) {
            // A busy worker finishes its current task first and dies only once no queued work is
            // flagged.
            m_shouldDie = true;
            m_delayedDestroyReason = "shutdown";
            m_sync.notify();
        }
    }

    /**
     * Reaches into this thread's threadLocals field in order to clear the
     * thread local map.
     */
    private void clearThreadLocals() {
        try {
            if (s_threadLocalIsMapBased) {
                if (m_threadLocals == null
                        || m_threadLocals == Collections.EMPTY_MAP) {
                    initThreadLocalsMap();
                }
                if (m_threadLocals != null) {
                    m_threadLocals.clear();
                }
            } else {
                if (s_threadLocalsField != null) {
                    s_threadLocalsField.set(this, null);
                }
            }
        } catch (Throwable t) {
            // The flag is static, so this is logged once across all workers, not once per worker.
            if (!s_loggedClearMapFailure) {
                s_loggedClearMapFailure = true;
                ThreadPool.getLogger().log(LogLevel.ERROR,
                        "Unable to clear ThreadLocal", t);
            }
        }
    }

    /**
     * Caches this thread's thread local map read from the threadLocals field.
     */
    private void initThreadLocalsMap() {
        if (s_threadLocalsField == null) {
            return;
        }
        try {
            Object obj = s_threadLocalsField.get(this);
            m_threadLocals = (Map) obj;
        } catch (Throwable t) {
            if (!s_loggedInitMapFailure) {
                s_loggedInitMapFailure = true;
                ThreadPool.getLogger().log(LogLevel.ERROR,
                        "Unable to clear ThreadLocal", t);
            }
        }
    }

    /**
     * Looks up the threadLocals and inheritableThreadLocals fields of Thread
     * by reflection and makes them accessible.
     */
    static void loadThreadLocalsField() throws NoSuchFieldException,
            SecurityException {
        s_threadLocalsField = Thread.class.getDeclaredField("threadLocals");
        s_threadLocalsField.setAccessible(true);
        Class<?> threadLocalsType = s_threadLocalsField.getType();
        // This is true only when the field is declared as Map or a supertype of Map. For any other
        // type, clearThreadLocals nulls the field instead of clearing a cached map.
        if (threadLocalsType.isAssignableFrom(Map.class)) {
            s_threadLocalIsMapBased = true;
        }
        s_inheritableThreadLocalsField = Thread.class
                .getDeclaredField("inheritableThreadLocals");
        s_inheritableThreadLocalsField.setAccessible(true);
    }

    /**
     * Start testing of Out Of Memory Errors in starting threads. If enabled,
     * then Out Of Memory errors will be automatically thrown every second check
     * when threads are started.
     */
    public static void startOomTesting(boolean testState) {
        s_testingOomOnStart = testState;
    }

static {
    try
    {
        // The reflective lookup runs as a privileged action, so a security manager denies it only
        // by the policy of this class's own code.
        AccessController.doPrivileged
        (
        		new PrivilegedAction<Object>()
                {
                     public Object run()
                     {
                         try {
        			loadThreadLocalsField();
                         } 
                         catch (Exception e)
                         {
                             // if we could not get to the field do not fail, application must still work
                             throw new InitializationException(e);
                         }
                         return null;
                     }
                }
        );
    }
    catch (Exception e)
    {
        // getCause() logs the original reflection failure, not the wrapper.
        ThreadPool.getLogger().log(LogLevel.ERROR, "Unable to obtain ThreadLocal/inheritedThreadLocal map", e.getCause());
    }
  }

}
