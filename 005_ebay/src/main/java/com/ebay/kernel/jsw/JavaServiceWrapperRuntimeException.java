package com.ebay.kernel.jsw;

/**
 * Thrown when the Java Service Wrapper status cannot be set up, for example because the JVM was
 * not started by the wrapper.
 */
public class JavaServiceWrapperRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = -4200420566413245617L;

    /**
     * Unchecked, so callers of init need not declare it.
     */
    public JavaServiceWrapperRuntimeException(String message)
    {
        super(message);
    }
}
