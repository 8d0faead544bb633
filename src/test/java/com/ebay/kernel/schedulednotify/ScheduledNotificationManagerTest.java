/*
 * Schedules two notifications with a 200 ms delay on a new manager and aborts one of them at once.
 * The other must reach its listener with its data, no earlier than the delay and not on the test
 * thread. The aborted one must stay silent for a further 500 ms.
 */
package com.ebay.kernel.schedulednotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job E3: a ScheduledNotificationManager calls its listener with the scheduled data once the
 * delay has passed, on a thread of its command runner, and not at all after abort().
 */
public class ScheduledNotificationManagerTest {

	/**
	 * Records the data, time and thread of the alarm call. The volatile fields make them visible
	 * to the test thread, and the latch signals that the call happened.
	 */
	private static class Listener implements ScheduledNotificationListener {
		final CountDownLatch m_called = new CountDownLatch(1);
		volatile Object m_data;
		volatile long m_time;
		volatile Thread m_thread;

		public void alarm(Object data) {
			m_data = data;
			m_time = System.currentTimeMillis();
			m_thread = Thread.currentThread();
			m_called.countDown();
		}
	}

	@Test
	public void listenerIsCalledAfterTheDelayAndNotAfterAbort() throws Exception {
		ScheduledNotificationManager mgr = ScheduledNotificationManager.createManager("E3Test");

		Listener fired = new Listener();
		Listener aborted = new Listener();
		long start = System.currentTimeMillis();
		mgr.schedule(200, fired, "payload", "fires");
		ScheduledNotification cancelled = mgr.schedule(200, aborted, "never", "aborted");
		cancelled.abort();

		assertTrue("listener not called", fired.m_called.await(5, TimeUnit.SECONDS));
		assertEquals("payload", fired.m_data);
		// start is taken before schedule, so the difference reaches 200 only if the manager waited
		// the full delay.
		assertTrue("called before its delay", fired.m_time - start >= 200);
		assertTrue(fired.m_thread != Thread.currentThread());

		// The fired listener has already run by now, so 500 ms more is ample time for a wrongly
		// kept notification to fire.
		assertFalse("aborted notification fired", aborted.m_called.await(500, TimeUnit.MILLISECONDS));
	}
}
