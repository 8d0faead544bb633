package com.ebay.kernel.service.invocation.transport;

import com.ebay.kernel.exception.BaseException;
import com.ebay.kernel.message.Message;

/**
 * Raised when a connection thread pool has no idle thread and may not start another one.
 */
public class MaxActiveThreadExceededException extends BaseException
{
   /**
    * Fixed serialization version; keep it unless the serialized form changes.
    */
   private static final long serialVersionUID = 1L;

   public MaxActiveThreadExceededException(Message message)
   {
      super(message);
   }
}
