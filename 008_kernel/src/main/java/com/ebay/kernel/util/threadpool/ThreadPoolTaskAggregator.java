package com.ebay.kernel.util.threadpool;

/**
 * Serves the threads of one {@link ThreadPool} from several
 * {@link ThreadPoolTaskAggregate}s, each with its own task producer and its
 * own limit of active threads.
 * <p>
 * Aggregates that announced work wait in a list and are served in turn: a
 * free worker thread takes a task from the first aggregate that has one and
 * is below its limit, and that aggregate then goes to the end of the list.
 * Aggregates without work, or at their limit, rest in an idle list until they
 * announce work again or one of their tasks ends.
 * </p>
 */
public final class ThreadPoolTaskAggregator implements ThreadPoolTaskProducer
{
   /**
    * The pool whose threads run the tasks.
    */
   private final ThreadPool m_pool;

   /**
    * Guards the lists, the active counts of the aggregates and their moves
    * between the lists.
    */
   private final Object m_activityLock = new Object();

   /**
    * Aggregates that announced work, in the order they are served.
    */
   private final ThreadPoolTaskAggregateList m_waitList = new ThreadPoolTaskAggregateList();

   /**
    * Aggregates with no announced work, or at their active limit.
    */
   private final ThreadPoolTaskAggregateList m_idleList = new ThreadPoolTaskAggregateList();

   /**
    * The number of tasks of all aggregates currently running.
    */
   private int m_activeCount;

   /**
    * Creates an aggregator and makes it the task producer of the pool.
    * 
    * @param pool       The pool whose threads run the tasks.
    */
   public ThreadPoolTaskAggregator(ThreadPool pool)
   {
      m_pool = pool;
      // m_pool is assigned first, and the lock and both lists are field initializers, so all are
      // set before the pool can call back into takeOneNoWait().
      pool.setTaskProducer(this);
   }

   /**
    * @return The lock under which active counts and list positions change.
    */
   Object getActivityLock()
   {
      return m_activityLock;
   }

   /**
    * @return True if debug messages should be printed out for this aggregator.
    */
   boolean shouldDebug()
   {
      return m_pool.shouldDebug();
   }

   /**
    * Prints out a debug message if debugging is enabled on the pool.
    * 
    * @param txt   The message to print.
    */
   void debugOut(String txt)
   {
      m_pool.debugOut(txt);
   }

   /**
    * Registers an aggregate whose task producer was just set.
    * 
    * @param aggregate  The aggregate.
    */
   void addTaskProducer(ThreadPoolTaskAggregate aggregate)
   {
      synchronized (m_activityLock)
      {
         // New aggregates start idle until they announce work.
         aggregate.moveToNewList(m_idleList);
      }
   }

   /**
    * An aggregate has a new task: queue the aggregate for service and notify
    * the pool.
    * 
    * @param aggregate  The aggregate.
    * @return True if the pool took up the notification.
    * @throws ThreadPoolShutdownException   The pool is shutting down.
    */
   boolean notifyOnNewTask(ThreadPoolTaskAggregate aggregate)
      throws ThreadPoolShutdownException
   {
      synchronized (m_activityLock)
      {
         // Queued before the pool is notified, so the thread it wakes finds this aggregate
         // waiting.
         aggregate.moveToNewList(m_waitList);
      }

      // the pool is called outside the activity lock
      return m_pool.notifyOnNewTask();
   }

   /**
    * Updates the active count and the list position of an aggregate.
    * 
    * @param aggregate     The aggregate.
    * @param mayHaveWork   True to queue the aggregate for service, false to
    *           let it rest in the idle list.
    * @param activeDelta   The change of the number of running tasks.
    */
   void updateWaitList(ThreadPoolTaskAggregate aggregate, boolean mayHaveWork, int activeDelta)
   {
      synchronized (m_activityLock)
      {
         // Every +1 from takeOneNoWait() needs a matching negative delta through this method, or
         // getActiveCount() keeps growing.
         m_activeCount += activeDelta;
         aggregate.moveToNewList(mayHaveWork ? m_waitList : m_idleList);
      }
   }

   /**
    * @return The number of tasks of all aggregates currently running.
    */
   int getActiveCount()
   {
      synchronized (m_activityLock)
      {
         return m_activeCount;
      }
   }

   /**
    * Takes a task from the first waiting aggregate that can supply one.
    * 
    * @return The task, or null if no aggregate has one.
    */
   @Override
   public Runnable takeOneNoWait()
   {
      // updateWaitList() takes this lock again from inside the loop; Java monitors are reentrant,
      // so this does not block.
      synchronized (m_activityLock)
      {
         // Each pass moves the first aggregate off the wait list, so the loop ends after at most
         // one try per waiting aggregate.
         while (!m_waitList.isEmpty())
         {
            ThreadPoolTaskAggregate aggregate = m_waitList.getFirst();
            Runnable task = aggregate.takeOneNoWait();

            // either out of work or at its limit; endTask() brings it back
            aggregate.moveToNewList(m_idleList);

            if (task != null)
            {
               // served: go to the end of the line
               updateWaitList(aggregate, true, 1);
               // The wrapper reports start and end to the aggregate. The task has already been
               // counted as active here, before it runs.
               return new AggregateTask(aggregate, task);
            }
         }
      }

      return null;
   }

   /**
    * Runs a task of an aggregate and tells the aggregate when it ends.
    */
   private static final class AggregateTask implements Runnable
   {
      private final ThreadPoolTaskAggregate m_aggregate;

      private final Runnable m_task;

      AggregateTask(ThreadPoolTaskAggregate aggregate, Runnable task)
      {
         m_aggregate = aggregate;
         m_task = task;
      }

      @Override
      public void run()
      {
         m_aggregate.startTask();

         try
         {
            m_task.run();
         }
         finally
         {
            // In finally so the aggregate is told its task ended even when the task throws;
            // otherwise it could stay idle at its limit.
            m_aggregate.endTask();
         }
      }
   }
}
