/*
 * Checks that work given to a ThreadPool runs on one of its ThreadPoolWorker threads, named after
 * the pool, and that startWork throws ThreadPoolShutdownException after shutdown.
 */
package com.ebay.kernel.util.threadpool;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job E4: a ThreadPool runs work on its ThreadPoolWorker threads and refuses work once shut
 * down.
 */
public class ThreadPoolTest {

	@Test
	public void workRunsOnAPoolWorkerUntilShutdown() throws Exception {
		ThreadPool pool = ThreadPool.create("E4Pool", 0, 2);
		final CountDownLatch done = new CountDownLatch(1);
		// A one-slot array lets the anonymous Runnable hand its thread back, since the locals it
		// captures must be final.
		final Thread[] runner = new Thread[1];
		assertTrue(pool.startWork(new Runnable() {
			public void run() {
				runner[0] = Thread.currentThread();
				done.countDown();
			}
		}, true, 1000));
		// The latch waits for the work and also makes the write to runner[0] visible here.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(runner[0] instanceof ThreadPoolWorker);
		assertTrue(runner[0].getName().startsWith("E4Pool - "));

		pool.shutdown(2000);
		try {
			pool.startWork(new Runnable() {
				public void run() {
				}
			}, false, 0);
			fail("shut down pool accepted work");
		} catch (ThreadPoolShutdownException expected) {
		}
	}
}
