/*
 * Lends daemon worker threads that run one Runnable at a time, and keeps finished workers in a
 * FIFO idle list for reuse. getThread first takes an idle worker. Otherwise, under the pool lock,
 * it starts a new worker if the thread group's live count is below the active limit. The caller
 * then hands over work with setRunner. After each run the worker notifies the runner object and
 * re-queues itself, unless the idle list is full or the pool is shut down, in which case the
 * thread ends. shutdown sets the flag and wakes idle workers with a null runner so they exit.
 */
package com.ebay.kernel.service.invocation.transport;

import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.service.invocation.ConnectionConfig;

import java.util.LinkedList;

public class ConnectionThreadPool
{
   public static ConnectionThreadPool getDefaultPool()
   {
      // Lazy creation: the fast path skips the lock once the pool exists, and the second check
      // under the class lock keeps racing callers from each building a pool.
      if (s_defaultConnectPool != null)
         return s_defaultConnectPool;
      
      synchronized (ConnectionThreadPool.class) {
         if (s_defaultConnectPool == null)
            s_defaultConnectPool = new ConnectionThreadPool();
      }
      return s_defaultConnectPool;
   }
   
   /**
    * The default pool uses the shared static config built from ConnectionConfig(null).
    */
   private ConnectionThreadPool()
   {
      this(s_defaultConfig);
   }

   public ConnectionThreadPool(ConnectionConfig config)
   {
      m_config = config;
      // The group's activeCount serves as the count of live workers, and it includes idle ones
      // parked in wait.
      m_threadGroup = new ThreadGroup(config.getConnectPoolName());
   }

   public String getPoolName()
   {
      return m_threadGroup.getName();
   }

   public int getPoolSize()
   {
      // This is the cap on idle workers kept for reuse, not how many exist now.
      return m_config.getMaxAvailableThreads();
   }

   public int getMaxActiveThreads()
   {
      return m_config.getMaxActiveThreads();
   }

   public ConnectionThread getThread() throws MaxActiveThreadExceededException
   {
      if (m_shutdown) {
         Message msg = new Message(MessageId.CONN_POOL_SHUTDOWN, Args.with(m_threadGroup.getName()));
         throw new ConnectionThreadPoolShutdownException(msg);
      }
      ConnectionThreadImpl thread = null;
      synchronized (m_threads)
      {
         // Reuse comes first, under the same list lock that workers hold when re-queueing.
         if (m_threads.size() > 0)
         {
            thread = (ConnectionThreadImpl)m_threads.removeFirst();
         }
      }
      if (thread == null && !m_shutdown)
      {
         synchronized (this)
         {
            // Idle and busy workers both count; with a limit of 10 and 10 live threads, the call
            // throws.
            if (getActiveThreadCount() >= m_config.getMaxActiveThreads())
            {
               Message msg = new Message(MessageId.MAX_THREAD_EXCEED, Args.with(m_threadGroup.getName(), m_config.getMaxActiveThreads()));
               throw new MaxActiveThreadExceededException(msg);
            }
            thread = new ConnectionThreadImpl(m_threadGroup);
            // The new worker parks in wait until setRunner hands it work.
            thread.start();
         }
      }
      // This is null when no idle worker was found and shutdown was set after the first check.
      return thread;
   }

   public ConnectionConfig getConnectConfig()
   {
      return m_config;
   }

   public void shutdown()
   {
      // The flag is set before draining so that busy workers that finish afterwards exit instead
      // of re-queueing.
      m_shutdown = true;
      synchronized (m_threads) {
         while (m_threads.size() > 0) {
            ConnectionThread thread = (ConnectionThread)m_threads.removeFirst();
            // A null runner wakes the parked worker, which sees the flag and ends its loop.
            thread.setRunner(null);
         }
      }
   }
   
   public int getActiveThreadCount()
   {
      return m_threadGroup.activeCount();
   }

   public int getAvailableThreadCount()
   {
      // This counts idle workers only.
      return m_threads.size();
   }
   
   private class ConnectionThreadImpl extends Thread implements ConnectionThread
   {
      private ConnectionThreadImpl(ThreadGroup threadGroup)
      {
         super(threadGroup, "ConnectionThread");
         // Daemon, so pooled workers never keep the JVM from exiting.
         setDaemon(true);
      }

      public void run()
      {
         while (true)
         {
            if (m_runner != null)
            {
               m_runner.run();
               // Notifying on the Runnable itself wakes any caller waiting on that object for
               // completion.
               synchronized(m_runner)
               {
                  m_runner.notify();
               }
               // The runner is cleared before re-queueing so a reused worker never reruns old
               // work.
               m_runner = null;
               if (m_shutdown) {
                  break;
               }
               synchronized (m_threads)
               {
                  // With a cap of 5 and 5 already idle, this worker exits instead.
                  if (m_threads.size() >= m_config.getMaxAvailableThreads())
                     break;
                  m_threads.addLast(this);
               }
            }
            if (m_shutdown) {
               break;
            }
            synchronized(m_locker)
            {
               // The runner is checked under the lock, so work set before the wait is not missed.
               if (m_runner == null)
               {
                   try
                   {
                      // Interrupts are ignored; the loop re-checks the runner and the flag.
                      m_locker.wait();
                   }
                   catch (Exception e)
                   {
                   }
               }
            }
         }
      }

      public void setRunner(Runnable runner)
      {
         synchronized (m_locker)
         {
            m_runner = runner;
            // Wakes the worker parked on m_locker.
            m_locker.notify();
         }
      }

      private Object m_locker = new Object();
      private Runnable m_runner = null;
   }

   private ThreadGroup m_threadGroup;
   /**
    * Idle workers, guarded by the list's own monitor.
    */
   private LinkedList m_threads = new LinkedList();
   private ConnectionConfig m_config;
   private boolean m_shutdown = false;
   private static ConnectionConfig s_defaultConfig = new ConnectionConfig(null);
   private static ConnectionThreadPool s_defaultConnectPool = null;

}
