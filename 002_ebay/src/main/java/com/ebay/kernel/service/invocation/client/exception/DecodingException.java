package com.ebay.kernel.service.invocation.client.exception;


/**
 * Raised when a response from the service cannot be decoded.
 */
public class DecodingException extends BaseClientSideException
{
    private static final long serialVersionUID = 1L;

    /**
     * Plain text only; MessageId defines no id for decoding failures.
     */
    public DecodingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
