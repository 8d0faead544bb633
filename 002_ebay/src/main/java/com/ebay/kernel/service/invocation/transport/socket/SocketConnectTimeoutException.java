package com.ebay.kernel.service.invocation.transport.socket;

import com.ebay.kernel.message.Message;

/**
 * Raised when connecting to a server did not finish within the connect timeout.
 */
public class SocketConnectTimeoutException extends SocketConnectException
{
   private static final long serialVersionUID = 1L;

   /**
    * Extends SocketConnectException, so handlers of connect failures also get timeouts unless they
    * catch this first.
    */
   public SocketConnectTimeoutException(Message message, Throwable cause)
   {
      super(message, cause);
   }
}
