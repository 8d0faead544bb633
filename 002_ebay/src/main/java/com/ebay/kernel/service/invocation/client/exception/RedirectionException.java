package com.ebay.kernel.service.invocation.client.exception;

import com.ebay.kernel.message.Message;

/**
 * Raised when following HTTP redirects fails: too many hops, or a circular redirect.
 */
public class RedirectionException extends BaseClientSideException
{
    private static final long serialVersionUID = 1L;

    /**
     * No cause is carried; the message alone describes the failed redirect.
     */
    public RedirectionException(Message message)
    {
        super(message);
    }
}
