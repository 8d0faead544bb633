package com.ebay.kernel.service.invocation.transport;

import com.ebay.kernel.message.BaseMessageId;
import com.ebay.kernel.util.JdkUtil;

/**
 * Message ids of the connection layer. Each id is the package name followed by the id's own
 * name, so that the formatter finds the texts in {@link MessageText} of this package.
 */
public interface MessageId extends BaseMessageId
{
   /**
    * The trailing dot joins package and name, e.g. CONN_TIMEOUT ends in "transport.ConnTimeout".
    * Renaming an id also means renaming its text in MessageText.
    */
   public static final String PACKAGE = JdkUtil.forceInit(MessageId.class).getPackage().getName() + ".";

   public static final String CONN_FAILURE = PACKAGE + "ConnFailure";
   public static final String CONN_TIMEOUT = PACKAGE + "ConnTimeout";
   public static final String MAX_THREAD_EXCEED = PACKAGE + "MaxThreadExceed";
   public static final String CONN_POOL_SHUTDOWN = PACKAGE + "ConnPoolShutdown";
   public static final String NO_CLIENT_AUTH_SSL_PROVIDER = PACKAGE + "NoClientAuthSslProvider";
   public static final String DEFAULT_SSL_PROVIDER_CREATE_ERROR = PACKAGE + "DefaultSslProviderCreateError";
   public static final String SSL_PROVIDER_CREATE_ERROR = PACKAGE + "SslProviderCreateError";
}
