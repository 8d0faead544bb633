package com.ebay.kernel.service.invocation.client.exception;

import com.ebay.kernel.message.Message;

/**
 * Raised when a request cannot be written to the service socket.
 */
public class SendingException extends BaseClientSideException
{
    private static final long serialVersionUID = 1L;

    /**
     * Both are required; the cause is handed to the base class as given.
     */
    public SendingException(Message message, Throwable cause)
    {
        super(message, cause);
    }
}
