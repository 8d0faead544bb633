package com.ebay.kernel.calwrapper;

/**
 * A CAL event: something that happened at one moment, with a type, name, status and data. It is
 * written when completed. Create one with {@link CalEventFactory}.
 */
public interface CalEvent extends CalMessageActivity {

    /**
     * Set the status and write the event.
     */
    public void completed(String status);
}
