package com.ebay.kernel.util;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.schedulednotify.ScheduledNotification;
import com.ebay.kernel.schedulednotify.ScheduledNotificationListener;
import com.ebay.kernel.schedulednotify.ScheduledNotificationManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class maintains a map of all the threads executing the commands. A scheduled notification marks a thread
 * as out of SLA once its configured SLA time has elapsed.
 *
 */
public class ThreadSLABlackListMgr {

    public final static String THREAD_SLA_TRANS_TYPE = "THREAD_SLA_TRANS";
    public final static String THREAD_SLA_EVENT_NAME_SUFFIX = "_OUT_OF_SLA_EVENT";
    public final static String THREAD_SLA_TRANS_NAME_SUFFIX = "_CHECK_SLA_TRANS";
    private static final String SLA_CHECK = "SLA_CHECK";
    private static final ThreadSLABlackListMgr s_instance = new ThreadSLABlackListMgr();

    /**
	 * ThreadOutOfSLAListener interface.
	 *
	 * The user of this class should implement the ThreadOutOfSLAListener to get notification
	 * when the current thread of execution is out of SLA.  This call back will be invoked
	 * one time for a thread.  The {@link ThreadSLABlackListMgr#startTrackingThreadSLA(long, long, String, ThreadOutOfSLAListener) startTrackingThreadSLA()}
	 * should be invoked again if this callback is to be invoked again on this thread for a
	 * subsequent SLA breach.
	 *
	 */
	public interface ThreadOutOfSLAListener {
		/**
		 * This will be called when thread's execution is out of SLA.
		 *
		 * @param	threadSLATime		The threshold SLA time for the thread.
		 * @param	exceptionSource		An identifier for the cause of the exception.
		 */
		void notifyOutOfSLA(String threadSLATime, String exceptionSource);
	}

    /**
    *  Singleton accessor method
    *
    *@return the single instance
    */
    public static ThreadSLABlackListMgr getInstance() {
        return s_instance;
    }

    /**
     * Private constructor
     */
    private ThreadSLABlackListMgr() {
    }

    /**
     * Start tracking thread information and schedule a notification.
     *
     * @param startTime Time when the client data obtained.
     * @param currentSLA SLA time for this thread
     * @param commandName The name of the command being checked
     * @param thrdListener Listener to be invoked when SLA is breached on this thread
     */
    public void startTrackingThreadSLA(long startTime, long currentSLA, String commandName, ThreadOutOfSLAListener thrdListener) {

        ScheduledNotificationManager scheduledNotifMgr = ScheduledNotificationManager.getDefaultInstance();
        Thread currentThrd = Thread.currentThread();
        // End any earlier tracking of the current thread, aborting its scheduled notification.
        endTrackingThreadSLA();

        ScheduledNotificationListener notifListener = new OutOfSLAScheduledNotifyListener();
        // The tracked thread itself is the data the alarm receives. The delay counts from now, not
        // from startTime, and a zero or negative SLA fires immediately.
        ScheduledNotification notif = scheduledNotifMgr.schedule(currentSLA, notifListener, currentThrd, SLA_CHECK);
        ThreadSLAInfo threadInfo = new ThreadSLAInfo(startTime, notif, false, commandName, currentSLA);
        threadInfo.setListener(thrdListener);
        addToThreadInfoList(currentThrd, threadInfo);
    }

    /**
     * This method stops the client thread from tracking it's SLA time.
     */
    public void endTrackingThreadSLA() {
        Thread currentThrd = Thread.currentThread();
        ThreadSLAInfo threadInfo = getFromThreadInfoList(currentThrd);
        if(threadInfo != null) {
        	ScheduledNotification notif = threadInfo.getScheduledNotif();
        	if(notif != null) {
        		// Abort does not stop an alarm that is already running.
        		notif.abort();
        		threadInfo.setScheduledNotif(null);
        	}
        	threadInfo.setListener(null);
			removeFromThreadInfoList(currentThrd);
        }
    }

    /*
     * Add thread information to the thread list.
     */
    private void addToThreadInfoList(Thread currThread, ThreadSLAInfo info) {
        // Entries are keyed by Thread. The map is concurrent because alarms write from runner
        // threads while tracked threads call start, end and check.
        m_threadInfoList.put(currThread, info);
    }

    /*
     * Remove thread information from the thread list.
     */
    private void removeFromThreadInfoList(Thread currThread) {
        m_threadInfoList.remove(currThread);
    }

    /*
     * Get thread information from the thread list based on the input thread key
     */
    private ThreadSLAInfo getFromThreadInfoList(Thread currThread) {
		return m_threadInfoList.get(currThread);
	}

    /*
     * Get the thread information from the thread list and check if the thread is out of SLA.
     */
    private boolean isOutOfSLA(Thread currThread) {
		final ThreadSLAInfo info = getFromThreadInfoList(currThread);
		if(info != null)
			return info.isOutOfSLA();
		else return false;
	}

    /*
     * Sets the thread out of SLA
     */
    private void setOutOfSLA(Thread currThread, boolean outOfSLA) {
		final ThreadSLAInfo info = getFromThreadInfoList(currThread);
		if(info != null)
			info.setOutOfSLA(outOfSLA);
	}

    /**
     * Checks if the thread is out of SLA. If the thread exceeded SLA time:
     * a)  it will notify the listener who has subscribed for the notification
     * by calling the notifyOutOfSLA() method, once.
     * b)  it will also write a warning event message in the CAL log
     * once.
     * c)  if configured, it will throw a ThreadSLAException.
     * @param currThread the thread to check
     * @param source identifier of the caller doing the check
     */
    public void checkThreadSLA(final Thread currThread, String source) {

    	final ThreadSLACheckConfigBean threadSLAConfigBean = ThreadSLACheckConfigBean.getInstance();

    	// When checking is disabled nothing happens here, although alarms still set the flag.
    	if(threadSLAConfigBean.isThreadSLACheckEnabled()) {
            ThreadSLAInfo threadInfo = getFromThreadInfoList(currThread);

            if(threadInfo != null && threadInfo.isOutOfSLA()) {
                // The CAL event is written at most once per tracking entry.
                if(!threadInfo.hasLoggedToCAL()) {
                    final String eventName = threadInfo.getCommandName() + ThreadSLABlackListMgr.THREAD_SLA_EVENT_NAME_SUFFIX;
                    final CalEvent outOfSLAEvent = CalEventFactory.create("Warning", eventName, "0", "");
                    outOfSLAEvent.addData("Command_Name", threadInfo.getCommandName());
    				outOfSLAEvent.addData("Thread_SLA_time", String.valueOf(threadInfo.getSLATime()));
    				// Elapsed time is measured from the caller's startTime. For example, a start
    				// of 10,000 and a current clock of 130,500 gives 120500.
    				outOfSLAEvent.addData("Thread_time_when_out_of_SLA", String.valueOf(System.currentTimeMillis() - threadInfo.getStartTime()));
    				outOfSLAEvent.addData("Exception_source", source);
    				outOfSLAEvent.completed();
    				threadInfo.setLoggedToCAL(true);
                }

                if(threadInfo.getListener() != null) {
                	// The listener is cleared after the call, so it fires at most once per
                	// startTrackingThreadSLA.
                	threadInfo.getListener().notifyOutOfSLA(String.valueOf(threadInfo.getSLATime()), source);
                	threadInfo.setListener(null);
                }

                // No flag guards this, so every check throws while the thread is out of SLA and
                // killing is enabled.
                if(threadSLAConfigBean.isKillThreadEnabled())
    				throw new ThreadSLAException(source);

    		}

    	}
    }

    // Inner class to store the information related to a thread that is to be tracked.
    private class ThreadSLAInfo {
        private long m_startTime;
        private ScheduledNotification m_notifOutOfSLA;
        /**
         * This is volatile because the alarm writes it on a runner thread while the tracked thread
         * reads it.
         */
        private volatile boolean m_isOutOfSLA;
        private String m_cmdName;
        private long m_threadSLATime;
        private boolean m_hasLoggedToCAL;
        ThreadOutOfSLAListener m_listener;

        private ThreadSLAInfo(long startTime, ScheduledNotification notif, boolean isOutOfSLA, String cmdName, long threadSLATime) {
            m_startTime = startTime;
            m_notifOutOfSLA = notif;
            m_isOutOfSLA = isOutOfSLA;
            m_cmdName = cmdName;
            m_threadSLATime = threadSLATime;
            m_hasLoggedToCAL = false;
            m_listener = null;
        }

        private long getStartTime() {
            return m_startTime;
        }

        private long getSLATime() {
            return m_threadSLATime;
        }

        private boolean isOutOfSLA() {
            return m_isOutOfSLA;
        }

        private void setOutOfSLA(boolean isOutOfSLA) {
            m_isOutOfSLA = isOutOfSLA;
        }

        private void setLoggedToCAL(boolean hasLogged) {
            m_hasLoggedToCAL = hasLogged;
        }

        private boolean hasLoggedToCAL() {
            return m_hasLoggedToCAL;
        }

        private ScheduledNotification getScheduledNotif() {
            return m_notifOutOfSLA;
        }

        private void setScheduledNotif(ScheduledNotification notif) {
        	m_notifOutOfSLA = notif;
        }

        private String getCommandName() {
            return m_cmdName;
        }

        private ThreadSLABlackListMgr.ThreadOutOfSLAListener getListener() {
			return m_listener;
		}

		private void setListener(ThreadOutOfSLAListener listener) {
			m_listener = listener;
		}

    }

    // Inner class to mark threads as out of SLA when their notification fires.
    private class OutOfSLAScheduledNotifyListener implements ScheduledNotificationListener {
        /**
         * Called when the notification is executed.
         *
         * @param data The data available to this listener
         */
        public void alarm(Object data) {
            // The data is always the Thread passed to schedule in startTrackingThreadSLA.
            Thread thrdOutOfSLA = (Thread)data;
            // If the thread has no entry, for example because tracking already ended, this does
            // nothing.
            setOutOfSLA(thrdOutOfSLA, true);
        }
    }

    private Map<Thread, ThreadSLAInfo> m_threadInfoList = new ConcurrentHashMap<Thread, ThreadSLAInfo>(10);


}
