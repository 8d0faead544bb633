package com.ebay.kernel.calwrapper;

/**
 * What all CAL activities (transactions, events, heartbeats) offer.
 */
public interface CalActivity {

    /**
     * Set the status from a throwable: its simple class name.
     */
    public void setStatus(Throwable cause);

    /**
     * Replace the start time of the activity.
     *
     * @param time milliseconds since the epoch
     */
    public void overrideStartTime(long time);

    /**
     * @return the start time of the activity, in milliseconds since the epoch
     */
    public long getTime();
}
