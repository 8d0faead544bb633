package com.ebay.kernel.service.invocation.client.exception;

import com.ebay.kernel.message.Message;

/**
 * Raised when a response cannot be read from the service socket.
 */
public class ReceivingException extends BaseClientSideException
{
    private static final long serialVersionUID = 1L;

    /**
     * ReceivingTimeoutException extends this, so catching this also catches read timeouts. The
     * three constructors take an id or plain text, with or without cause.
     */
    public ReceivingException(Message message)
    {
        super(message);
    }

    public ReceivingException(Message message, Throwable cause)
    {
        super(message, cause);
    }

    public ReceivingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
