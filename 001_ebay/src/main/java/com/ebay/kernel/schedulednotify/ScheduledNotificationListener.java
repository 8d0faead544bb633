package com.ebay.kernel.schedulednotify;

/**
 * Interface a callback executes when the scheduled notification is executed.
 */
public interface ScheduledNotificationListener {

    /**
     * Execute this command at the specified time
     *
     * @param data The data available to this listener.
     */
    public void alarm(Object data);

}
