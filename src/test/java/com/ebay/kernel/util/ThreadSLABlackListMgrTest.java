/*
 * Uses the shared ThreadSLABlackListMgr singleton from the test thread. Tracking starts with a
 * start time, an SLA in milliseconds, a name and a listener, and checkThreadSLA reports a passed
 * SLA to that listener. tearDown ends tracking so the next test starts clean.
 */
package com.ebay.kernel.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Job E3: ThreadSLABlackListMgr tells a tracked thread's listener, once, when the thread checks
 * itself after its SLA has passed.
 */
public class ThreadSLABlackListMgrTest {

	private final ThreadSLABlackListMgr m_mgr = ThreadSLABlackListMgr.getInstance();
	private final List<String> m_notified = new ArrayList<String>();
	private final ThreadSLABlackListMgr.ThreadOutOfSLAListener m_listener =
		new ThreadSLABlackListMgr.ThreadOutOfSLAListener() {
			public void notifyOutOfSLA(String threadSLATime, String exceptionSource) {
				// Records the SLA and the check's source in one string, so the assertion shows
				// both.
				m_notified.add(threadSLATime + " " + exceptionSource);
			}
		};

	@After
	public void tearDown() {
		m_mgr.endTrackingThreadSLA();
	}

	@Test
	public void threadPastItsSlaIsNotifiedOnce() throws Exception {
		m_mgr.startTrackingThreadSLA(System.currentTimeMillis(), 100, "Cmd", m_listener);
		m_mgr.checkThreadSLA(Thread.currentThread(), "early");
		Thread.sleep(500);
		// Checked 500 ms into a 100 ms SLA, this check notifies; the "again" check right after it
		// must not.
		m_mgr.checkThreadSLA(Thread.currentThread(), "late");
		m_mgr.checkThreadSLA(Thread.currentThread(), "again");
		assertEquals("[100 late]", m_notified.toString());
	}

	@Test
	public void trackingStartedAgainIsNotMarkedByTheEarlierAlarm() throws Exception {
		// A first tracking with a short SLA and no listener. Starting tracking again must replace
		// it, so the 100 ms alarm of First does not mark Second, whose 60 second SLA has not
		// passed.
		m_mgr.startTrackingThreadSLA(System.currentTimeMillis(), 100, "First", null);
		// no endTrackingThreadSLA, as when an exception skipped it
		m_mgr.startTrackingThreadSLA(System.currentTimeMillis(), 60000, "Second", m_listener);
		Thread.sleep(500);
		m_mgr.checkThreadSLA(Thread.currentThread(), "check");
		assertEquals("[]", m_notified.toString());
	}
}
