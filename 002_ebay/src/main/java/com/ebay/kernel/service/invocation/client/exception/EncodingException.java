package com.ebay.kernel.service.invocation.client.exception;


/**
 * Raised when a request cannot be encoded for the service.
 */
public class EncodingException extends BaseClientSideException
{
    private static final long serialVersionUID = 1L;

    /**
     * Plain text only; MessageId defines no id for encoding failures.
     */
    public EncodingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
