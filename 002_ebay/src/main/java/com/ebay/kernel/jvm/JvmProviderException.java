package com.ebay.kernel.jvm;

import com.ebay.kernel.exception.BaseRuntimeException;

/**
 * Thrown when the JVM provider cannot carry out a dump or profiling request: the vendor
 * classes it needs are missing, or the vendor call itself failed.
 */
public class JvmProviderException extends BaseRuntimeException
{
   private static final long serialVersionUID = 1L;

   /**
    * @param message the reason, as plain text
    */
   public JvmProviderException(String message) {
      super(message);
   }

   /**
    * @param cause the failure of the vendor call
    */
   public JvmProviderException(Throwable cause) {
      // String.valueOf gives the text "null" rather than throwing when cause is null; otherwise
      // the message is the cause's toString.
      super(String.valueOf(cause), cause);
   }
}
