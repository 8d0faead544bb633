package com.ebay.kernel.service.invocation.client.exception;

import com.ebay.kernel.message.BaseMessageText;

/**
 * The class maps error message IDs to message text for the service invocation client.
 */
public class MessageText
    extends BaseMessageText
    implements MessageId
{
    /**
     * Each row pairs a MessageId with its text. {0} and {1} are filled from the message arguments
     * in order, so argument order must match the placeholders.
     */
    private static final Object[][] m_Contents = {

        // Service markdown error
        { MessageId.SERVICE_MARKDOWN, "Service {0} was marked down by {1}." },
        
        // Socket read error
        { MessageId.SOCKET_READ_FAILURE, "Socket read from {0} failed without retry." },
    
        // Socket timeout
        { MessageId.SOCKET_READ_TIMEOUT, "Socket read from {0} timed out after {1} milli-seconds." },

        // Socket write error
        { MessageId.SOCKET_WRITE_FAILURE, "Socket write to {0} failed without retry." },

        // Content processing
        { MessageId.CONTENT_PROCESSING_FAILURE, "Content processing was aborted by a BodyReader with exception: {0}" },
        
        // Timeout exception
        { MessageId.INVOCATION_TIMEOUT, "Service {0} invocation timed out after {1} milli-seconds." }
     };

    public Object[][] getContents()
    {
        return m_Contents;
    }
}
