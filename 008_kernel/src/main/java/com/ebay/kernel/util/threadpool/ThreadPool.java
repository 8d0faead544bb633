package com.ebay.kernel.util.threadpool;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages a pool of threads.
 * 
 */
public final class ThreadPool
{
   /**
    * The default period of time in milliseconds that idle threads are kept alive
    * before they self-destruct.
    */
   private static final int DEFAULT_IDLE_TIMEOUT = 10000;

   /**
    * The thread group for all the threads in the pool.
    */
   private final ThreadGroup m_threadGroup;

   /**
    * The list of all worker threads in the pool.
    */
   private final ArrayList<ThreadPoolWorker> m_allWorkers =
      new ArrayList<ThreadPoolWorker>(64);

   /**
    * The task producer for this pool.
    */
   private ThreadPoolTaskProducer m_taskProducer;

   /**
    * The minimum pool size (in terms of number of threads).
    */
   private int m_minSize;

   /**
    * The maximum pool size (in terms of number of threads).
    */
   private int m_maxSize;

   /**
    * The idle timeout for all threads exceeding min size.
    */
   private int m_idleTimeout;

   /**
    * The time in milliseconds to wait before creating another
    * thread after a thread was created.
    */
   private int m_threadCreateThrottle;

   /**
    * Counts the number of times notifyOnNewTask() found no free
    * thread while the pool was at its maximum size. The misses are
    * later used to trigger notifications when threads become free.
    */
   private int m_maxoutMisses;

   /**
    * The total number of threads created for this pool during its lifetime.
    */
   private int m_totalCreated;

   /**
    * Should this thread pool create daemon threads?
    */
   private boolean m_useDaemons;

   /**
    * Used to generate the thread name.
    */
   private int m_threadNumberGen;

   /**
    * The head of the free thread queue.
    */
   private ThreadPoolWorker m_freeThread;

   /**
    * The time in milliseconds until which the thread creation throttle modifier
    * should prevent thread creation.
    */
   private long m_nextThreadCreateTime;

   /**
    * The pool shutdown flag to tell free workers to stop.
    */
   private boolean m_shutdown;

   /**
    * A flag to turn on debug for this threadpool only.
    */
   private boolean m_shouldDebug;

   /**
    * A list of the active thread pools.
    */
   private static List<ThreadPool> s_threadPools = new ArrayList<ThreadPool>();

   /**
    * The number of thread pools that were created but since then
    * had shutdown() called on them.
    */
   private static int s_threadPoolsDestroyed;

   /**
    * Simple logger cache.<br>
    * This logger can be initialized at any point and for simplicity is not
    * re-initialized if the logging configuration changes.
    */
   private static Logger s_loggerCache;

   /**
    * Internally cached reference to the ThreadPool logger.<br>
    * This is completely to improve performance as it's called in various
    * places.<br><br>
    * 
    * Note that logging configuration changes do not modify this statement.
    * 
    * @return Returns a logger of this class
    */
   static Logger getLogger()
   {
      // The logger is looked up once and then kept, so later changes to the logging configuration
      // do not replace it.
      if (s_loggerCache == null)
      {
         s_loggerCache = Logger.getInstance(ThreadPool.class);
      }

      return s_loggerCache;
   }

   /**
    * Enables debugging messages for this threadpool.
    * 
    * @param value  True to enable, false to disable.
    */
   public void enableDebug(boolean value)
   {
      m_shouldDebug = value;
   }

   /**
    * @return True if debug messages should be printed out for this threadpool.
    */
   public boolean shouldDebug()
   {
      return m_shouldDebug;
   }

   /**
    * Prints out a debug message. Will only do so if debugging is enabled
    * via {@link #enableDebug(boolean)}.
    * 
    * @param txt   The message to print.
    */
   public void debugOut(String txt)
   {
      // Returning early keeps the string building below off the path taken when debugging is off.
      if (!shouldDebug())
      {
         return;
      }

      // calculate the time in mm:ss.nnn format
      long time = System.nanoTime() / 1000L / 1000L; // convert to milliseconds
      // Example: 3723456 ms gives millis 456, then 3723 s gives seconds 3, then 62 minutes gives
      // minutes 2, printed as "02:03.456". Hours are dropped. System.nanoTime has an arbitrary
      // origin, so a stamp only means something relative to other stamps.
      long millis = time % 1000L;
      time /= 1000L;
      long seconds = time % 60L;
      time /= 60L;
      long minutes = time % 60L;
      
      StringBuilder sb = new StringBuilder();
      if (minutes <= 9) sb.append('0');
      sb.append(minutes);
      sb.append(':');
      if (seconds <= 9) sb.append('0');
      sb.append(seconds);
      sb.append('.');
      // Pads to three digits, so 7 prints as "007" and 45 as "045".
      if (millis <= 99)
      {
         sb.append('0');
         if (millis <= 9) sb.append('0');
      }
      sb.append(millis);
      sb.append(" [");
      sb.append(m_threadGroup.getName());
      sb.append("] : ");

      sb.append(txt);

      System.out.println(sb.toString());
   }

   /**
    * Creates a new thread pool that will create all threads as daemons.
    * 
    * @param threadGroupName The name for the pool's thread group.
    * @param minSize         The minimum pool size (at least zero).
    * @param maxSize         The maximum pool size (at least 1).
    * 
    * @return A new thread pool with the specified limits.
    */
   public static ThreadPool create(String threadGroupName, int minSize,
      int maxSize)
   {
      return create(threadGroupName, minSize, maxSize, true);
   }

   /**
    * Creates a new thread pool.
    * 
    * @param threadGroupName The name for the pool's thread group.
    * @param minSize         The minimum pool size (at least zero).
    * @param maxSize         The maximum pool size (at least 1).
    * @param useDaemons      True if the threads in the pool should all be
    *           daemons or not.
    * 
    * @return A new thread pool with the specified limits and daemonization
    *         preference.
    */
   public static ThreadPool create(String threadGroupName, int minSize,
      int maxSize, boolean useDaemons)
   {
      // The pool is registered before its minimum threads are pre-created. An OutOfMemoryError
      // while pre-creating is swallowed, so the returned pool may hold fewer than minSize threads.
      ThreadPool result =
         new ThreadPool(threadGroupName, minSize, maxSize, useDaemons);
      registerPoolInstance(result);
      result.createMinThreads();
      return result;
   }

   /**
    * Registers a new thread pool instance as active.
    * 
    * @param pool  The thread pool to register as active.
    */
   private static void registerPoolInstance(ThreadPool pool)
   {
      synchronized (s_threadPools)
      {
         s_threadPools.add(pool);
      }
   }

   /**
    * Get a list of all thread pools created so far in the system.
    * 
    * @return A list of the thread pools.
    */
   public static List<ThreadPool> getThreadPools()
   {
      List<ThreadPool> pools;
      synchronized (s_threadPools)
      {
         // Copied under the lock so callers can iterate the snapshot without holding
         // s_threadPools.
         pools = new ArrayList<ThreadPool>(s_threadPools);
      }
      return pools;
   }

   /**
    * Get the number of thread pools still active in the system.
    * 
    * @return The number of active thread pools in the system.
    */
   public static int getAlivePoolCount()
   {
      synchronized (s_threadPools)
      {
         return s_threadPools.size();
      }
   }

   /**
    * Get the number of thread pools that were created and later
    * destroyed with shutdown().
    * 
    * @return The number of destroyed thread pools in the system.
    */
   public static int getDestroyedPoolCount()
   {
      synchronized (s_threadPools)
      {
         return s_threadPoolsDestroyed;
      }
   }

   /**
    * Creates a new thread pool.
    * 
    * @param threadGroupName The name for the pool's thread group.
    * @param minSize         The minimum pool size (at least zero).
    * @param maxSize         The maximum pool size (at least 1).
    * @param useDaemons      True if the threads in the pool should all be
    *           daemons or not.
    */
   private ThreadPool(String threadGroupName, int minSize, int maxSize,
      boolean useDaemons)
   {
      // isInit=true keeps setMinMaxSize from starting threads inside the constructor. create()
      // starts them after registration.
      m_threadGroup = new ThreadGroup(threadGroupName);
      m_idleTimeout = DEFAULT_IDLE_TIMEOUT;
      m_useDaemons = useDaemons;

      setMinMaxSize(minSize, maxSize, true);
   }

   /**
    * @return The thread group for this pool.
    */
   public ThreadGroup getThreadGroup()
   {
      return m_threadGroup;
   }

   /**
    * Returns the minimum pool size.
    * 
    * @return The minimum pool size.
    */
   public int getMinSize()
   {
      return m_minSize;
   }

   /**
    * Returns the maximum pool size.
    * 
    * @return The maximum pool size.
    */
   public int getMaxSize()
   {
      return m_maxSize;
   }

   /**
    * Returns the idle timeout for threads over the minimum amount.
    * Threads below the minimum amount may still wait while they
    * have no work.
    * 
    * @return The idle timeout in milliseconds.
    */
   public int getIdleTimeout()
   {
      return m_idleTimeout;
   }

   /**
    * Returns the time in milliseconds it takes to remove thread creation throttle
    * blocks.
    * 
    * @return The milliseconds it takes for the current throttle blocks
    *         on thread creation to expire.
    */
   public int getThreadCreateThrottle()
   {
      return m_threadCreateThrottle;
   }

   /**
    * Returns the number of times notifyOnNewTask() wanted to assign
    * work to a thread but could not because the maximum number of
    * threads had been reached and no thread was free.
    * 
    * @return The maxout miss count.
    */
   public synchronized int getCurrentMaxoutMisses()
   {
      return m_maxoutMisses;
   }

   /**
    * Gets the total number of threads created for this pool during its lifetime.
    * 
    * @return The total created thread count.
    */
   public synchronized int getTotalCreatedThreadCount()
   {
      return m_totalCreated;
   }

   /**
    * Returns the current number of threads that are part
    * of the pool.
    * 
    * @return The current thread count.
    */
   public synchronized int getThreadCount()
   {
      return m_allWorkers.size();
   }

   /**
    * Returns the time in milliseconds when thread creation throttling will
    * expire for this threadpool.
    * 
    * @return The throttle expiration time. 0 if no throttling.
    */
   public synchronized long getNextThreadCreateTime()
   {
      return m_nextThreadCreateTime;
   }

   /**
    * Returns the current number of threads that have tasks.
    * 
    * @return The active thread count.
    */
   public synchronized int getActiveThreadCount()
   {
      // Counts the free list under the pool lock. Example: 10 workers with 3 on the free list
      // gives 7 active.
      int freeCount = 0;
      ThreadPoolWorker worker = m_freeThread;

      while (worker != null)
      {
         freeCount++;
         worker = worker.m_next;
      }

      return m_allWorkers.size() - freeCount;
   }

   /**
    * Returns the list of all thread pool threads.
    * 
    * @return The list of all threads.
    */
   public synchronized List<ThreadPoolWorker> getAllThreads()
   {
      return new ArrayList<ThreadPoolWorker>(m_allWorkers);
   }

   /**
    * @return The task producer, if any, being served by this threadpool.
    */
   public ThreadPoolTaskProducer getTaskProducer()
   {
      return m_taskProducer;
   }

   /**
    * @return True if the pool is now shutting down.
    */
   public boolean isShuttingDown()
   {
      return m_shutdown;
   }

   /**
    * Tells the thread pool to shutdown.
    * 
    * Currently running threads will keep running but no
    * new tasks will be processed.
    */
   public void shutdown()
   {
      this.shutdown(0);
   }

   /**
    * Tells the thread pool to shutdown.
    * 
    * Currently running threads will keep running but no
    * new tasks will be processed.
    * 
    * If a timeout is given, this method waits for the threads in the
    * pool to leave the pool. The pool is counted as destroyed even if
    * threads are still running when the timeout expires.
    * 
    * @param timeout Timeout in milliseconds. 0 or less to not wait.
    */
   public void shutdown(int timeout)
   {
      synchronized (this)
      {
         // Set under the pool lock, which startWork and notifyOnNewTask also hold when they check
         // it, so no new work is handed out after this point.
         m_shutdown = true;

         // stop all currently free workers
         ThreadPoolWorker w = m_freeThread;
         // Only workers on the free list are told to stop, and they are not unlinked here. Busy
         // workers finish their current task.
         while (w != null)
         {
            w.stopWorkerOnShutdown();
            w = w.m_next;
         }
      }

      // waitForShutdown holds the pool lock, but wait() releases it, so departing workers can
      // still call removeThread and notify.
      if (timeout > 0)
      {
         waitForShutdown(timeout);
      }

      // The pool is unregistered and counted as destroyed even when workers are still running
      // after the timeout.
      synchronized (s_threadPools)
      {
         s_threadPools.remove(this);
         s_threadPoolsDestroyed++;
      }
   }

   /**
    * Waits for the pool to drop all worker threads. Note that this does
    * not mean the pool has quit (since it might be a pool with no threads
    * and no tasks), but that it's unlikely this pool has running threads.
    * 
    * @param timeout The timeout in milliseconds.
    */
   private synchronized void waitForShutdown(int timeout)
   {
      // Wakes on removeThread's notify or every 250 ms at most, and returns once no workers remain
      // or the deadline passes. Interrupts do not end the wait early.
      long stopTime = System.currentTimeMillis() + timeout;

      while (System.currentTimeMillis() < stopTime)
      {
         int tcount = m_allWorkers.size();

         if (tcount <= 0)
         {
            break;
         }

         try
         {
            wait(250);
         }
         catch (InterruptedException ex)
         { // do nothing
         }
      }
   }

   /**
    * Sets the min and max sizes for the pool and takes the necessary actions
    * to keep the pool size within the new limits.
    * 
    * Note: minSize is clamped at zero, and maxSize is clamped at 1 and minSize.
    * Invalid values will result in an error log message.
    * 
    * @param minSize         The minimum pool size (at least zero).
    * @param maxSize         The maximum pool size (at least 1).
    */
   public void setMinMaxSize(int minSize, int maxSize)
   {
      setMinMaxSize(minSize, maxSize, false);
   }

   /**
    * Sets the min and max sizes for the pool and takes the necessary actions
    * to keep the pool size within the new limits.
    * 
    * Note: minSize is clamped at zero, and maxSize is clamped at 1 and minSize.
    * Invalid values will result in an error log message.
    * 
    * @param minSize         The minimum pool size (at least zero).
    * @param maxSize         The maximum pool size (at least 1).
    * @param isInit          true if this call came from the CTOR, false otherwise.
    */
   private synchronized void setMinMaxSize(int minSize, int maxSize,
      boolean isInit)
   {
      // The clamps run in this order. Example: (-2, 0) becomes min 0, max 1. (5, 0) becomes max 1,
      // then max 5.
      if (minSize < 0)
      {
         getLogger().log(LogLevel.ERROR, "MinSize should not be negative");
         minSize = 0;
      }

      if (maxSize < 1)
      {
         getLogger().log(LogLevel.ERROR, "MaxSize should not be less than 1");
         maxSize = 1;
      }

      if (maxSize < minSize)
      {
         getLogger().log(LogLevel.ERROR, "MaxSize should not be less than MinSize");
         maxSize = minSize;
      }

      m_minSize = minSize;
      m_maxSize = maxSize;

      // This only grows the pool up to the new minimum. Lowering either limit removes no threads
      // here.
      if (!m_shutdown && !isInit)
      {
         createMinThreads();
      }
   }

   /**
    * Sets the thread creation throttle wait time in milliseconds
    * to allow time for a newly created thread to peek for work
    * before creating another new thread.
    * 
    * @param value            The thread creation throttle value.
    */
   public synchronized void setThreadCreateThrottle(int value)
   {
      m_threadCreateThrottle = value;

      // A non-positive throttle clears any pending block at once. A positive value only sets a
      // deadline at the next thread creation.
      if (value <= 0)
      {
         m_nextThreadCreateTime = 0L; // no waiting
      }
   }

   /**
    * Sets the idle timeout in milliseconds before a thread
    * over the minimum thread limit self-destructs. Please
    * note that a thread will not self-destruct if it would
    * drop under the minimum amount, so with a minimum of 0
    * the pool may eventually go all the way to 0 threads.
    * 
    * @param value            The idle timeout in milliseconds.
    */
   public synchronized void setIdleTimeout(int value)
   {
      m_idleTimeout = value;
   }

   /**
    * Sets the task producer to provide the threads in this
    * pool with tasks once worker threads are ready for more work.
    * 
    * @param taskProducer  The task producer.
    */
   synchronized void setTaskProducer(ThreadPoolTaskProducer taskProducer)
   {
      // A pool serves one producer for its lifetime. A second call throws even if it passes the
      // same producer.
      if (m_taskProducer != null)
      {
         throw new IllegalStateException("Task Producer is already set");
      }

      m_taskProducer = taskProducer;
   }

   /**
    * Creates the minimum number of threads in the pool, but not less
    * than 0 of course.
    */
   private void createMinThreads()
   {
      // An OutOfMemoryError anywhere in the loop ends it quietly, leaving fewer than m_minSize
      // workers. Other throwables propagate.
      try
      {
         while (m_allWorkers.size() < m_minSize)
         {
            // create a new thread, add it to the pool, but don't do any work
            ThreadPoolWorker thread = createThread("creating_min_threads");
   
            // Pushed onto the head of the free list before starting, so startWork and
            // notifyOnNewTask can hand it work right away.
            thread.m_next = m_freeThread;
            m_freeThread = thread;
   
            if (shouldDebug())
            {
               debugOut("Pre-created free thread " + thread.getId());
            }
   
            // A worker that fails to start is dropped from both lists before the throwable is
            // rethrown, so it is not counted.
            try
            {
               thread.startFree();
            }
            catch (Error e)
            {
               removeThread(thread, false);
               throw e;
            }
            catch (RuntimeException ex)
            {
               removeThread(thread, false);
               throw ex;
            }
         }
      }
      catch (OutOfMemoryError ex)
      {
         // cannot create more threads, stop silently
         return;
      }
   }

   /**
    * Creates a new thread in the pool without any work set to it.
    * 
    * @param reason           A value with which to do logevents
    * @return                 The thread created.
    */
   private ThreadPoolWorker createThread(String reason)
   {
      ThreadPoolWorker result = null;

      try
      {
         // Numbers start at 0 and are never reused, giving names like "<group> - 0" and "<group> -
         // 1".
         int threadNo = m_threadNumberGen++;

         String name =
            m_threadGroup.getName()
               + " - " + threadNo;

         result = new ThreadPoolWorker(this, name, m_useDaemons);
         // The worker is counted before it is started. Every caller removes it again if starting
         // fails.
         m_allWorkers.add(result);

         m_totalCreated++;

         // update the next moment in time when creation is OK
         if (m_threadCreateThrottle > 0)
         {
            // Each creation moves the deadline. With a throttle of 500 and a creation at time T,
            // allowThreadCreate refuses growth until T+500 once the pool is at or above its
            // minimum.
            m_nextThreadCreateTime =
               System.currentTimeMillis() + m_threadCreateThrottle;
         }
         else
         {
            m_nextThreadCreateTime = 0L;
         }

         logEvent("ThreadCreate", reason, name);
         return result;
      }
      catch (Error e)
      {
         // If the constructor threw, result is still null and nothing is undone. Otherwise the
         // worker is removed and told to destroy itself.
         startSafeThreadSelfDestroy(result);
         throw e;
      }
      catch (RuntimeException ex)
      {
         startSafeThreadSelfDestroy(result);
         throw ex;
      }
   }

   /**
    * Self-destructs the worker thread in a safe way.<br>
    * If it fails just return and forget about it.<br>
    * It might be possible that the pool does not clean up all internal caches properly
    * if the exception came in the worker thread's startup code. Let it be.
    * 
    * @param thread  The thread to self-destruct.
    */
   private void startSafeThreadSelfDestroy(ThreadPoolWorker thread)
   {
      if (thread == null)
      {
         return;
      }

      try
      {
         // Removal comes first, so the pool stops counting the worker even if startSelfDestroy
         // throws.
         removeThread(thread, false);
         thread.startSelfDestroy();
      }
      catch(Throwable e1)
      {
         // best effort only
      }
   }

   /**
    * Creates a CAL Event.
    * 
    * @param type  The event type.
    * @param name The event name.
    * @param data The event data.
    */
   void logEvent(String type, String name, String data)
   {
      try
      {
         // Every Throwable is caught here and in the fallback, so event logging never fails thread
         // creation.
         CalEvent event = CalEventFactory.create(type, name, "0", data);
         event.completed();
      }
      catch(Throwable e)
      {
         try
         {
            getLogger().log(LogLevel.ERROR,
               "Unable to log event in ThreadPool "
                  + m_threadGroup.getName() + " for type " + type + " and name "
                  + name);
         }
         catch(Throwable e2)
         {
            //don't really care
         }
      }
   }

   /**
    * Removes a thread from the pool.
    * 
    * @param thread           The thread to remove.
    * @param onlyIfFree       If true, then the thread is only removed if it was found
    *           in the free list. If false, the thread will be removed anyway.
    * @return                 True if the thread was found in the free list.
    */
   synchronized boolean removeThread(ThreadPoolWorker thread,
      boolean onlyIfFree)
   {
      if (shouldDebug())
      {
         debugOut("Calling removeThread for " + thread.getId()
            + " with onlyIfFree=" + onlyIfFree);
      }

      boolean result = false;

      try
      {
         // The finally block updates m_allWorkers even if unlinking from the free list throws.
         result = removeFromFreeListInt(thread);
      }
      finally
      {
         // With onlyIfFree, a worker that is not on the free list (for example, one just handed
         // work) stays counted and is not removed.
         if (result || !onlyIfFree)
         {
            int idx = m_allWorkers.indexOf(thread);

            if (idx != -1)
            {
               m_allWorkers.remove(idx);
            }
         }
      }

      // Wakes one waiter on the pool monitor: waitForShutdown or a startWork caller blocked on a
      // full pool.
      notify(); // wake up owner of pool
      return result;
   }

   /**
    * Removes a thread from the thread pool, if the thread pool is
    * currently over the minimum amount.
    * 
    * @param thread           The thread to remove.
    * @return True if the thread was removed.
    */
   synchronized boolean removeThreadIfAboveMin(ThreadPoolWorker thread)
   {
      // The size check and the removal run under one lock, so two idle workers cannot both drop
      // the pool below m_minSize.
      if (m_allWorkers.size() > m_minSize)
      {
         return removeThread(thread, true); // remove only free threads
      }

      return false;
   }

   /**
    * Attempts to remove a thread from the list of free threads.
    * 
    * @param thread           The thread to remove.
    * @return                 True if the thread was removed.
    */
   synchronized boolean removeFromFreeList(ThreadPoolWorker thread)
   {
      if (shouldDebug())
      {
         debugOut("Calling removeFromFreeList for " + thread.getId());
      }

      return removeFromFreeListInt(thread);
   }

   /**
    * Performs the actual remove.
    * 
    * @param thread              The thread to remove.
    * @return                    True if the thread was removed.
    */
   private boolean removeFromFreeListInt(ThreadPoolWorker thread)
   {
      boolean hasFound = false;

      ThreadPoolWorker w;

      if (m_freeThread != null)
      {
         // A loop rather than an if, so repeated head entries for the same worker are all dropped.
         while (m_freeThread == thread)
         {
            hasFound = true;
            m_freeThread = m_freeThread.m_next;
         }
      }

      w = m_freeThread;
      // After an unlink, w stays put so the new w.m_next is checked too. The walk advances only on
      // a non-match.
      while (w != null && w.m_next != null)
      {
         if (w.m_next == thread)
         {
            hasFound = true;
            w.m_next = w.m_next.m_next;
         }
         else
         {
            w = w.m_next;
         }
      }

      return hasFound;
   }

   /**
    * Lets the thread pool assign a new job to a free thread, or grow
    * the pool with a new thread. The work submitted will be picked
    * up the new or existing thread when it becomes free and before it looks
    * for new tasks.
    * 
    * If there are no available threads and the pool cannot be extended
    * (it has already reached its maximum size), then it may wait for a designated
    * time if the blocking option is set to true.
    * 
    * @param work                           The work to perform.
    * @param allowWait                      If true, the method will wait for a new thread
    *           if one cannot be created or no thread is free.
    * @param timeout                        The time to wait in milliseconds until a
    *           thread becomes available if the pool cannot be grown any further. A
    *           time of 0 in milliseconds will wait forever.
    * @return                               True if the work got scheduled, false
    *           otherwise.
    * @throws InterruptedException         The current thread was interrupted.
    * @throws ThreadPoolShutdownException   The pool is shutting down.
    */
   public synchronized boolean startWork(Runnable work,
      boolean allowWait, int timeout)
      throws InterruptedException, ThreadPoolShutdownException
   {
      if (work == null)
      {
         throw new NullPointerException("work == null");
      }

      int remainingWaitTime = timeout;

      while (true)
      {
         if (m_shutdown)
         {
            throw new ThreadPoolShutdownException("ThreadPool is shutting down");
         }

         // The free list is LIFO, so the most recently freed worker gets the work first.
         if (m_freeThread != null)
         {
            ThreadPoolWorker thread = m_freeThread;
            m_freeThread = m_freeThread.m_next;

            // The worker is already popped from the free list. If setWork refuses, the loop tries
            // the next free worker.
            if (thread.setWork(work)) // could be still dead
            {
               if (shouldDebug())
               {
                  debugOut("startWork notified free thread " + thread.getId());
               }

               return true;
            }
         }
         else
         {
            // if we're below the max amount, use a new thread
            if (m_allWorkers.size() < m_maxSize && allowThreadCreate())
            {
               ThreadPoolWorker thread = createThread("start_work");

               try
               {
                  thread.startWithWork(work);
               }
               catch (Error e)
               {
                  removeThread(thread, false);
                  throw e;
               }
               catch (RuntimeException ex)
               {
                  removeThread(thread, false);
                  throw ex;
               }

               if (shouldDebug())
               {
                  debugOut("startWork notified new thread " + thread.getId());
               }

               return true;
            }

            if (!allowWait)
            {
               return false;
            }

            // A timeout of 0 or less waits without limit. After each wake the loop retries the
            // free list, which also covers spurious wakeups.
            if (timeout <= 0)
            {
               wait(); // wait for next free thread to get notified
               continue;
            }

            // The elapsed time is subtracted after each wake. Example: timeout 1000, woken after
            // 300 with no usable worker, the next wait is 700.
            long prevTime = System.currentTimeMillis();

            wait(remainingWaitTime); // wait for next free thread to get
            // notified

            long deltaTime = System.currentTimeMillis() - prevTime;

            remainingWaitTime -= (int) deltaTime;
            if (remainingWaitTime <= 0)
            {
               return false; // avoid looping again if time ran out
            }
         }
      }
   }

   /**
    * Telling the thread pool that a new task should be handled. The thread
    * pool may have free threads to either poll the task producer immediately,
    * or it might allocate a new thread to pick up the work when the thread
    * is actually used for running.
    * 
    * If there are no available threads and the pool cannot be extended
    * (it has already reached its maximum size), then an internal maxout miss
    * is registered so that when a thread becomes free, it will proceed to
    * merrily pick up the task provider.
    * 
    * @return                            A flag showing if the notification went
    *           through or not.
    * @throws ThreadPoolShutdownException The pool is shutting down.
    */
   synchronized boolean notifyOnNewTask()
      throws ThreadPoolShutdownException
   {
      if (m_shutdown)
      {
         throw new ThreadPoolShutdownException("ThreadPool is shutting down");
      }

      while (true)
      {
         if (m_freeThread != null)
         {
            ThreadPoolWorker thread = m_freeThread;
            m_freeThread = m_freeThread.m_next;

            // As in startWork, a worker that refuses is already popped, so the loop moves on to
            // the next free worker.
            if (thread.setQueuedWork()) // could be still dead
            {
               if (shouldDebug())
               {
                  debugOut("notifyOnNewTask notified free thread "
                     + thread.getId());
               }

               return true;
            }
         }
         else
         {
            // no free threads available
            boolean maxedOut = (m_allWorkers.size() >= m_maxSize);

            // if we're below the max amount, and there is no throttle in place,
            // use a new thread
            if (!maxedOut && allowThreadCreate())
            {
               ThreadPoolWorker thread = createThread("new_task");

               try
               {
                  thread.startWithQueuedWork();
               }
               catch (Error e)
               {
                  removeThread(thread, false);
                  throw e;
               }
               catch (RuntimeException ex)
               {
                  removeThread(thread, false);
                  throw ex;
               }

               if (shouldDebug())
               {
                  debugOut("notifyOnNewTask notified new thread "
                     + thread.getId());
               }

               return true;
            }

            // At maximum size the task counts as a miss and is reported as accepted. addToFreeList
            // pays back each miss with the next worker that finishes.
            if (maxedOut)
            {
               m_maxoutMisses++;
               return true;
            }

            // no free thread, pool can't grow (being throttled)
            return false;
         }
      }
   }

   /**
    * @return                 True if the threadpool may create a new thread.
    */
   private boolean allowThreadCreate()
   {
      // The throttle applies only when a deadline is set, the pool has threads, and it is at or
      // above m_minSize. Example: min 2 with 1 thread may always grow.
      int threadCount = m_allWorkers.size();

      // if there is no throttle modifier in place, allow
      if (m_nextThreadCreateTime != 0 && threadCount != 0
         && threadCount >= m_minSize)
      {
         // if we're past the time limit, allow
         if (System.currentTimeMillis() >= m_nextThreadCreateTime)
         {
            return true;
         }

         return false;
      }

      return true;
   }

   /**
    * Tries to find a task from the task executor, but if none is found,
    * it returns.
    * 
    * @return                 The next task or null if there is none.
    */
   Runnable takeTaskNoWait()
   {
      Runnable result = null;

      if (m_taskProducer != null)
      {
         // Without a producer this always returns null. It runs without taking the pool lock.
         result = m_taskProducer.takeOneNoWait();
      }

      if (shouldDebug())
      {
         if (result != null)
         {
            debugOut("takeTaskNoWait found a task for "
               + Thread.currentThread().getId());
         }
         else
         {
            debugOut("takeTaskNoWait found no task for "
               + Thread.currentThread().getId());
         }
      }

      return result;
   }

   /**
    * Tells the thread pool that a certain thread is no longer
    * busy (it is done processing one unit of work).
    * 
    * @param thread           The thread.
    */
   synchronized void addToFreeList(ThreadPoolWorker thread)
   {
      // there were maxout misses, let this thread process again
      if (m_maxoutMisses > 0)
      {
         // The finishing worker gets queued work instead of rejoining the free list, and no waiter
         // is notified.
         m_maxoutMisses--;
         thread.setQueuedWork();

         if (shouldDebug())
         {
            debugOut("Re-notified thread " + thread.getId()
               + " to compensate for maxout misses");
         }

         return;
      }

      if (shouldDebug())
      {
         debugOut("Returned thread " + thread.getId() + " to free list");
      }

      // Pushed onto the head, so it is the next worker handed work.
      thread.m_next = m_freeThread;
      m_freeThread = thread;

      notify(); // wake up owner of pool
   }

   /**
    * Tells up to the given number of currently free threads to stop.<br>
    * 
    * Please make sure you call this method only a reasonable number of times, since
    * it will grab the lock on the threadpool and will cause a contention otherwise.
    * 
    * @param threadCount The number of threads to destroy.
    */
   public synchronized void destroyRandomThreads(int threadCount)
   {
      // Stops up to threadCount workers starting at the head, that is, the most recently freed.
      // They stay linked in the free list. A count of 0 or less stops none.
      ThreadPoolWorker worker = m_freeThread;
      int killcount = threadCount;

      while (worker != null && killcount > 0)
      {
         worker.stopWorkerOnShutdown();
         worker = worker.m_next;
         killcount--;
      }
   }
};
