package com.ebay.kernel.service.invocation.client.exception;

import com.ebay.kernel.message.Message;

/**
 * Raised when a service invocation does not complete within its allowed duration.
 */
public class InvocationTimeoutException extends BaseClientSideException
{
    private static final long serialVersionUID = 1L;

    public InvocationTimeoutException(Message message)
    {
        super(message);
    }

    /**
     * For callers that have plain text and a cause to chain, rather than a message id.
     */
    public InvocationTimeoutException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
