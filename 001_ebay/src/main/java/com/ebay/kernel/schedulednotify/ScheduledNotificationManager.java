package com.ebay.kernel.schedulednotify;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.cmdrunner.CommandRejectedException;
import com.ebay.kernel.cmdrunner.CommandRunner;
import com.ebay.kernel.cmdrunner.CommandRunnerFactory;
import com.ebay.kernel.cmdrunner.CommandRunnerPropertyBean;
import com.ebay.kernel.exception.BaseRuntimeException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to schedule one or more notifications. This class supports multiple instances for this so to allow applications to explicitly
 * configure the parameters of the (semi)independent scheduled notification managers. Managers can be created and retrieved by name. There is a
 * default notification manager that is created during static initialization of this class (that is called "Default")
 */
public final class ScheduledNotificationManager {

    /**
     * Get the default instance of this class.
     *
     * @return the instance of this class.
     */
    public static ScheduledNotificationManager getDefaultInstance() {
        return s_defaultInstance;
    }

    /**
     * Create a ScheduledNotificationManager
     * @param name Name of sched notif manager
     * @return New notif manager
     */
    public static ScheduledNotificationManager createManager(String name) {
        return createManager(name, null);
    }

    /**
     * Create a ScheduledNotificationManager with specific properties.
     *
     * @param name   The name of this class
     * @param runnerProps The bean specifying the runner properties
     * @return a newly created manager.
     */
    public static synchronized ScheduledNotificationManager createManager(String name, CommandRunnerPropertyBean runnerProps) {
        // Names are unique within the VM, so a duplicate name throws. "Default" is taken during
        // class initialization.
        if (s_managers.containsKey(name)) {
            throw new BaseRuntimeException("ScheduledNotificationManager " + name + " already exists");
        } else {
            ScheduledNotificationManager mgr = new ScheduledNotificationManager(name, runnerProps);
            s_managers.put(name, mgr);
            return mgr;
        }
    }

    /**
     * Get all managers
     *
      * @return A list of type <code>ScheduledNotificationManager</code> of notification managers
     */
    public static synchronized List getAllManagers() {
        // This returns a snapshot copy, so callers can iterate it without holding the class lock.
        return new ArrayList(s_managers.values());
    }

    /*
     * Instantiate manager, initialize class vars for future initialization
     */
    private ScheduledNotificationManager(String name, CommandRunnerPropertyBean runnerProps) {

        m_name = name;

        // validate name (the name becomes part of the category id)
        for (int i = 0; i < m_name.length(); i++) {
            char c = m_name.charAt(i);
            // Letters and digits pass. Any other character above '_' (such as '`', '{' or
            // non-ASCII) throws, while characters up to '_' such as '.', '-' or space are
            // accepted.
            if (c < 'a' || c > 'z') {
                if (c < 'A' || c > 'Z') {
                    if (c < '0' || c > '9') {
                        if (c > '_') {
                            throw new BaseRuntimeException("Illegal ScheduledNotificationManager name: " + m_name);
                        }
                    }
                }
            }
        }

        m_runnerProps = runnerProps;

        if (m_runnerProps != null) {
            // With explicit runner properties, the category id comes from the bean and the name is
            // only validated.
            m_categoryId = m_runnerProps.getConfigCategoryId();
        } else {
            m_categoryId = CATEGORY_ID_PREFIX + m_name;
        }

        // The queue is ordered by absolute due time, so the head is always the earliest item.
        m_notifyQueue = new PriorityQueue<ScheduledNotification>(15, new ScheduledNotificationComparator());
    }

    /*
     * Execute a runnable item at possibly flexible periods in the future.
     *
     * @param timeLeft    The time to wait in milliseconds.
     * @param listener    The listener to call.
     * @param data        The data to pass to the listener
     * @return queue item registered
     */
    public ScheduledNotification schedule(long timeLeft, ScheduledNotificationListener listener, Object data) {
        return schedule(timeLeft, listener, data, null);
    }

    /*
     * Execute a runnable item at possibly flexible time in the future.
     *
     * @param timeLeft    The time to wait in milliseconds. 0 or a negative number means execute immediately.
     * @param listener    The listener to call.
     * @param data        The data to pass to the listener
     * @param description The description of the notification
     * @return queue item registered
     */
    public ScheduledNotification schedule(long timeLeft, ScheduledNotificationListener listener, Object data, String description) {

        if (listener == null) {
            throw new NullPointerException();
        }

        // The command runner and processor thread are created on the first schedule call, not in
        // the constructor.
        initialize();

        // A negative delay runs immediately.
        if (timeLeft < 0) {
            timeLeft = 0;
        }

        // This stores an absolute due time. For example, a delay of 500 at clock 1,000,000 gives
        // 1,000,500.
        ScheduledNotification item = new ScheduledNotification(this, System.currentTimeMillis() + timeLeft, listener, data, description);

        synchronized (m_notifyQueue) {
            m_notifyQueue.add(item);
            // if it is the first item wake up the thread.
            if (item == m_notifyQueue.peek()) {
                m_notifyQueue.notify();
            }
        }
        return item;
    }

    /**
     * Get the name of this manager.
     *
     * @return the name of this manager
     */
    public String getName() {
        return m_name;
    }

    /**
     * Get the category Id of this manager.
     *
     * @return the category id of this manager
     */
    public String getCategoryId() {
        return m_categoryId;
    }

    /**
     * Get the notifications in priority queue sorted order.
     *
     * @return the notifications
     */
    public List getSortedNotifications() {
        synchronized (m_notifyQueue) {
            // PriorityQueue iterates in heap layout, so only the first element is guaranteed to be
            // the earliest.
            return new ArrayList(m_notifyQueue);
        }
    }

    /**
     * Get the notifications that are in progress.
     *
     * @return the notifications
     */
    public List getInProgressNotifications() {
        synchronized (m_notifyQueue) {
            // This is locked on the queue monitor because the processor thread adds to this list
            // under that same lock.
            return new ArrayList(m_inProgressList);
        }
    }

    /**
     * Called when the notification completes. Only used to log warnings for slow notifications
     *
     * @param item     The item being completed.
     * @param duration The duration it took to execute
     */
    void onNotifyCompletion(ScheduledNotification item, long duration) {

        synchronized (m_notifyQueue) {
            // This uses the same lock as the add in findNotificationOrWait.
            m_inProgressList.remove(item);
        }

        // report listeners that took longer than a second
        if (duration > 1000) {
            logger.error("ScheduledNotification took " + duration + " to complete, which is more " +
                         "than maximum expected completion in 1000ms: " + item);
        }
    }

    /*
     * Initialize this on the first send.
     */
    private void initialize() {
        // double-checked locking should be ok for this volatile flag
        if (m_initialized) {
            // Fast path: once the flag is set, this is a single volatile read with no locking.
            return;
        }
        synchronized (this) {
            if (!m_initialized) {
                // create config category, if it doesn't exist
                if (m_configCategory == null) {
                    try {
                        // On failure the error is logged and m_configCategory stays null, and that
                        // null is then passed to the property bean below.
                        m_configCategory = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(m_categoryId, m_categoryId, CATEGORY_ID_GROUP,
                                                                                               false, true, null, m_categoryId);

                    } catch (ConfigCategoryCreateException e) {
                        logger.error("Unable to create BeanConfigCategoryInfo for " + m_categoryId, e);
                    }
                }

                // These defaults apply only when no runner properties were given: 0 to 4 threads
                // and at most 1000 queued commands.
                if (m_runnerProps == null) {
                    int minThreads = 0;
                    int maxThreads = 4;
                    int idleRemovalTimeout = 7200000;
                    int runawayReportingInterval = 7200000;
                    int nannyCheckInterval = 10000;
                    int runawayMaxElapsedTime = 10000;
                    int maxCommandQueueSize = 1000;
                    int threadCreateThrottle = 5000;
                    m_runnerProps = new CommandRunnerPropertyBean(m_categoryId,
                                                                    minThreads,
                                                                    maxThreads,
                                                                    idleRemovalTimeout,
                                                                    runawayReportingInterval,
                                                                    nannyCheckInterval,
                                                                    runawayMaxElapsedTime,
                                                                    maxCommandQueueSize,
                                                                    threadCreateThrottle,
                                                                    m_configCategory);
                }

                m_notifySender = CommandRunnerFactory.createCommandRunner(m_runnerProps);

                Thread thread = new Thread(new ScheduledNotificationProcessor(), "ScheduledNotificationProcessor");
                // A daemon thread is used because the processor loops forever and must not keep
                // the VM alive.
                thread.setDaemon(true);
                thread.start();

                // The flag is set last, so a caller that sees true also sees the runner and the
                // started thread.
                m_initialized = true;
            }
        }
    }

    /*
     * Abort this event. Walk the queue and remove it if present.
     */
    void abort(ScheduledNotification item) {
        synchronized (m_notifyQueue) {
            // An in-progress item has already left the queue, so nothing is removed and the
            // running alarm continues.
            if (!item.isInProgress()) {
                // just walk the queue. This isn't that much extra.
                for (Iterator it = m_notifyQueue.iterator(); it.hasNext();) {
                    // Items are matched by identity, so only this exact instance is removed.
                    if (it.next() == item) {
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    /*
     *  Sort by time order.
     */
    private static class ScheduledNotificationComparator implements Comparator<ScheduledNotification> {

        public int compare(ScheduledNotification obj1, ScheduledNotification obj2) {

            // Equal times also return 0, so the order among items due at the same millisecond is
            // not defined.
            if (obj1 == obj2) {
                return 0;
            }

            long time1 = obj1.getTime();
            long time2 = obj2.getTime();
            if (time1 < time2) {
                return -1;
            } else if (time1 > time2) {
                return 1;
            }
            return 0;
        }
    }

    /*
     * This class loops continually selecting items to send off to the CommandRunner
     */
    private class ScheduledNotificationProcessor implements Runnable {

        public void run() {
            while (true) {
                try {
                    ScheduledNotification item = findNotificationOrWait();
                    if (item != null) {
                        try {
                            // The runner executes the alarm on its own threads. A rejected
                            // notification is logged and not retried.
                            m_notifySender.add(item.getCommand(), "ScheduledNotification");
                        } catch (CommandRejectedException e) {
                            logger.error("Unable to send an ScheduledNotification to " + item.getListenerClassName() +
                                         " with description " + item.getDescription(), e);
                        }
                    }
                } catch (InterruptedException ignored) {
                } catch (OutOfMemoryError e) {
                    logger.error("Unexpected OutOfMemoryError in ScheduledNotificationProcessor", e);
                } catch (Throwable e) {
                    logger.error("Unexpected exception in ScheduledNotificationProcessor", e);
                }
            }
        }

        private ScheduledNotification findNotificationOrWait() throws InterruptedException {
            ScheduledNotification result = null;
            synchronized (m_notifyQueue) {
                if (m_notifyQueue.isEmpty()) {
                    // The wait lasts until schedule adds a head item. The method returns null and
                    // the loop re-reads the queue.
                    m_notifyQueue.wait();
                } else {
                    result = m_notifyQueue.peek();
                    long timeLeft = result.getTime() - System.currentTimeMillis();
                    if (timeLeft <= 0) {
                        // The item is removed and marked in progress under the lock, so an abort
                        // after this point leaves it running.
                        m_notifyQueue.remove();
                        result.startProgress();
                        m_inProgressList.add(result);
                    } else {
                        result = null;
                        // The wait ends when the item is due or an earlier head arrives. Returning
                        // null makes the loop re-check, which also covers spurious wake-ups.
                        m_notifyQueue.wait(timeLeft);
                    }
                }
            }
            return result;
        }
    }

    // all managers in this VM, by name
    private static Map s_managers = new HashMap();

    // the default manager
    private static ScheduledNotificationManager s_defaultInstance = createManager("Default");

    // items being processed
    private List m_inProgressList = new ArrayList();

    // configured name of the instance
    private final String m_name;

    // category ID
    private final String m_categoryId;

    // signal that this is initialized
    private volatile boolean m_initialized;

    // pending notifications ordered by time
    private final PriorityQueue<ScheduledNotification> m_notifyQueue;

    // category info
    private BeanConfigCategoryInfo m_configCategory;

    // command runner properties
    private CommandRunnerPropertyBean m_runnerProps;

    // thread runner
    private CommandRunner m_notifySender;

    //category ID group
    private static final String CATEGORY_ID_GROUP = "com.ebay.kernel.schedulednotification";

    // config ID prefix
    private static final String CATEGORY_ID_PREFIX = CATEGORY_ID_GROUP + ".";

    // logger
    private static final Logger logger = LoggerFactory.getLogger(ScheduledNotificationManager.class);

}
