package com.ebay.kernel.util.threadpool;

/**
 * Enables a sub-threadpool to work under a set of priorities within a root
 * ThreadPool.<br>
 * 
 * You can limit the number of currently workable threads within the aggregate.
 * 
 */
public final class ThreadPoolTaskAggregate
{
   /**
    * The aggregator this aggregate belongs to.
    */
   private final ThreadPoolTaskAggregator m_aggregator;

   /**
    * The name of this aggregate.
    */
   private final String m_name;

   /**
    * The task consumer to add work.
    */
   private final TaskConsumer m_consumer;

   /**
    * The entry in the aggregator owner's list so that entries can be moved
    * around fast.
    */
   private final ThreadPoolTaskAggregateList.Entry m_entry;

   /**
    * The single task producer source for this aggregate.
    */
   private ThreadPoolTaskProducer m_taskProducer;

   /**
    * The maximum number of active threads from this aggregate. Note that
    * this count is per aggregator.
    */
   private int m_maxActive;

   /**
    * The active counter for this aggregator. It is bumped up in
    * takeOneNoWait() when a task is taken and bumped down on endTask().
    */
   private int m_activeCount;

   /**
    * Has this aggregate been maxed out at some point?
    */
   private boolean m_wasMaxedOut;

   /**
    * Constructs a new task aggregate.<br>
    * 
    * @param aggregator         Its owner.
    * @param name               Its name.
    * @param maxActive          The maximum active count for this aggregate.
    */
   ThreadPoolTaskAggregate(ThreadPoolTaskAggregator aggregator, String name, int maxActive)
   {
      m_aggregator = aggregator;
      m_name = name;
      m_maxActive = maxActive;
      // Each aggregate owns one consumer and one list entry, so it sits in at most one aggregate
      // list at a time.
      m_consumer = new TaskConsumer(this);
      m_entry = new ThreadPoolTaskAggregateList.Entry(this);
   }

   /**
    * @return The name of this aggregate.
    */
   public String getName()
   {
      return m_name;
   }

   /**
    * @return Its owner aggregator.
    */
   public ThreadPoolTaskAggregator getAggregator()
   {
      return m_aggregator;
   }

   /**
    * @return The active thread count from this aggregate per aggregator.
    */
   public int getActiveCount()
   {
      return m_activeCount;
   }

   /**
    * Retrieves the maximum active count.
    * 
    * @return            The current potential max active count.
    */
   public int getMaxActiveCount()
   {
      return m_maxActive;
   }

   /**
    * Sets the max active count. Please note that it will be active on a
    * per aggregator source basis (that is, for each of the producer).
    * 
    * @param value       The max active count. <=0 to not set any limit.
    */
   public void setMaxActiveCount(int value)
   {
      // Checked on the next shouldProcessTask. Tasks already running are unaffected. A value below
      // the current count only blocks new tasks until enough tasks end.
      m_maxActive = value;
   }

   /**
    * @return The task producer (can be null).
    */
   public ThreadPoolTaskProducer getTaskProducer()
   {
      return m_taskProducer;
   }

   /**
    * @return The task consumer used by aggregator owner
    *         to add jobs to this aggregate.
    */
   public ThreadPoolTaskConsumer getTaskConsumer()
   {
      return m_consumer;
   }

   /**
    * Aggregator now has work to assign - ask it to notify threads if any
    * are available.
    * 
    * @return               True if it could find unused threads to assign work.
    * @throws ThreadPoolShutdownException   The pool is shutting down.
    */
   private boolean notifyOnNewTask() throws ThreadPoolShutdownException
   {
      // A maxed-out aggregate wakes no threads. shouldProcessTask sets the flag, and endTask uses
      // it to repeat this notification later.
      if (!shouldProcessTask())
      {
         return false;
      }

      return m_aggregator.notifyOnNewTask(this);
   }

   /**
    * Sets the task producer to provide the threads in this
    * aggregate with tasks once worker threads are ready for more work.
    * 
    * @param taskProducer  The task producer.
    */
   private void setTaskProducer(ThreadPoolTaskProducer taskProducer)
   {
      // One producer per aggregate. The aggregator is told only after the field is set.
      if (m_taskProducer != null)
      {
         throw new IllegalStateException("Task Producer is already set");
      }

      m_taskProducer = taskProducer;
      m_aggregator.addTaskProducer(this);
   }

   /**
    * @return True if debug messages should be printed out for this threadpool.
    */
   private boolean shouldDebug()
   {
      return m_aggregator.shouldDebug();
   }

   /**
    * Prints out a debug message. Will only do so if debugging is enabled
    * on the aggregator.
    * 
    * @param txt   The message to print.
    */
   private void debugOut(String txt)
   {
      m_aggregator.debugOut(txt);
   }

   /**
    * Moves myself into another list.
    * 
    * @param newList      The new list to move myself into.
    */
   void moveToNewList(ThreadPoolTaskAggregateList newList)
   {
      // using the entry saves us one pass through all
      // entries of a list
      m_entry.moveTo(newList);
   }

   /**
    * Checks whether this aggregate may take another task. If the max active
    * count is reached, the aggregate is marked as having been maxed out.
    * 
    * @return True if the active count is below the max active count or there
    *         is no limit.
    */
   boolean shouldProcessTask()
   {
      // m_maxActive of 0 or less means no limit. Example: with max 3 and 3 active, the call is
      // refused and the aggregate is marked maxed out.
      if (m_maxActive > 0 && m_activeCount >= m_maxActive)
      {
         m_wasMaxedOut = true;
         return false;
      }

      return true;
   }

   /**
    * Retrieves a task without waiting for it.
    * 
    * @return The next task or null if none was available.
    */
   Runnable takeOneNoWait()
   {
      if (!shouldProcessTask())
      {
         if (shouldDebug())
         {
            debugOut("Aggregate " + m_name + " was maxed out when called by "
               + Thread.currentThread().getId());
         }

         return null;
      }

      // Must only be reached after setTaskProducer. A null producer here throws
      // NullPointerException.
      ThreadPoolTaskProducer taskProducer = m_taskProducer;
      Runnable task = taskProducer.takeOneNoWait();

      if (task != null)
      {
         // The count rises only when a task is actually returned. endTask must run once per such
         // task to bring it back down.
         m_activeCount++;

         if (shouldDebug())
         {
            debugOut("Aggregate " + m_name + " found task for "
               + Thread.currentThread().getId() + ", current activeCount="
               + m_activeCount);
         }
      }

      return task;
   }

   /**
    * Tells the aggregator waiting list that we started a task. Note that
    * our count was bumped up already during takeOneNoWait(), so nothing
    * is done here.
    */
   void startTask()
   {
      // just hook for future
      // bumpup for counters happened already in takeOneNoWait();
   }

   /**
    * Tells the aggregator waiting list that we ended a task.
    */
   void endTask()
   {
      boolean wasMaxedOut;

      // update the count and the wait list under the aggregator's activity lock
      synchronized (m_aggregator.getActivityLock())
      {
         m_activeCount--;

         // Read and cleared together, so only one endTask per maxed-out episode repeats the
         // notification.
         wasMaxedOut = m_wasMaxedOut;
         m_wasMaxedOut = false;

         if (shouldDebug())
         {
            debugOut("Aggregate " + m_name + " completed one task in "
               + Thread.currentThread().getId() + ", current activeCount="
               + m_activeCount + "; wasMaxedOut=" + wasMaxedOut);
         }

         // Done while still holding the activity lock, so the count and the wait-list position
         // change together.
         m_aggregator.updateWaitList(this, true, -1);
      }

      // The notification runs outside the activity lock. All throwables are swallowed so that
      // ending a task always completes.
      if (wasMaxedOut)
      {
         try
         {
            // maybe an early return from handlers could cause a pick-up too
            // while we are doing a notification. this is a timing-based
            // issue that is still deemed OK.
            notifyOnNewTask();
         }
         catch (ThreadPoolShutdownException ex)
         {} // do nothing, we don't care if we shut down
         catch (Throwable t)
         {} // do nothing, we should always process end task normally
      }
   }

   /**
    * Accepts tasks and forwards them to the aggregator.
    *
    */
   private final static class TaskConsumer implements ThreadPoolTaskConsumer
   {
      /**
       * The aggregate whose source this consumer will provide.
       */
      private final ThreadPoolTaskAggregate m_aggregate;

      /**
       * Constructs a new wrapping task consumer.
       * 
       * @param aggregate
       */
      TaskConsumer(ThreadPoolTaskAggregate aggregate)
      {
         m_aggregate = aggregate;
      }

      /**
       * Forwards the new task notification to the aggregate.
       */
      @Override
      public boolean notifyOnNewTask()
         throws ThreadPoolShutdownException
      {
         return m_aggregate.notifyOnNewTask();
      }

      /**
       * Direct execution is not supported.
       */
      @Override
      public boolean tryToExecute(Runnable task)
         throws ThreadPoolShutdownException
      {
         // nyi
         return false;
      }

      /**
       * Sets the task producer on the aggregate.
       */
      @Override
      public void setTaskProducer(ThreadPoolTaskProducer taskProducer)
      {
         m_aggregate.setTaskProducer(taskProducer);
      }

      /**
       * @return True if debug messages should be printed out for this threadpool.
       */
      @Override
      public boolean shouldDebug()
      {
         return m_aggregate.shouldDebug();
      }

      /**
       * Prints out a debug message. Will only do so if debugging is enabled
       * on the aggregator.
       * 
       * @param txt   The message to print.
       */
      @Override
      public void debugOut(String txt)
      {
         m_aggregate.debugOut(txt);
      }
   };
}
