package com.ebay.kernel.util.threadpool;

/**
 * The receiving side of a {@link ThreadPoolTaskProducer}: a set of threads
 * (a {@link ThreadPool}, or an aggregate of a {@link ThreadPoolTaskAggregator})
 * that is told when the producer has new work.
 */
public interface ThreadPoolTaskConsumer
{
   /**
    * Tells the consumer that its producer has a new task, so that a free or
    * new thread comes to take it.
    * 
    * @return True if the notification was taken up, false if no thread could
    *         be found or started for it (the producer should notify again
    *         later).
    * @throws ThreadPoolShutdownException   The consumer is shutting down.
    */
   boolean notifyOnNewTask() throws ThreadPoolShutdownException;

   /**
    * Tries to run a task directly, bypassing the producer.
    * 
    * @param task          The task to run.
    * @return True if the task was handed to a thread.
    * @throws ThreadPoolShutdownException   The consumer is shutting down.
    */
   boolean tryToExecute(Runnable task) throws ThreadPoolShutdownException;

   /**
    * Sets the producer the consumer's threads take tasks from. A consumer
    * serves a single producer.
    * 
    * @param taskProducer  The task producer.
    */
   void setTaskProducer(ThreadPoolTaskProducer taskProducer);

   /**
    * @return True if debug messages should be printed out.
    */
   boolean shouldDebug();

   /**
    * Prints out a debug message if debugging is enabled.
    * 
    * @param txt   The message to print.
    */
   void debugOut(String txt);
}
