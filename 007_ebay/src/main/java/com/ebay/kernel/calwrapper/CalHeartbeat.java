package com.ebay.kernel.calwrapper;

/**
 * A CAL heartbeat: a periodic report of a state, with a type, name, status and data. It is
 * written when completed. Create one with {@link CalHeartbeatFactory}.
 */
public interface CalHeartbeat extends CalMessageActivity {

    /**
     * Set the status and write the heartbeat.
     */
    public void completed(String status);
}
