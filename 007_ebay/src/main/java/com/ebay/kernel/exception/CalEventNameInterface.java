package com.ebay.kernel.exception;

/**
 * Implemented by exceptions that name the CAL event under which they are
 * reported.
 */
public interface CalEventNameInterface {

    /**
     * @return the CAL event name for this exception, or null to use the default
     */
    public String getCalEventName();
}
