package com.ebay.kernel.util.threadpool;

/**
 *  A task that carries the time at which it is expected to start.
 */
public interface TimeDelayedTask extends Runnable {
	/**
	 *  getExpectedStartTime will return the time in milliseconds at which this task is scheduled to be run.
	 */
	public long getExpectedStartTime();
}
