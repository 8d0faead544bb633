/*
 * Checks that a runner built by CommandRunnerFactory runs added commands on its own pool threads,
 * honouring each command's start-by and not-before times, its queue size limit, shutdown and its
 * thread-create throttle. Each test makes runners through newRunner, which records them so the
 * @After hook shuts every one down. The latch-driven commands from the command helper let a test
 * hold a pool thread busy with a "blocker" and wait for later commands to finish. Several tests
 * depend on real clock time, so their sleeps are sized well past the deadlines they test: for
 * example, a 300 ms sleep against a 100 ms start-by.
 */
package com.ebay.kernel.cmdrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.ebay.kernel.schedulednotify.ScheduledNotification;
import com.ebay.kernel.schedulednotify.ScheduledNotificationManager;

/**
 * Job E1: commands added to a CommandRunner from CommandRunnerFactory run on its pool, subject
 * to their ExecutionPolicy; a ResponseCommandTracker waits for a batch of them.
 */
public class CommandRunnerTest {

	/**
	 * Every runner made by newRunner, so shutdown can stop it after the test even when an
	 * assertion failed.
	 */
	private final List<CommandRunner> m_runners = new ArrayList<CommandRunner>();

	/**
	 * Only the id, thread limit, queue size limit and throttle vary between tests; the other bean
	 * values are the same for all of them. The id also prefixes pool thread names, as the pool
	 * test checks with "E1Pool_".
	 */
	private CommandRunner newRunner(String id, int maxThreads, int maxQueueSize, int throttle) {
		CommandRunnerPropertyBean props = new CommandRunnerPropertyBean(id, 0, maxThreads, 60000,
			300000, 10000, 120000, maxQueueSize, throttle, null);
		CommandRunner runner = CommandRunnerFactory.createCommandRunner(props);
		m_runners.add(runner);
		return runner;
	}

	/**
	 * Runs after each test, failed or not; without it each test's runners would be left running.
	 */
	@After
	public void shutdown() {
		for (CommandRunner r : m_runners) {
			r.shutdown();
		}
	}

	/** Runs the given latch-counting action; blocks first on 'gate' if given. */
	private static Command command(final CountDownLatch started, final CountDownLatch gate,
		final List<String> threads, final CountDownLatch done) {
		return new Command() {
			public void execute() {
				if (threads != null) {
					threads.add(Thread.currentThread().getName());
				}
				if (started != null) {
					started.countDown();
				}
				// The gate wait is bounded at 5 s, so a test that fails before opening its gate
				// cannot hold a pool thread for good. The result of await is ignored, so done is
				// counted down either way.
				try {
					if (gate != null) {
						gate.await(5, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag that await cleared, so the pool thread can still
					// see it.
					Thread.currentThread().interrupt();
				}
				if (done != null) {
					done.countDown();
				}
			}
		};
	}

	@Test
	public void commandsRunOnTheRunnersPool() throws Exception {
		// Six commands against a limit of three threads, so some must share threads or wait in the
		// queue.
		CommandRunner runner = newRunner("E1Pool", 3, 100, 0);
		List<String> threads = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch done = new CountDownLatch(6);
		for (int i = 0; i < 6; i++) {
			runner.add(command(null, null, threads, done), "cmd" + i);
		}
		// await returns false on timeout instead of throwing, hence the assertTrue.
		assertTrue("commands did not all run", done.await(5, TimeUnit.SECONDS));
		for (String name : threads) {
			assertTrue(name, name.startsWith("E1Pool_"));
		}
		// The pool never grows past the thread limit given to newRunner.
		assertTrue(runner.getThreadCount() <= 3);
	}

	@Test
	public void commandPastItsStartByTimeIsNotRunAndIsLogged() throws Exception {
		// The cast needs logback as the slf4j binding; the appender keeps every event in memory so
		// the test can search its messages.
		ch.qos.logback.classic.Logger log =
			(ch.qos.logback.classic.Logger) LoggerFactory.getLogger(CommandRunner.class);
		ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
		appender.start();
		log.addAppender(appender);
		try {
			CommandRunner runner = newRunner("E1Expire", 1, 100, 0);
			CountDownLatch started = new CountDownLatch(1);
			CountDownLatch gate = new CountDownLatch(1);
			// The runner has one thread, so while the blocker waits on its gate, every later
			// command stays queued.
			runner.add(command(started, gate, null, null), "blocker");
			assertTrue(started.await(5, TimeUnit.SECONDS));

			final AtomicBoolean ran = new AtomicBoolean();
			// Start-by time is 100 ms ahead; the other two times are not applied.
			ExecutionPolicy policy = new ExecutionPolicy(System.currentTimeMillis() + 100,
				ExecutionPolicy.NOT_APPLICABLE, ExecutionPolicy.NOT_APPLICABLE);
			runner.add(new Command() {
				public void execute() {
					ran.set(true);
				}
			}, "late", policy);
			CountDownLatch after = new CountDownLatch(1);
			// With the one thread, the test takes the completion of "after" as proof that "late"
			// has already been taken off the queue.
			runner.add(command(null, null, null, after), "after");

			// 300 ms passes the 100 ms start-by before the blocker is released, so "late" is past
			// its time when it is dequeued.
			Thread.sleep(300);
			gate.countDown();
			assertTrue(after.await(5, TimeUnit.SECONDS));
			assertFalse("expired command ran", ran.get());

			boolean reported = false;
			for (ILoggingEvent e : appender.list) {
				String msg = e.getFormattedMessage();
				// The name given to add appears in the expiry message.
				if (msg.contains("Command late expired")) {
					reported = true;
				}
			}
			assertTrue("expiry was not logged", reported);
		} finally {
			// Detached in finally so later tests do not log into this appender.
			log.detachAppender(appender);
		}
	}

	@Test
	public void commandWaitsForItsNotBeforeTime() throws Exception {
		CommandRunner runner = newRunner("E1Delay", 2, 100, 0);
		final long[] startedAt = new long[1];
		final CountDownLatch done = new CountDownLatch(1);
		// Not-before time is 300 ms from now.
		long notBefore = System.currentTimeMillis() + 300;
		runner.add(new Command() {
			public void execute() {
				startedAt[0] = System.currentTimeMillis();
				done.countDown();
			}
		}, "delayed", new ExecutionPolicy(ExecutionPolicy.NOT_APPLICABLE, notBefore,
			ExecutionPolicy.NOT_APPLICABLE));
		// Two threads are idle, yet the command is still counted in the queue, because it is held
		// there until its not-before time.
		assertEquals(1, runner.getQueueSize());
		assertTrue("delayed command never ran", done.await(5, TimeUnit.SECONDS));
		// startedAt is written on the pool thread; reading it after done.await sees that write.
		assertTrue("ran before its not-before time", startedAt[0] >= notBefore);
	}

	@Test
	public void fullQueueAndShutdownRejectCommands() throws Exception {
		// One thread and a queue limit of one: the blocker takes the thread, "queued" fills the
		// queue, and "overflow" goes past the limit.
		CommandRunner runner = newRunner("E1Full", 1, 1, 0);
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch gate = new CountDownLatch(1);
		runner.add(command(started, gate, null, null), "blocker");
		// Waiting until the blocker runs keeps it from counting toward the queue limit.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		runner.add(command(null, null, null, null), "queued");
		try {
			runner.add(command(null, null, null, null), "overflow");
			fail("queue over its size limit accepted a command");
		} catch (CommandQueueOverSizeLimitException expected) {
		}
		// The refused command did not enter the queue.
		assertEquals(1, runner.getQueueSize());
		gate.countDown();

		runner.shutdown();
		try {
			runner.add(command(null, null, null, null), "afterShutdown");
			fail("shut down runner accepted a command");
		} catch (CommandQueueOverSizeLimitException e) {
			fail("shutdown reported as a full queue");
		} catch (CommandRejectedException expected) {
		}
	}

	/**
	 * When the pool may not create a thread yet (throttle), the renotify alarm is set for the
	 * next thread-create time, and the waiting command then gets a thread of its own.
	 */
	@Test
	public void throttledCommandIsRenotifiedAtTheNextThreadCreateTime() throws Exception {
		// Throttle of 1500 with a limit of two threads: a second thread may not be created right
		// after the first.
		CommandRunner runner = newRunner("E1Throttle", 2, 100, 1500);
		CountDownLatch gate = new CountDownLatch(1);
		CountDownLatch firstStarted = new CountDownLatch(1);
		runner.add(command(firstStarted, gate, null, null), "first");
		// "first" keeps its thread until the gate opens, so "second" can only run on a new thread,
		// which the throttle delays.
		assertTrue(firstStarted.await(5, TimeUnit.SECONDS));
		long added = System.currentTimeMillis();
		CountDownLatch secondStarted = new CountDownLatch(1);
		runner.add(command(secondStarted, null, null, null), "second");

		ScheduledNotification renotify = null;
		// The alarm is found by its description, "RenotifyAlarm/" plus the runner id, among the
		// notifications of the manager named "CommandRunnerNotifier".
		for (Object o : ScheduledNotificationManager.getAllManagers()) {
			ScheduledNotificationManager mgr = (ScheduledNotificationManager) o;
			if ("CommandRunnerNotifier".equals(mgr.getName())) {
				for (Object n : mgr.getSortedNotifications()) {
					ScheduledNotification sn = (ScheduledNotification) n;
					if ("RenotifyAlarm/E1Throttle".equals(sn.getDescription())) {
						renotify = sn;
					}
				}
			}
		}
		assertNotNull("no renotify alarm pending", renotify);
		// The 1500 throttle counts from when the first thread was created, which is a little
		// before added was taken. So the alarm lands somewhat under 1500 ms after added, and 1000
		// leaves that margin.
		assertTrue("renotify alarm set to fire at once", renotify.getTime() >= added + 1000);

		// the second command gets a new thread while the first still blocks
		assertTrue(secondStarted.await(5, TimeUnit.SECONDS));
		// The second command started at least 1000 ms after it was added, on a new thread, because
		// "first" is still blocked.
		assertTrue(System.currentTimeMillis() - added >= 1000);
		gate.countDown();
	}

	/**
	 * Sleeps for its given time and then reports success; an interrupt is reported as its error.
	 */
	private static class Response extends ResponseCommand {
		private final long m_sleep;

		Response(long sleep) {
			m_sleep = sleep;
		}

		public void execute() {
			try {
				Thread.sleep(m_sleep);
				setSuccess(true);
			} catch (InterruptedException e) {
				setError(e);
			}
		}
	}

	@Test
	public void trackerWaitsForAllCommandsAndTimesOut() throws Exception {
		// Three threads for three 50 ms commands, so the tracker's wait ends long before 5000 ms.
		CommandRunner runner = newRunner("E1Tracker", 3, 100, 0);
		ResponseCommandTracker tracker = new ResponseCommandTracker();
		for (int i = 0; i < 3; i++) {
			tracker.add(new Response(50), "r" + i, runner);
		}
		assertTrue(tracker.waitForCommandsToComplete(5000));
		assertTrue(tracker.isAllSuccessful());

		ResponseCommandTracker slow = new ResponseCommandTracker();
		slow.add(new Response(2000), "slow", runner);
		long start = System.currentTimeMillis();
		// The 200 ms wait ends before the 2000 ms command, so it returns false only after waiting
		// the full time.
		assertFalse(slow.waitForCommandsToComplete(200));
		assertTrue(System.currentTimeMillis() - start >= 200);
		// The slow command is still running; the @After shutdown is left to deal with it.
		assertFalse(slow.isAllDone());
	}

	@Test
	public void expiredResponseCommandReleasesItsTracker() throws Exception {
		CommandRunner runner = newRunner("E1ExpireTracker", 1, 100, 0);
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch gate = new CountDownLatch(1);
		runner.add(command(started, gate, null, null), "blocker");
		assertTrue(started.await(5, TimeUnit.SECONDS));

		ResponseCommandTracker tracker = new ResponseCommandTracker();
		// Start-by is 100 ms ahead while the blocker holds the only thread, so the 300 ms sleep
		// makes this command expire.
		tracker.add(new Response(0), "late", new ExecutionPolicy(System.currentTimeMillis() + 100,
			ExecutionPolicy.NOT_APPLICABLE, ExecutionPolicy.NOT_APPLICABLE), runner);
		Thread.sleep(300);
		gate.countDown();
		// An expired command is counted as done for the tracker, so the wait returns, but it does
		// not count as a success.
		assertTrue("tracker still waits for the expired command", tracker.waitForCommandsToComplete(5000));
		assertFalse(tracker.isAllSuccessful());
	}

	@Test
	public void rejectedCommandIsNotLeftInTheTracker() throws Exception {
		CommandRunner runner = newRunner("E1RejectTracker", 1, 100, 0);
		// Shut down before the add, so the tracker's add is refused.
		runner.shutdown();
		ResponseCommandTracker tracker = new ResponseCommandTracker();
		try {
			tracker.add(new Response(0), "afterShutdown", runner);
			fail("shut down runner accepted a command");
		} catch (CommandRejectedException expected) {
		}
		// The refused command must not stay pending, or every later wait on this tracker would run
		// to its timeout.
		assertTrue("tracker counts the rejected command", tracker.isAllDone());
	}
}
