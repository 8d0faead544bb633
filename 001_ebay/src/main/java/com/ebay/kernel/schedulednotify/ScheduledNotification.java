package com.ebay.kernel.schedulednotify;

import com.ebay.kernel.cmdrunner.Command;
import com.ebay.kernel.util.StringUtils;

/**
 * Items put into the queue for scheduling notifications.
 */
public final class ScheduledNotification {

    /**
     * Create a notification
     *
     * @param mgr The manager that owns this
     * @param time When this should be run next.
     * @param listener The notification listener
     * @param data The data
     * @param description The description
     */
    ScheduledNotification(ScheduledNotificationManager mgr, long time,
                          ScheduledNotificationListener listener, Object data,
                          String description) {
        m_mgr = mgr;
        m_time = time;
        m_listener = listener;
        m_data = data;
        m_description = description;
        // One command is created per notification and reused. It wraps executeImpl so the
        // CommandRunner can execute it.
        m_command = new ScheduledNotificationCommandImpl();
    }

    /**
     * Abort this from running in the future
     */
    public void abort() {
        // The manager only removes items that are not yet in progress, so this has no effect once
        // the alarm has started.
        m_mgr.abort(this);
    }

    /*
     * Execute this ScheduledNotification.
     */
    private void executeImpl() {
        // The start time is taken before the listener runs, so the reported duration covers the
        // whole alarm call.
        m_timeStarted = System.currentTimeMillis();
        try {
            m_listener.alarm(m_data);
        } finally {
            // This runs in finally so the manager always drops the item from its in-progress list,
            // even if the listener throws. The exception still propagates to the command runner.
            long duration = System.currentTimeMillis() - m_timeStarted;
            m_mgr.onNotifyCompletion(this, duration);
        }
    }

    /**
     * Get the time when this runs
     *
     * @return the time in milliseconds
     */
    public long getTime() {
        return m_time;
    }

    /**
     * Get the description
     *
     * @return the description
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Get the name of the Java class of data object
     *
     * @return the name of the Java class of data object
     */
    public String getDataClassName() {
        if (m_data == null) {
            return null;
        }
        Class clazz = m_data.getClass();
        return clazz.getName();
    }

    /**
     * Get the name of the Java class of the listener.
     *
     * @return the name of the Java class of the listener.
     */
    public String getListenerClassName() {
        // The listener is never null here, because schedule rejects a null listener and is the
        // only path that builds these.
        return m_listener.getClass().getName();
    }

    /**
     * Was this ScheduledNotification in progress.
     *
     * @return True if this was in progress.
     */
    public boolean isInProgress() {
        return m_inProgress;
    }

    /**
     * When was this started.
     *
     * @return the time.
     */
    public long getTimeStarted() {
        return m_timeStarted;
    }

    /**
     * Start the progress.
     */
    void startProgress() {
        m_inProgress = true;
    }

    /**
     * Get the command to queue.
     *
     * @return The command.
     */
    Command getCommand() {
        return m_command;
    }

    /**
     * Hash on the scheduled time.
     */
    public int hashCode() {
        // Only the low 32 bits of the due time are kept. This is consistent with equals, since
        // equal objects are the same instance.
        return (int) m_time;
    }

    /**
     * Compare using just object identity.
     */
    public boolean equals(Object obj) {
        // Two notifications with the same time, listener and data are still distinct. Abort
        // matches items with == as well.
        return (obj == this);
    }

    private String timeToString(long time) {
        // A time of zero, such as timeStarted before the item has run, is printed as "0" instead
        // of being formatted.
        if (time == 0) {
            return "0";
        }
        return StringUtils.timeToString(time);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ScheduledNotification:");
        sb.append("time:");
        sb.append(timeToString(m_time));
        sb.append(";desc:");
        sb.append(getDescription());
        sb.append(";dataClass:");
        sb.append(getDataClassName());
        sb.append(";listenerClass:");
        sb.append(getListenerClassName());
        sb.append(";inProgress:");
        sb.append(isInProgress());
        sb.append(";timeStarted:");
        sb.append(timeToString(m_timeStarted));
        return sb.toString();
    }

    private final ScheduledNotificationManager m_mgr;

    private final long m_time;

    private final ScheduledNotificationListener m_listener;

    private final Object m_data;

    private final String m_description;

    private final Command m_command;

    private boolean m_inProgress;

    private long m_timeStarted;

    /**
     * Executes a ScheduledNotification for the CommandRunner
     */
    private class ScheduledNotificationCommandImpl implements Command {

        /**
         * Execute this command.
         */
        public void execute() {
            executeImpl();
        }
    }
}
