package com.ebay.kernel.service.invocation.client.exception;

import com.ebay.kernel.message.Message;

/**
 * Raised when a request body writer cannot produce the request body.
 */
public class ProductionException extends BaseClientSideException
{
    private static final long serialVersionUID = 1L;

    /**
     * The only constructor takes a cause; null is passed through when there is none.
     */
    public ProductionException(Message message, Throwable cause)
    {
        super(message, cause);
    }}
