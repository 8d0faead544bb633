package com.ebay.kernel.service.invocation.client.exception;

import com.ebay.kernel.message.Message;

/**
 * Raised when no connection to the service can be opened.
 */
public class ConnectionException extends BaseClientSideException
{
    private static final long serialVersionUID = 1L;

    public ConnectionException(Message message, Throwable cause)
    {
        super(message, cause);
    }

    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
