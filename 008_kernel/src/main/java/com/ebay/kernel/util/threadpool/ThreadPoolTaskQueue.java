package com.ebay.kernel.util.threadpool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A task queue that feeds the worker threads of a {@link ThreadPool}.
 * <p>
 * Tasks that are ready to run are kept in arrival order and handed out to
 * worker threads as they ask for work. A task implementing
 * {@link TimeDelayedTask} whose expected start time lies in the future is
 * held back, ordered by that time, until {@link #processDelayedTasks()} finds
 * it due; the owner of the queue is expected to call that method at the time
 * it returns. Tasks implementing {@link TimeTrackingTask} are told when they
 * enter and leave the queue.
 * </p>
 * <p>
 * For every task that becomes ready the pool is notified so that a free or
 * new thread comes to take it. When the pool can neither find a free thread
 * nor create one (its thread creation throttle is in force), the notification
 * is counted as missed; {@link #renotifyMissedItems()} sends missed
 * notifications again, typically once
 * {@link ThreadPool#getNextThreadCreateTime()} has passed.
 * </p>
 * <p>
 * The queue must be {@link #activate() activated} before tasks are added.
 * </p>
 */
public final class ThreadPoolTaskQueue implements ThreadPoolTaskProducer
{
   /**
    * The pool whose threads run the tasks.
    */
   private final ThreadPool m_pool;

   /**
    * Guards all the fields below.
    */
   private final Object m_lock = new Object();

   /**
    * Tasks that may run now, oldest first.
    */
   private final LinkedList<Runnable> m_readyTasks = new LinkedList<Runnable>();

   /**
    * Tasks that must not start yet, ordered by expected start time (tasks
    * with equal times keep their arrival order).
    */
   private final ArrayList<TimeDelayedTask> m_delayedTasks = new ArrayList<TimeDelayedTask>();

   /**
    * The maximum number of queued (ready and delayed) tasks; 0 or less means
    * no limit.
    */
   private int m_maxSize;

   /**
    * The number of ready tasks for which the pool could not find a thread.
    */
   private int m_missedNotifications;

   /**
    * True once activate() has made this queue the pool's task producer.
    */
   private boolean m_isActive;

   /**
    * Creates a queue for the given pool. It takes effect once activated.
    * 
    * @param pool   The pool whose threads run the queued tasks.
    */
   public ThreadPoolTaskQueue(ThreadPool pool)
   {
      // Rejected here so the queue never holds a null pool.
      if (pool == null)
      {
         throw new NullPointerException("pool == null");
      }

      m_pool = pool;
   }

   /**
    * Makes this queue the task producer of its pool. A pool serves a single
    * producer, so a pool can only be activated with one queue.
    */
   public void activate()
   {
      synchronized (m_lock)
      {
         if (m_isActive)
         {
            return;
         }
      }

      // Called without the queue lock, like every other call into the pool.
      m_pool.setTaskProducer(this);

      synchronized (m_lock)
      {
         // Set only after setTaskProducer() returns, so addAll() keeps rejecting tasks until the
         // pool can take them from this queue.
         m_isActive = true;
      }
   }

   /**
    * Sets the maximum number of tasks the queue may hold, counting ready and
    * delayed tasks but not the ones already running. Tasks already queued
    * stay queued if the new limit is lower.
    * 
    * @param maxSize       The maximum size; 0 or less for no limit.
    */
   public void setQueueMaxSize(int maxSize)
   {
      synchronized (m_lock)
      {
         // A lower limit removes nothing; it only refuses later additions.
         m_maxSize = maxSize;
      }
   }

   /**
    * @return The number of queued tasks, ready and delayed.
    */
   public int getQueueSize()
   {
      synchronized (m_lock)
      {
         return m_readyTasks.size() + m_delayedTasks.size();
      }
   }

   /**
    * @return The number of notifications that could not be delivered to the
    *         pool and are still owed to waiting tasks.
    */
   public int getMissedNotificationCount()
   {
      synchronized (m_lock)
      {
         // The counter can exceed the ready tasks once workers take them; capping it reports only
         // notifications still owed. Example: 5 missed and 2 ready gives 2.
         return Math.min(m_missedNotifications, m_readyTasks.size());
      }
   }

   /**
    * Queues one task.
    * 
    * @param task                         The task.
    * @throws TaskQueueFullException      The queue is at its maximum size.
    * @throws ThreadPoolShutdownException The pool is shutting down.
    */
   public void add(Runnable task)
      throws TaskQueueFullException, ThreadPoolShutdownException
   {
      addAll(Collections.singletonList(task));
   }

   /**
    * Queues a list of tasks. Either all of them are queued or, when the
    * queue would exceed its maximum size, none.
    * 
    * @param tasks                        The tasks.
    * @throws TaskQueueFullException      The tasks do not fit into the queue.
    * @throws ThreadPoolShutdownException The pool is shutting down.
    */
   public void addAll(List<? extends Runnable> tasks)
      throws TaskQueueFullException, ThreadPoolShutdownException
   {
      // Checked before anything is queued, so one null rejects the whole list and none is queued.
      for (Runnable task : tasks)
      {
         if (task == null)
         {
            throw new NullPointerException("task == null");
         }
      }

      // Checked without m_lock, since every pool call is made without holding it.
      checkShutdown();

      int readyCount = 0;

      synchronized (m_lock)
      {
         if (!m_isActive)
         {
            throw new IllegalStateException("ThreadPoolTaskQueue is not activated");
         }

         // Example: max 10 and 8 held: a list of 3 is refused whole, a list of 2 fits. If a
         // lowered limit left the queue over its size, m_maxSize - size is negative and even an
         // empty list is refused. The subtraction cannot overflow: m_maxSize is positive there and
         // size is not negative.
         int size = m_readyTasks.size() + m_delayedTasks.size();

         // 0 or less means no limit
         if (m_maxSize > 0 && tasks.size() > m_maxSize - size)
         {
            throw new TaskQueueFullException("Cannot add " + tasks.size()
               + " task(s) to the queue of " + m_pool.getThreadGroup().getName()
               + ": it holds " + size + " of at most " + m_maxSize + " tasks");
         }

         // One timestamp for the whole batch, used both for the wait start and for the delay
         // check.
         long now = System.currentTimeMillis();

         for (Runnable task : tasks)
         {
            if (task instanceof TimeTrackingTask)
            {
               ((TimeTrackingTask) task).startWaitingInQueue(now);
            }

            // A task due exactly now counts as ready.
            if (task instanceof TimeDelayedTask
               && ((TimeDelayedTask) task).getExpectedStartTime() > now)
            {
               insertDelayed((TimeDelayedTask) task);
            }
            else
            {
               m_readyTasks.addLast(task);
               readyCount++;
            }
         }
      }

      if (m_pool.shouldDebug())
      {
         m_pool.debugOut("Queued " + tasks.size() + " task(s), " + readyCount
            + " ready to run");
      }

      // The pool is called without holding the queue lock: a worker thread
      // holds its own lock while it takes tasks from this queue, and the pool
      // takes worker locks when it notifies them.
      try
      {
         notifyPool(readyCount);
      }
      catch (ThreadPoolShutdownException e)
      {
         // the pool went down meanwhile; the tasks are not accepted
         removeAll(tasks);
         // Only tasks still queued are removed; any a worker already took keep running.
         throw e;
      }
   }

   /**
    * Moves the delayed tasks that are due into the ready queue, notifies the
    * pool for them, and tells when the next delayed task becomes due.
    * 
    * @return The expected start time of the earliest task still delayed, or
    *         0 if no task is delayed.
    * @throws ThreadPoolShutdownException The pool is shutting down.
    */
   public long processDelayedTasks() throws ThreadPoolShutdownException
   {
      checkShutdown();

      int readyCount = 0;
      long nextStartTime = 0L;

      synchronized (m_lock)
      {
         long now = System.currentTimeMillis();

         // The list is sorted by start time, so the first task not yet due ends the scan, and
         // tasks due together keep their arrival order.
         while (!m_delayedTasks.isEmpty()
            && m_delayedTasks.get(0).getExpectedStartTime() <= now)
         {
            m_readyTasks.addLast(m_delayedTasks.remove(0));
            readyCount++;
         }

         if (!m_delayedTasks.isEmpty())
         {
            // Every task due at or before now was moved above, so a nonzero result is always later
            // than that now.
            nextStartTime = m_delayedTasks.get(0).getExpectedStartTime();
         }
      }

      // Outside m_lock, like every call into the pool.
      notifyPool(readyCount);
      return nextStartTime;
   }

   /**
    * Sends again the notifications the pool could not take up before. Those
    * that fail again stay counted as missed.
    * 
    * @throws ThreadPoolShutdownException The pool is shutting down.
    */
   public void renotifyMissedItems() throws ThreadPoolShutdownException
   {
      int count;

      synchronized (m_lock)
      {
         count = Math.min(m_missedNotifications, m_readyTasks.size());
         // Reset before sending; notifyPool() adds back the ones refused again. Example: 4 missed,
         // 3 ready, the second refused: 3 are sent and 2 counted again.
         m_missedNotifications = 0;
      }

      if (m_pool.shouldDebug())
      {
         m_pool.debugOut("Re-notifying " + count + " missed task(s)");
      }

      notifyPool(count);
   }

   /**
    * Hands the oldest ready task to a worker thread.
    * 
    * @return The task, or null if no task is ready.
    */
   @Override
   public Runnable takeOneNoWait()
   {
      Runnable task;

      synchronized (m_lock)
      {
         task = m_readyTasks.poll();

         if (task == null)
         {
            // nothing waits for a thread any more
            m_missedNotifications = 0;
            return null;
         }
      }

      // Called outside m_lock, so the task's own callback never runs while the queue is locked.
      if (task instanceof TimeTrackingTask)
      {
         ((TimeTrackingTask) task).endWaitingInQueue();
      }

      return task;
   }

   /**
    * Notifies the pool once per ready task. When the pool cannot take up a
    * notification, it and the remaining ones are counted as missed.
    * 
    * @param count      The number of notifications to send.
    * @throws ThreadPoolShutdownException The pool is shutting down.
    */
   private void notifyPool(int count) throws ThreadPoolShutdownException
   {
      for (int i = 0; i < count; i++)
      {
         // After the first refusal the rest are not tried. Example: count 5 and the third refused
         // adds 5 - 2 = 3 missed.
         if (!m_pool.notifyOnNewTask())
         {
            synchronized (m_lock)
            {
               m_missedNotifications += count - i;
            }

            if (m_pool.shouldDebug())
            {
               m_pool.debugOut("Pool could not take " + (count - i)
                  + " notification(s); counted as missed");
            }

            return;
         }
      }
   }

   /**
    * @throws ThreadPoolShutdownException If the pool is shutting down.
    */
   private void checkShutdown() throws ThreadPoolShutdownException
   {
      if (m_pool.isShuttingDown())
      {
         throw new ThreadPoolShutdownException("ThreadPool "
            + m_pool.getThreadGroup().getName() + " is shutting down");
      }
   }

   /**
    * Inserts a task into the delayed list after all tasks due at the same
    * time or earlier. Called with the lock held.
    * 
    * @param task       The delayed task.
    */
   private void insertDelayed(TimeDelayedTask task)
   {
      long time = task.getExpectedStartTime();
      int idx = m_delayedTasks.size();

      // Scans from the end and passes only strictly later tasks, so equal times keep arrival
      // order. Example: times 10, 20, 20, 30 and a new 20 goes to index 3.
      while (idx > 0 && m_delayedTasks.get(idx - 1).getExpectedStartTime() > time)
      {
         idx--;
      }

      m_delayedTasks.add(idx, task);
   }

   /**
    * Removes the given tasks, by identity, if they are still queued.
    * 
    * @param tasks      The tasks to remove.
    */
   private void removeAll(List<? extends Runnable> tasks)
   {
      synchronized (m_lock)
      {
         for (Runnable task : tasks)
         {
            // Matches by identity, not equals(), and removes one occurrence per call, so a task
            // object listed twice in tasks is removed twice.
            removeByIdentity(m_readyTasks, task);
            removeByIdentity(m_delayedTasks, task);
         }
      }
   }

   private static void removeByIdentity(List<? extends Runnable> list, Runnable task)
   {
      for (int i = 0; i < list.size(); i++)
      {
         if (list.get(i) == task)
         {
            list.remove(i);
            return;
         }
      }
   }
}
