package com.ebay.kernel.service.invocation.transport.http;

import com.ebay.kernel.exception.BaseException;
import com.ebay.kernel.message.Message;

/**
 * Raised when a request parameter is refused, e.g. one with a blank name.
 */
public class InvalidParameterException extends BaseException
{
   private static final long serialVersionUID = 1L;

   /**
    * Pass a Message for a formatted text; the String constructor takes the text as it is.
    */
   public InvalidParameterException(Message message)
   {
      super(message);
   }

   public InvalidParameterException(String message)
   {
      super(message);
   }
}
