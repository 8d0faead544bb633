package com.ebay.kernel.service.invocation.client.exception;

import com.ebay.kernel.message.Message;

/**
 * Raised when reading a response from the service socket times out.
 */
public class ReceivingTimeoutException extends ReceivingException
{
    private static final long serialVersionUID = 1L;

    /**
     * Only the Message form exists, so no underlying timeout cause is kept.
     */
    public ReceivingTimeoutException(Message message)
    {
        super(message);
    }
}
