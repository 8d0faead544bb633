package com.ebay.kernel.configuration.rt;

/**
 * This exception is thrown when a malformed {@link java.net.URL} is provided to the {@link ExternalResolverImpl}
 * 
 */
public class InvalidParameterException extends Exception {

    /**
     * The message is usually the text of the MalformedURLException it replaces.
     */
    public InvalidParameterException(String message) {
        super(message);
    }
}
