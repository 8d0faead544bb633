package com.ebay.kernel.calwrapper;

/**
 * Creates CAL heartbeats. A heartbeat is written when it is completed.
 */
public final class CalHeartbeatFactory {

    /**
     * Not instantiable; use the static create methods.
     */
    private CalHeartbeatFactory() {
    }

    /**
     * @param type the heartbeat type
     * @return a new heartbeat, its name and status to be set
     */
    public static CalHeartbeat create(String type) {
        // Creating a heartbeat writes nothing. Only completing it does.
        return new CalHeartbeatImpl(type);
    }

    /**
     * @return a new heartbeat with the given fields; empty fields become "unset"
     */
    public static CalHeartbeat create(String type, String name, String status, String data) {
        return new CalHeartbeatImpl(type, name, status, data);
    }
}
