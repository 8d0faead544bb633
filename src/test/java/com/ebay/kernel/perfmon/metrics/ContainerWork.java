package com.ebay.kernel.perfmon.metrics;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays the container's requests on its thread pool.
 */
final class ContainerWork {

	private ContainerWork() {
	}

	/**
	 * Runs one request to its end on a fresh pool, then keeps busy threads on the given number of
	 * requests until the returned latch is counted down; the pool then has busy + 1 threads.
	 */
	static CountDownLatch occupy(ThreadPoolExecutor pool, int busy) throws Exception {
		// Running one request to its end first makes the pool start a thread that then stays idle.
		// That is the "+ 1" of the pool size.
		pool.submit(new Runnable() {
			public void run() {
			}
		}).get();
		final CountDownLatch release = new CountDownLatch(1);
		for (int i = 0; i < busy; i++) {
			pool.execute(new Runnable() {
				public void run() {
					try {
						release.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			});
		}
		long end = System.currentTimeMillis() + 5000;
		// execute returns before the workers start, so this polls for up to 5 s. It needs busy + 1
		// to be no more than the core size; beyond that, new requests queue instead of starting
		// threads.
		while (pool.getActiveCount() != busy || pool.getPoolSize() != busy + 1) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("pool not busy: " + pool);
			}
			TimeUnit.MILLISECONDS.sleep(10);
		}
		return release;
	}
}
