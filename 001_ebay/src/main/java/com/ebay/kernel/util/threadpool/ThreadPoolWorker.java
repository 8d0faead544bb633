package com.ebay.kernel.util.threadpool;

import com.ebay.kernel.initialization.InitializationException;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;

/**
 * A worker thread from a ThreadPool.
 * 
 */
public final class ThreadPoolWorker extends Thread {
    
    // Thread state strings
    public static final String STATE_NOT_STARTED = "NotStarted";
    public static final String STATE_STARTING = "Starting";
    public static final String STATE_LOOKING_FOR_WORK = "LookingForWork";
    public static final String STATE_WAITING = "Waiting";
    public static final String STATE_RUNNING = "Running";
    public static final String STATE_TERMINATED = "Terminated";

    /**
     * Reflective handle on Thread's private threadLocals field; stays null if the static
     * initializer could not load it, and every use checks for that.
     */
    private static volatile Field s_threadLocalsField = null;

    private static volatile Field s_inheritableThreadLocalsField = null;

    /** Whether or not the VM runs using a ThreadLocal Map or Entry array */
    private static volatile boolean s_threadLocalIsMapBased = false;

    /** Whether or not we've logged a ThreadLocal failure */
    private static volatile boolean s_loggedInitMapFailure = false;

    /** Whether or not we've previously logged failing to clear a map */
    private static volatile boolean s_loggedClearMapFailure = false;

    /** The ThreadPool that created this worker */
    private final ThreadPool m_pool;

    /** The object used for all synchronization of this worker */
    private final Object m_sync = new Object();

    /** The Runnable to execute on the worker */
    private Runnable m_runnable;

    /** Whether or not this thread has work on its queue */
    private boolean m_hasQueuedWork;

    /** Cached reference to this thread's ThreadLocal map, when map based */
    private Map m_threadLocals;
    
    /** Whether or not this worker is part of the thread pool's free list */
    private boolean m_isFree;

    /** Whether or not this worker is in a terminal state */
    private boolean m_hasCompleted;

    /** Whether or not this worker has been asked to stop */
    private boolean m_shouldDie;

    /** Whether or not this worker has been started */
    private boolean m_started;

    /** Whether or not this worker has been removed from the ThreadPool */
    private boolean m_wasRemovedFromPool;

    /** Whether or not this worker should self-destroy when it is run */
    private boolean m_selfDestroy;

    /** Whether or not we must remove this worker from the free list */
    private boolean m_shouldRemoveFromFreeList;

    /** When m_shouldDie is true, we can have a reason when it should die */
    private String m_delayedDestroyReason;

    /** The state of the worker */
    private String m_stateStr;

    /** The time the worker changed to the current state */
    private long m_stateTime;
    
    /** A link to the next worker in a free list */
    ThreadPoolWorker m_next;

    static{
	// get threadLocal/inheritedThreadLocal map
	try{
	    // Field lookup and setAccessible run privileged; any failure is wrapped, caught below and
	    // logged with its cause, so class loading continues with the reflective fields possibly
	    // unset.
	    AccessController.doPrivileged(new PrivilegedAction<Object>() {
		    public Object run() {
			try {
			    loadThreadLocalsField();
			} catch (Exception e) {
			    throw new InitializationException(e);
			}
			return null;
		    }
		});
	}catch(Exception e){
	    ThreadPool.getLogger().error("Unable to obtain ThreadLocal/inheritedThreadLocal map", e.getCause());
	}
    }
    
    /**
     * Package-private: only the pool creates workers, and the thread starts only through one of
     * the start* methods.
     */
    ThreadPoolWorker(ThreadPool pool, String name, boolean useDaemons) {
        super(pool.getThreadGroup(), name);

        m_pool = pool;
        setState(STATE_NOT_STARTED);

        if (useDaemons) {
            setDaemon(true);
        }
        
        // clear inheritable threadlocals
        try {
            // A new Thread copies the creating thread's inheritable ThreadLocals; clearing them
            // keeps a pooled worker from carrying its creator's values into unrelated tasks.
            if(s_inheritableThreadLocalsField!=null)
                s_inheritableThreadLocalsField.set(this, null);
        } catch (Throwable th) {
            logEvent("ERROR", "Unable to clear inheritable ThreadLocals: " + th.getMessage());
        }
    }

    /**
     * @return the state string of this worker
     */
    public String getStateStr() {
        String state;

        synchronized (m_sync) {
        	state = m_stateStr;

        }

        return state;
    }

    /**
     * @return the time at which this worker last changed state
     */
    public long getStateTime() {
        long stateTime;

        synchronized (m_sync) {
        	stateTime = m_stateTime;
        }
        
        return stateTime;
    }

    /**
     * @return a combination of the state and the time string of the worker
     */
    public String getStateStrAndTime() {
        StringBuilder sb = new StringBuilder(64);

        synchronized (m_sync) {
            sb.append(m_stateStr);
            // A zero state time means no state was ever recorded, so no elapsed time is shown.
            if (m_stateTime != 0) {
                long deltaMs = System.currentTimeMillis() - m_stateTime;
                sb.append('(');
                sb.append(deltaMs);
                sb.append("ms)");
            }
        }

        return sb.toString();
    }

    /**
     * Sets the state of the worker and the current time
     * 
     * @param state
     */
    private void setState(String state) {
        m_stateStr = state;
        m_stateTime = System.currentTimeMillis();
    }

    /**
     * Direct start is forbidden so every start goes through realStart under m_sync with the
     * initial flags (free, queued work, runnable or self-destroy) already set.
     */
    @Override
    public void start() {
       throw new IllegalStateException();
    }

    /**
     * Test hook: every second call throws OutOfMemoryError, e.g. counts 1 and 3 pass, 2 and 4
     * throw, so start-failure handling in the pool can be exercised.
     */
    private static synchronized void checkOomTesting() {
       // to test OOM, we want to be okay 50% of the time
       // see if it's time to throw OOM
       s_oomCheckCount++;
       if (0 == (s_oomCheckCount & 1)) {
          throw new OutOfMemoryError();
       }
    }

    private void realStart() {
       if (s_testingOomOnStart) {
           checkOomTesting();
       }

       // m_started is set before super.start so a second start* call under the same lock is
       // rejected even if the thread has not yet run.
       m_started = true;
       setState(STATE_STARTING);
       super.start();
    }

    /**
     * Starts the worker on its free list
     */
    void startFree() {
        synchronized (m_sync) {
            if (m_started) {
                throw new IllegalStateException("ThreadPoolWorker: Already started");
            }

            m_isFree = true;
            realStart();
        }
    }

    /**
     * Starts the worker and tells it should destroy itself immediately
     */
    void startSelfDestroy() {
        synchronized (m_sync) {
            if (m_started) {
                throw new IllegalStateException("ThreadPoolWorker: Already started");
            }

            m_selfDestroy = true;
            m_wasRemovedFromPool = true; // a self destructing worker never runs its work loop
            										// and is never removed from the pool there, so mark it now.
            m_delayedDestroyReason = "self_destroy";
            realStart();
        }
    }

    /**
     * Starts the worker with a Runnable to run
     */
    void startWithWork(Runnable runnable) {
        synchronized (m_sync) {
            if (m_started) {
                throw new IllegalStateException("ThreadPoolWorker: Already started");
            }

            m_runnable = runnable;
            realStart();
        }
    }

    /**
     * Starts the worker with work on its queue
     */
    void startWithQueuedWork() {
        synchronized (m_sync) {
            if (m_started) {
                throw new IllegalStateException("ThreadPoolWorker: Already started");
            }

            m_hasQueuedWork = true;
            realStart();
        }
    }

    /**
     * Assigns the worker a new Runnable to run
     */
    boolean setWork(Runnable runnable) {
        synchronized (m_sync) {
            if(!m_started) {
                throw new IllegalStateException("ThreadPoolWorker: Not started");
            }

            // A false return tells the pool this worker cannot take the task, so it must place it
            // elsewhere.
            if (m_shouldDie || m_hasCompleted) {
                return false;
            }

            // A worker still on the free list that has already claimed a queued task is expected
            // here; only the unexpected busy case is logged.
            if(!m_isFree) {
                if( !m_shouldRemoveFromFreeList ) {
                    logEvent("ThreadBadState", "busy_on_free_list_set_work");
                }
                
                return false;
            }

            m_isFree = false;
            m_runnable = runnable;
            // Wakes the worker from its wait in waitForWork; the caller holds m_sync, so the flags
            // are visible when it wakes.
            m_sync.notify();

            return true;
        }
    }

    /**
     * Assigns the work on the worker's queue to run in the worker
     */
    boolean setQueuedWork() {
        synchronized (m_sync) {
            if(!m_started) {
                throw new IllegalStateException("ThreadPoolWorker: Not started");
            }

            if (m_shouldDie || m_hasCompleted) {
                return false;
            }

            if( !m_isFree ) {
            	if( !m_shouldRemoveFromFreeList ) {
            		logEvent("ThreadBadState", "busy_on_free_list_set_queued_work");
            	}
            	
            	return false;
            }

            m_isFree = false;
            m_hasQueuedWork = true;
            m_sync.notify();

            return true;
        }
    }

    /**
     * Runs the thread, catching and logging any exceptions
     * 
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        // Any Throwable, including errors from a task, ends this worker; the finally block in
        // runInt still removes it from the pool.
        try {
            runInt();
        }
        catch (Throwable t) {
            logDestroy("exception");
            ThreadPool.getLogger().error("Error in ThreadPoolWorker", t);
        }
    }

    private void logDestroy(String reason) {
        logEvent("ThreadDestroy", reason);
    }

    private void logEvent(String eventType, String eventName) {

    	// Logging must never throw out of worker code; if even the fallback log fails, the failure
    	// is dropped.
    	try {
            String threadName = getName();
            String stateStr = getStateStrAndTime();
            
            m_pool.logEvent(eventType, eventName, stateStr + ": " + threadName);
            
            if( m_pool.shouldDebug() ) {
                m_pool.debugOut("Logging event for worker " + getId() + ": " + eventType + "_" + eventName + " - " + stateStr);
            }
    	} catch( Throwable t ) {
    		try {
                ThreadPool.getLogger().error("Unable to log event for " + getName() + " for type " + eventType + " and name " + eventName);
    		} catch( Throwable t2 ) {
    		}
    	}
    }

    /**
     * Main loop: wait for a task, run it outside the lock, then decide whether to die or clear
     * ThreadLocals before waiting again.
     */
    private void runInt() {
        synchronized (m_sync) {
            // A self-destroying worker was already marked removed from the pool, so it only
            // records termination and exits.
            if (m_selfDestroy) {
                m_hasCompleted = true;
                setState(STATE_TERMINATED);
                logDestroy("self_destroy");
                return;
            }
        }

        try {
            for (;;) {
                waitForWork();

                // The worker took a task while still on the pool's free list, so it must unlink
                // itself there before running, or the pool could hand it a second task.
                if (m_shouldRemoveFromFreeList) {
                    m_pool.removeFromFreeList(this);
                    m_shouldRemoveFromFreeList = false;
                }
                
                Runnable task = m_runnable;

                if (task != null) {
                    m_runnable = null;
                    
                    if( m_pool.shouldDebug() ) {
                    	m_pool.debugOut("Worker " + getId() + " started executing a task");
                    }
                    
                    // Runs without holding m_sync so setWork and stopWorkerOnShutdown are not
                    // blocked for the whole task.
                    task.run();
                    
                    if( m_pool.shouldDebug() ) {
                    	m_pool.debugOut("Worker " + getId() + " finished executing a task");
                    }
                }

                // Pending queued work keeps a doomed worker alive until waitForWork has drained
                // it.
                if (m_shouldDie && !m_hasQueuedWork) {
                    logDestroy(m_delayedDestroyReason);
                    return;
                }

                // Clearing between tasks keeps ThreadLocal values set by one task from leaking
                // into the next.
                if (ThreadLocalFlushBean.getBean().getThreadLocalFlush()) {
                	clearThreadLocals();
                }
            }
        } finally { // Finally, make sure this thread is marked as terminated.
            synchronized (m_sync) {
                m_hasCompleted = true;
                setState(STATE_TERMINATED);
            }

            // Make sure to remove the worker from the pool.
            if (!m_wasRemovedFromPool) {
                m_wasRemovedFromPool = true;
                m_delayedDestroyReason = "terminated";
                m_pool.removeThread(this, false);
            }
        }
    }

    /**
     * Returns with a runnable set, or with m_shouldDie set and no queued work. Calls into the pool
     * that may take pool locks are made only outside m_sync.
     */
    private void waitForWork() {
        int timeout = m_pool.getIdleTimeout();
        boolean hasWaited = false, isFirst = true;

        for (;;) {
            boolean hadQueueWork;
            boolean wasFree;

            synchronized (m_sync) {
                // Since this method can be called once we're marked for death, clear out
                // this flag. If we've already been removed from the pool, set shouldDie
                // so we don't ask the pool to remove us when we shut down.
                m_shouldRemoveFromFreeList = false;
                if (m_wasRemovedFromPool) {
                    m_shouldDie = true;
                    return;
                }

                // Don't wait upon initial start.
                if (!isFirst) {
                    hasWaited = false;

                    if (m_isFree && !m_shouldDie) {
                        setState(STATE_WAITING);

                        try {
                            if (timeout > 0) {
                                // A positive timeout bounds the idle wait so an idle worker can be
                                // retired; zero or less waits until notified.
                                m_sync.wait(timeout);
                            } else {
                                m_sync.wait();
                            }
                        } catch (InterruptedException e) {
                            // Ignore
                        }

                        hasWaited = true;
                    }
                }
                isFirst = false;

                // If we have a runnable, we're definitely running something, so break
                // from this method.
                if (m_runnable != null) {
                    setState(STATE_RUNNING);
                    return;
                }

                // Next, we know we don't have a task...if we're marked for death, return
                // from this method
                if (m_shouldDie && !m_hasQueuedWork) {
                    return;
                }

                // Stash queued work and then clear it from this thread.
                hadQueueWork = m_hasQueuedWork;
                m_hasQueuedWork = false;

                // Now we know we should look for work, so ask the pool for a Runnable and mark
                // ourselves as running if we got one.
                setState(STATE_LOOKING_FOR_WORK);
                try {
                    // We ask for a task with no wait time so that we don't call the task queue
                    // blocking method while holding this thread's sync object. Otherwise, we
                    // risk deadlock while waiting for a task and trying to assign work.
                    m_runnable = m_pool.takeTaskNoWait();
                }catch (OutOfMemoryError oom) {
                    // The take failed, so this pass must not count as an idle timeout that could
                    // retire the worker.
                    hasWaited = false;
                }

                if (m_runnable != null) {
                    // Still linked on the free list while now busy, so the run loop must remove it
                    // via m_shouldRemoveFromFreeList.
                    m_shouldRemoveFromFreeList = m_isFree;
                    m_isFree = false;
                    setState(STATE_RUNNING);
                    return;
                }

                // We don't have a runnable and also don't have work just assigned to us,
                // so if we're marked for death, return from this method
                if (m_shouldDie) {
                    return;
                }

                // Finally, since we're still alive, we want to indicate this worker is free to pick up
                // more work.
                wasFree = m_isFree;
                m_isFree = true;
            }

            // If we made it here, we know we have no queue work or any task to begin running but
            // also know we're still alive. So, let's add ourselves back to the free list if we
            // previously weren't free.
            if (m_pool.isShuttingDown()) {
                m_shouldDie = true;
                m_delayedDestroyReason = "shutdown";
            }

            // A worker that just finished a task rejoins the free list; one already free that
            // timed out idle may be removed if the pool is above its minimum.
            if (!wasFree) {
                m_pool.addToFreeList(this);
            } else if (hasWaited && timeout > 0 && !hadQueueWork) {
                // Since we are already free and have timed out, and didn't have queued work,
                // make sure we have more than the minimum threads
                m_wasRemovedFromPool = m_pool.removeThreadIfAboveMin(this);

                if (m_wasRemovedFromPool) {
                    m_delayedDestroyReason = "idle";
                }
            }
        }
    }

    /**
     * Asks the worker to stop running as soon as possible
     */
    void stopWorkerOnShutdown() {
        synchronized (m_sync) {
            m_shouldDie = true;
            m_delayedDestroyReason = "shutdown";
            // Hey, if we're running, just keep running...we'll stop when we go
            // to wait again.

            // This is safe to do because if we're waiting, we'll wake up and see if
            // we're running. Otherwise, if not waiting, we'll mark ourselves dead in
            // the method above.
            m_sync.notify();
        }
    }

    /**
     * Map-based ThreadLocals are cleared in place through the cached map; otherwise the whole
     * field is nulled and the thread recreates it on next use.
     */
    private void clearThreadLocals() {
        try {
            if (s_threadLocalIsMapBased) {
                // The map may be absent or a shared empty map until the thread first uses a
                // ThreadLocal, so it is reread rather than cleared.
                if (m_threadLocals == null || m_threadLocals == Collections.EMPTY_MAP) {
                    initThreadLocalsMap();
                }
                
                if (m_threadLocals != null) {
                    m_threadLocals.clear();
                }
            } else {
                if(s_threadLocalsField != null) {
                    s_threadLocalsField.set(this, null);
                }
            }
        } catch (Throwable t) {
            // Logged once per JVM, not per task, to avoid flooding the log.
            if (!s_loggedClearMapFailure) {
                setLoggedClearMapFailure();

                // We could get an access exception when trying to clear the threadlocals
                // for each request, log it, but don't flood the log.
                ThreadPool.getLogger().error("Unable to clear ThreadLocal", t);
            }
        }
    }

    static void setLoggedClearMapFailure() {
        s_loggedClearMapFailure = true;
    }

    private void initThreadLocalsMap() {
    	if (s_threadLocalsField == null) {
    		return;
    	}
        try {

            Object tl = s_threadLocalsField.get(this);

            m_threadLocals = (Map)tl;
        } catch (Throwable t) {
            if (!s_loggedInitMapFailure) {
            	setLoggedInitMapFailure();
                // We could get an access exception when trying to read the threadlocals,
                // log it, but don't flood the log.
                ThreadPool.getLogger().error("Unable to clear ThreadLocal", t);
            }
        }
    }

    static void setLoggedInitMapFailure() {
    	s_loggedInitMapFailure = true;
    }

    static void loadThreadLocalsField() throws NoSuchFieldException, SecurityException {
	s_threadLocalsField = Thread.class.getDeclaredField("threadLocals");
	s_threadLocalsField.setAccessible(true);

	Class<?> type = s_threadLocalsField.getType();

	// Chooses between clearing the map in place and nulling the field in clearThreadLocals.
	if (type.isAssignableFrom(Map.class)) {
	    s_threadLocalIsMapBased = true;
	}
	
	// do the same to get inheritable threadlocals as well
	s_inheritableThreadLocalsField = Thread.class.getDeclaredField("inheritableThreadLocals");
	s_inheritableThreadLocalsField.setAccessible(true);
    }

    private static volatile boolean s_testingOomOnStart = false;

    /**
     * Touched only inside the synchronized checkOomTesting, which is why it needs no volatile.
     */
    private static int s_oomCheckCount = 0;

    public static void startOomTesting(boolean isTesting) {
       s_testingOomOnStart = isTesting;
    }
}
