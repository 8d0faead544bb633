package com.ebay.kernel.util.threadpool;

import com.ebay.kernel.exception.BaseException;

/**
 * Thrown when work is handed to a {@link ThreadPool}, or to a task queue that
 * feeds one, after the pool was told to shut down.
 */
public class ThreadPoolShutdownException extends BaseException
{
   /**
    * Constructor
    * 
    * @param msg  Detail message.
    */
   public ThreadPoolShutdownException(String msg)
   {
      // The message is passed unchanged; ThreadPoolTaskQueue builds it with the pool's thread
      // group name.
      super(msg);
   }

   private static final long serialVersionUID = 1L;
}
