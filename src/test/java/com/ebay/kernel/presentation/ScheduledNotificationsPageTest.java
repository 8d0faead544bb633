/*
 * Creates a PageProbe manager and schedules two notifications on it. One waits an hour; the other
 * runs at once, and its listener blocks in alarm on a latch. The ScheduledNotifications page is
 * read as XML while the second one runs. m_started makes the test wait until the alarm has begun,
 * so that notification is in progress when the page is fetched; m_release, counted down in
 * finally, lets it finish. Aborting the waiting notification must then take it off the page.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ebay.kernel.schedulednotify.ScheduledNotification;
import com.ebay.kernel.schedulednotify.ScheduledNotificationListener;
import com.ebay.kernel.schedulednotify.ScheduledNotificationManager;

import java.util.concurrent.CountDownLatch;

import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * S3: the ScheduledNotifications page of the console lists, per manager, the notifications
 * waiting and those running, and forgets an aborted one.
 */
public class ScheduledNotificationsPageTest {

	@ClassRule
	public static final WebAppServer s_server = new WebAppServer(WebAppServer.WEBAPP);

	/** Waits in alarm until released. */
	public static class ProbeListener implements ScheduledNotificationListener {
		/**
		 * m_started is counted down on entering alarm, and m_release is awaited. An interrupt
		 * restores the flag and returns without waiting further.
		 */
		final CountDownLatch m_started = new CountDownLatch(1);
		final CountDownLatch m_release = new CountDownLatch(1);

		public void alarm(Object data) {
			m_started.countDown();
			try {
				m_release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Test
	public void listsWaitingAndRunningNotificationsOfEachManager() throws Exception {
		ScheduledNotificationManager manager = ScheduledNotificationManager.createManager("PageProbe");
		ProbeListener waiting = new ProbeListener();
		// 3600000 ms is one hour, so this one stays waiting for the whole test. Its data is a
		// String, so DataClassName is java.lang.String.
		ScheduledNotification later = manager.schedule(3600000L, waiting, "probe data", "in an hour");
		ProbeListener running = new ProbeListener();
		// A delay of 0 makes it due at once; its data is null.
		manager.schedule(0, running, null, "right now");
		// Without this wait the page could be read before the alarm starts, and "right now" would
		// not be listed as in progress.
		running.m_started.await();
		try {
			Element probe = manager(page(), "PageProbe");
			Element next = child(probe, "ScheduledNotification", "in an hour");
			assertNotNull(next);
			assertEquals(ProbeListener.class.getName(), text(next, "ListenerClassName"));
			assertEquals(String.class.getName(), text(next, "DataClassName"));
			assertEquals("false", text(next, "InProgress"));
			assertEquals("N/A", text(next, "TimeStarted"));
			Element now = child(probe, "InProgressNotification", "right now");
			assertNotNull(now);
			assertEquals("true", text(now, "InProgress"));
			assertFalse("N/A".equals(text(now, "TimeStarted")));
			// the managers of the kernel are listed too
			assertNotNull(manager(page(), "Default"));
		} finally {
			// Released in finally so the alarm does not stay blocked if an assertion fails.
			running.m_release.countDown();
		}

		later.abort();
		// The manager must still be listed; child returns null once the aborted notification is
		// gone.
		assertNull(child(manager(page(), "PageProbe"), "ScheduledNotification", "in an hour"));
	}

	private static Document page() throws Exception {
		Document page = ConsolePage.xml(s_server.get("/admin/ValidateInternals?component=ScheduledNotifications&forceXml=true"));
		assertNotNull(ConsolePage.component(page, "ScheduledNotifications"));
		return page;
	}

	private static Element manager(Document page, String name) {
		NodeList managers = page.getElementsByTagName("ScheduledNotificationManager");
		for (int i = 0; i < managers.getLength(); i++) {
			if (name.equals(((Element)managers.item(i)).getAttribute("Name"))) {
				return (Element)managers.item(i);
			}
		}
		return null;
	}

	/**
	 * Matches on the Description text; getElementsByTagName searches all descendants, not only
	 * direct children.
	 */
	private static Element child(Element manager, String tag, String description) {
		NodeList notifications = manager.getElementsByTagName(tag);
		for (int i = 0; i < notifications.getLength(); i++) {
			if (description.equals(text((Element)notifications.item(i), "Description"))) {
				return (Element)notifications.item(i);
			}
		}
		return null;
	}

	/**
	 * Takes the first element of that tag; if there is none, item(0) is null and a
	 * NullPointerException follows.
	 */
	private static String text(Element element, String tag) {
		return element.getElementsByTagName(tag).item(0).getTextContent();
	}
}
