package com.ebay.kernel.util.threadpool;

import com.ebay.kernel.exception.BaseException;

/**
 * Thrown by {@link ThreadPoolTaskQueue} when adding tasks would take the
 * queue over its maximum size. None of the offered tasks is queued.
 */
public class TaskQueueFullException extends BaseException
{
   /**
    * Constructor
    * 
    * @param msg  Detail message.
    */
   public TaskQueueFullException(String msg)
   {
      // The message is passed unchanged; ThreadPoolTaskQueue builds it with the counts involved.
      super(msg);
   }

   private static final long serialVersionUID = 1L;
}
