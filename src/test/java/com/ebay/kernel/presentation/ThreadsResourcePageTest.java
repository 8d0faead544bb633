/*
 * Drives the console's ThreadsResourceConsumption page against live threads of the test JVM. One
 * test keeps a thread spinning and asks for the single busiest thread over a 500 ms interval. It
 * expects the spinner, with its CPU figure and its stack. The other test builds a two-thread lock
 * cycle and polls DeadLock mode until both threads are listed. page builds the request, and
 * threads parses the reply after asserting that the page reported no error.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * S2: the ThreadsResourceConsumption page of the console (ThreadsResourceStatusHelper) finds the
 * thread that burns CPU in its sampling interval, and in DeadLock mode the deadlocked threads.
 */
public class ThreadsResourcePageTest {

	@ClassRule
	public static final WebAppServer s_server = new WebAppServer(WebAppServer.WEBAPP);

	@Test
	public void theBusiestThreadOfTheIntervalComesFirst() throws Exception {
		final AtomicBoolean stop = new AtomicBoolean();
		// The loop body is empty, so the thread stays RUNNABLE and uses CPU for the whole sampling
		// interval. The AtomicBoolean lets the finally block end it from the test thread.
		Thread spinner = new Thread("ThreadsPageSpinner") {
			@Override
			public void run() {
				while (!stop.get()) {
					// burn CPU
				}
			}
		};
		// As a daemon, the spinner cannot keep the JVM alive even if it is never stopped.
		spinner.setDaemon(true);
		spinner.start();
		try {
			// threadListingCount=1 keeps only the top thread, so the test passes only if the
			// spinner ranks first. stackTraceDepth=3 keeps its stack short but still deep enough
			// to hold its run frame.
			NodeList listed = threads(page("intervalSize=500&threadListingCount=1&stackTraceDepth=3"));
			assertEquals(1, listed.getLength());
			Element top = (Element)listed.item(0);
			assertEquals("ThreadsPageSpinner", top.getAttribute("name"));
			assertEquals("RUNNABLE", top.getAttribute("state"));
			// The spinner must report more than 100 in cpuUsage for the interval, not merely
			// appear in the list.
			assertTrue(Long.parseLong(top.getAttribute("cpuUsage")) > 100);
			// ThreadsResourcePageTest$1 is the anonymous spinner class, so its run frame shows
			// that the stack belongs to the spinner.
			assertTrue(top.getAttribute("stacktrace").contains("ThreadsResourcePageTest$1.run"));
		} finally {
			// Ends the spinner even when an assertion fails, so it does not keep using CPU through
			// later tests.
			stop.set(true);
		}
	}

	@Test
	public void deadLockModeListsTheDeadlockedThreads() throws Exception {
		final Object first = new Object();
		final Object second = new Object();
		// The count is two because each thread counts down once it holds its first lock. await
		// returns only when both hold one, so the cycle is closed before either thread reaches for
		// its second lock.
		final CountDownLatch bothHoldOne = new CountDownLatch(2);
		deadlocking("DeadlockProbeA", first, second, bothHoldOne);
		deadlocking("DeadlockProbeB", second, first, bothHoldOne);
		bothHoldOne.await();

		Set<String> names = new HashSet<String>();
		long end = System.currentTimeMillis() + 10000;
		// The first request may not yet see the threads blocked, so the page is polled for up to
		// 10 seconds until two names appear. names is cleared each round so that only the latest
		// listing counts.
		while (names.size() < 2 && System.currentTimeMillis() < end) {
			names.clear();
			NodeList listed = threads(page("mode=DeadLock"));
			for (int i = 0; i < listed.getLength(); i++) {
				names.add(((Element)listed.item(i)).getAttribute("name"));
			}
		}
		// The set must hold exactly the two probe threads; any other deadlocked thread listed by
		// the page makes the sets differ.
		assertEquals(new HashSet<String>(Arrays.asList("DeadlockProbeA", "DeadlockProbeB")), names);
	}

	/** A daemon thread that takes one lock, then waits for the other forever. */
	private static void deadlocking(String name, final Object mine, final Object theirs, final CountDownLatch latch) {
		Thread thread = new Thread(name) {
			@Override
			public void run() {
				// Each thread holds mine while it waits on the latch. A passes (first, second) and
				// B passes (second, first), so each then blocks on the lock the other holds.
				synchronized (mine) {
					latch.countDown();
					try {
						latch.await();
					} catch (InterruptedException e) {
						// An interrupt while waiting ends the thread before it tries for its
						// second lock.
						return;
					}
					synchronized (theirs) {
						// This is reached only if the cycle never formed. The latch is already at
						// zero by then, so this countDown changes nothing.
						latch.countDown();
					}
				}
			}
		};
		// These threads never finish, so they are daemons and do not keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	private static String page(String arguments) throws Exception {
		// arguments is appended after forceXml=true, so it must be further query parameters
		// without a leading ampersand.
		return s_server.get("/admin/ValidateInternals?component=ThreadsResourceConsumption&forceXml=true&" + arguments);
	}

	private static NodeList threads(String page) throws Exception {
		Document xml = ConsolePage.xml(page);
		Element consumption = (Element)xml.getElementsByTagName("ThreadsResourceConsumption").item(0);
		// error is checked before any thread is read, so a failing page shows up as this assertion
		// rather than as an empty list.
		assertEquals("false", consumption.getAttribute("error"));
		return consumption.getElementsByTagName("ThreadResourceInfo");
	}
}
