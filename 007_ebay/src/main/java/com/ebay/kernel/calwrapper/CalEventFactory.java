package com.ebay.kernel.calwrapper;

/**
 * Creates CAL events. An event is written when it is completed (to the null service while no CAL
 * service is loaded).
 */
public final class CalEventFactory {

    /**
     * Not instantiable; use the static create methods.
     */
    private CalEventFactory() {
    }

    /**
     * @param type the event type
     * @return a new event, its name and status to be set
     */
    public static CalEvent create(String type) {
        // Creating an event writes nothing. Only completing it does.
        return new CalEventImpl(type);
    }

    /**
     * @return a new event with the given fields; empty fields become "unset"
     */
    public static CalEvent create(String type, String name, String status, String data) {
        return new CalEventImpl(type, name, status, data);
    }
}
