package com.ebay.kernel.service.invocation.client.exception;

/**
 * Raised when no connection to the service can be opened.
 */
public class ConnectionException extends BaseClientSideException
{
    private static final long serialVersionUID = 1L;

    /**
     * ConnectionTimeoutException extends this, so catching this also covers connect timeouts.
     */
    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
