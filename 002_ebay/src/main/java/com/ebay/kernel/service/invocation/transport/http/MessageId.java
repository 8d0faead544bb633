package com.ebay.kernel.service.invocation.transport.http;

import com.ebay.kernel.message.BaseMessageId;
import com.ebay.kernel.util.JdkUtil;

/**
 * Message ids of the HTTP transport. Each id is the package name followed by the id's own
 * name, so that the formatter finds the texts in {@link MessageText} of this package.
 */
public interface MessageId extends BaseMessageId
{
   public static final String PACKAGE = JdkUtil.forceInit(MessageId.class).getPackage().getName() + ".";

   /**
    * With this package the id is
    * "com.ebay.kernel.service.invocation.transport.http.InvalidParameter".
    */
   public static final String INVALID_PARAMETER = PACKAGE + "InvalidParameter";
}
