package com.ebay.kernel.calwrapper;

/**
 * Told about each CAL event when it is completed. Register with
 * {@link CalListenerRegister#registerCalEventListeners(CalEventListener...)}.
 */
public interface CalEventListener {

    /**
     * Called on the thread that completed the event, after it was written.
     */
    public void notifyEvent(CalEvent calEvent);
}
