package com.ebay.kernel.collection;

import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.message.Message;

/**
 * Thrown by AbstractMap when a call of a subclass's typed method through reflection fails; the
 * failure is kept as the cause.
 */
public class InternalMapException extends BaseRuntimeException {

   /**
    * Fixed value so serialized instances stay readable while the class shape stays the same.
    */
   private static final long serialVersionUID = -2406178325478312590L;

   /**
    * @param message describes the failed call (e.g. MessageId.REFLECTED_METHOD_FAILED)
    * @param cause the reflective failure
    */
   public InternalMapException(Message message, Throwable cause) {
      // The cause is kept for tracing the reflective failure.
      super(message, cause);
   }
}
