package com.ebay.kernel.service.invocation.transport.socket;

import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.message.Message;

/**
 * Raised when the SSL provider class of a socket configuration cannot be instantiated.
 */
public class SslProviderException extends BaseRuntimeException
{
   private static final long serialVersionUID = 1L;

   /**
    * Unchecked, so it passes through callers that declare only the connect exceptions.
    */
   public SslProviderException(Message message, Throwable cause)
   {
      super(message, cause);
   }
}
