package com.ebay.configwebpresentation.console;

/**
 * Raised by the admin console when a request cannot be handled: no request handler for an
 * action, a handler that cannot be created, or a handler that fails.
 */
public class ConfigurationConsoleException extends Exception
{
    private static final long serialVersionUID = 2315896001446870427L;

    /**
     * Keeps only a message; no cause is stored.
     */
    public ConfigurationConsoleException(String message)
    {
        super(message);
    }
}
