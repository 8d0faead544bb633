package com.ebay.kernel.service.invocation.client.exception;

import com.ebay.kernel.exception.BaseException;
import com.ebay.kernel.message.Message;

/**
 * Base of all the exceptions a service invocation client raises to its caller: markdown,
 * connect, send, receive, timeout and content processing failures.
 */
public class BaseClientSideException extends BaseException
{
    /**
     * Callers can catch this one type to handle every client-side failure of an invocation.
     */
    private static final long serialVersionUID = 1L;

    public BaseClientSideException(Message message)
    {
        super(message);
    }

    public BaseClientSideException(Message message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * For plain text with no message id; the cause may be null, as SvcMarkdownException passes it.
     */
    public BaseClientSideException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
