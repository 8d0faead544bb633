package com.ebay.kernel.service.invocation.transport.socket;

import com.ebay.kernel.exception.BaseException;
import com.ebay.kernel.message.Message;

/**
 * Raised when every attempt to connect to a server failed.
 */
public class SocketConnectException extends BaseException
{
   private static final long serialVersionUID = 1L;

   /**
    * Catching this also catches SocketConnectTimeoutException, which extends it.
    */
   public SocketConnectException(Message message, Throwable cause)
   {
      super(message, cause);
   }
}
