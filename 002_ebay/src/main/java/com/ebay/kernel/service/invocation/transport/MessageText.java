/*
 * Maps each transport MessageId to its text template; placeholder indices follow the order of
 * values given to Args.with, e.g. MAX_THREAD_EXCEED gets the pool name then the limit.
 */
package com.ebay.kernel.service.invocation.transport;

import com.ebay.kernel.message.BaseMessageText;

public class MessageText extends BaseMessageText implements MessageId
{

   /**
    * Each row pairs an id with its template.
    */
   private static final Object[][] m_Contents =
   {
      { MessageId.CONN_FAILURE, "Socket connection to {0}:{1} failed with {2} retries" },
      { MessageId.CONN_TIMEOUT, "Socket connection to {0}:{1} timed out after {2} milli-seconds" },
      { MessageId.MAX_THREAD_EXCEED, "Max active connection threads in {0} exceed the limit {1}" },
      { MessageId.CONN_POOL_SHUTDOWN, "Connection thread pool for {0} had been shut down." },
      { MessageId.NO_CLIENT_AUTH_SSL_PROVIDER, "SSL client authentication is required.  Caller must provide an implementation for it!" },
      { MessageId.DEFAULT_SSL_PROVIDER_CREATE_ERROR, "Failed to create an instance of default SSL provider because: {0}" },
      { MessageId.SSL_PROVIDER_CREATE_ERROR, "Failed to create an instance of SSL provider from a given class name: {0}" },
   };

   /**
    * Returns the shared static array itself.
    */
   public Object[][] getContents()
   {
      return m_Contents;
   }
}
