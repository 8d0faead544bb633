package com.ebay.kernel.util;

import java.util.TimerTask;

/**
 * A ReschedulableTimerTask is a task that can be run by a TaskScheduler and
 * rescheduler multiple times.
 */
public abstract class ReschedulableTimerTask extends TimerTask {

	/**
	 * This method returns a new ReschedulableTimerTask object which is a copy
	 * of this ReschedulableTimerTask object. This method is used by TaskScheduler
	 * to implement its reSchedule* methods.
	 * 
	 * @return a copy at this object.
	 */
	public abstract ReschedulableTimerTask getCopy();
}
