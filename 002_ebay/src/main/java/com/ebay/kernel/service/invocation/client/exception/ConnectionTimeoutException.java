package com.ebay.kernel.service.invocation.client.exception;

/**
 * Raised when opening a connection to the service times out.
 */
public class ConnectionTimeoutException extends ConnectionException
{
    private static final long serialVersionUID = 1L;

    /**
     * Also a ConnectionException, so a handler of either type catches it.
     */
    public ConnectionTimeoutException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
