package com.ebay.kernel.util.threadpool;

/**
 * A source of tasks for the threads of a {@link ThreadPool}. Worker threads
 * that become free ask the producer of their pool for the next task.
 * 
 * @see ThreadPoolTaskQueue
 * @see ThreadPoolTaskAggregator
 */
public interface ThreadPoolTaskProducer
{
   /**
    * Takes the next task that is ready to run, without waiting.
    * <p>
    * This is called by worker threads while they hold their own lock, so an
    * implementation must not call back into the thread pool.
    * 
    * @return The next task, or null if none is ready.
    */
   Runnable takeOneNoWait();
}
