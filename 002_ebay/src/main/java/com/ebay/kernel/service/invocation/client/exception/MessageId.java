package com.ebay.kernel.service.invocation.client.exception;

import com.ebay.kernel.message.BaseMessageId;
import com.ebay.kernel.util.JdkUtil;

/**
 * Message ids of the service invocation client. Each id is the package name followed by the
 * id's own name, so that the formatter finds the texts in {@link MessageText} of this package.
 */
public interface MessageId extends BaseMessageId
{
    /**
     * The trailing dot separates package and name, so SERVICE_MARKDOWN is
     * "com.ebay.kernel.service.invocation.client.exception.ServiceMarkdown". Moving or renaming
     * this interface's package changes every id below.
     */
    public static final String PACKAGE = JdkUtil.forceInit(MessageId.class).getPackage().getName() + ".";

    public static final String SERVICE_MARKDOWN = PACKAGE + "ServiceMarkdown";
    public static final String SOCKET_READ_FAILURE = PACKAGE + "SocketReadFailure";
    public static final String SOCKET_READ_TIMEOUT = PACKAGE + "SocketReadTimeout";
    public static final String SOCKET_WRITE_FAILURE = PACKAGE + "SocketWriteFailure";
    public static final String CONTENT_PROCESSING_FAILURE = PACKAGE + "ContentProcessingFailure";
    public static final String INVOCATION_TIMEOUT = PACKAGE + "InvocationTimeout";
}
