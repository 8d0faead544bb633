package com.ebay.kernel.schedulednotify;

/**
 * For tests of alarms set far ahead: takes a pending notification of the default manager out of
 * its queue and runs it at once, through the command its processor would hand to the runner.
 */
public final class DueNotification {

	private DueNotification() {
	}

	/**
	 * Takes the first pending notification with this description. Aborting it before executing its
	 * command keeps it from firing again, and the command runs on the calling thread. Throws
	 * AssertionError when none is pending.
	 */
	public static void run(String description) {
		for (Object o : ScheduledNotificationManager.getDefaultInstance().getSortedNotifications()) {
			ScheduledNotification item = (ScheduledNotification) o;
			if (description.equals(item.getDescription())) {
				item.abort();
				item.getCommand().execute();
				return;
			}
		}
		throw new AssertionError("no notification pending: " + description);
	}
}
