package com.ebay.kernel.service.invocation.transport;

import com.ebay.kernel.message.Message;

/**
 * Raised when a thread is asked of a connection thread pool that has been shut down. Like
 * {@link MaxActiveThreadExceededException}, it means no connection thread can be had.
 */
public class ConnectionThreadPoolShutdownException extends MaxActiveThreadExceededException
{
   private static final long serialVersionUID = 1L;

   /**
    * A subclass, so code catching MaxActiveThreadExceededException also catches a shut-down pool.
    */
   public ConnectionThreadPoolShutdownException(Message message)
   {
      super(message);
   }
}
