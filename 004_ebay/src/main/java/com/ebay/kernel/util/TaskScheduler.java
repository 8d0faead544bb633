package com.ebay.kernel.util;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * TaskScheduler is an extended java.util.Timer that implements several new
 * schedule methods taking a ReschedulableTimerTask object as a parameter. A
 * normal TimerTask scheduled in a Timer can be cancelled, but can't be started
 * again. If you wish to reset the start time of a TimerTask, you must cancel
 * the old task's start and schedule a new TimerTask often using a subclass of
 * the old TimerTask class. In the case that you want to reschedule lots of very
 * similar TimerTasks, you would have to write and check lots of new classes or
 * inner/anonymous classes. By having a class which inherits from
 * ReschedulableTimerTask and implements its "getCopy()" method, the TaskScheduler
 * will provide methods that take the task to be rescheduled and cancel its start
 * time, make a new copy of itself, and schedule the copy for its start time.
 */
public class TaskScheduler extends Timer {
	// used to maintain all existing task.
	private final Set<TimerTask> TASK_SET = Collections.newSetFromMap(new WeakHashMap<TimerTask, Boolean>());

	/**
	 * The noArg constructor, which doesn't start as a daemon thread.
	 */
	public TaskScheduler() {
		// All constructors only delegate to Timer; the task set starts empty.
		super();
	}

	/**
	 * The constructor can run as a daemon thread.
	 */
	public TaskScheduler(boolean isDaemon) {
		super(isDaemon);
	}

	/**
	 * The constructor can take a thread name.
	 */
	public TaskScheduler(String name) {
		super(name);
	}

	/**
	 * The constructor can take a thread name and be a daemon thread.
	 */
	public TaskScheduler(String name, boolean isDaemon) {
		super(name, isDaemon);
	}

	/**
	 * Schedule the task at the given date. if a error date is given, then runs
	 * immediately.
	 * 
	 * @param task
	 *            the task schedule.
	 * @param the
	 *            time to run the task
	 * @throws IllegalArgumentException
	 *             if time implies a negative time offest.
	 */
	public void schedule(TimerTask task, Date time) {
		// The task is registered before Timer validates it. A task that Timer rejects (negative
		// delay, already scheduled) still stays registered and can later be passed to reSchedule.
		// Only ReschedulableTimerTask instances are tracked.
		if(task instanceof ReschedulableTimerTask) {
			TASK_SET.add(task);
		}
		super.schedule(task, time);
	}

	/**
	 * Schedules the specified task for repeated fixed-delay execution, starting
	 * at the specified time.
	 * 
	 * @param task
	 *            task to be scheduled.
	 * @param firstTime
	 *            First time at which task is to be executed.
	 * @param period
	 *            time in milliseconds between successive task executions.
	 * @throws IllegalArgumentException
	 *             if If firstTime.getTime() is negative.
	 */
	public void schedule(TimerTask task, Date firstTime, long period) {
		if(task instanceof ReschedulableTimerTask) {
			TASK_SET.add(task);
		}
		super.schedule(task, firstTime, period);
	}

	/**
	 * Schedule the task to run after the delay.
	 * 
	 * @param task
	 *            task to be scheduled.
	 * @param delay
	 *            delay before task is to be executed.
	 * @throws IllegalArgumentException
	 *             if delay is negative, or delay + System.currentTime() is
	 *             negative.
	 */
	public void schedule(TimerTask task, long delay) {
		if(task instanceof ReschedulableTimerTask) {
			TASK_SET.add(task);
		}
		super.schedule(task, delay);
	}

	/**
	 * Schedule the task to run after the delay and then repeat in the given
	 * period.
	 * 
	 * @param task
	 *            task to be scheduled.
	 * @param delay
	 *            delay before task is to be executed.
	 * @param period
	 *            time in milliseconds between successive task executions.
	 * @throws IllegalArgumentException
	 *             if delay is negative, or delay + System.currentTime() is
	 *             negative.
	 */
	public void schedule(TimerTask task, long delay, long period) {
		if(task instanceof ReschedulableTimerTask) {
			TASK_SET.add(task);
		}
		super.schedule(task, delay, period);
	}

	/**
	 * Schedule and run first at Date firstTime and the rscheduleAtFixedRate on
	 * period.
	 * 
	 * @param firstTime
	 *            first time to run
	 * @param period
	 *            rate to run.
	 */
	public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
		if(task instanceof ReschedulableTimerTask) {
			TASK_SET.add(task);
		}
		// Fixed-rate: late executions are run back to back to catch up, unlike the fixed-delay
		// schedule overloads.
		super.scheduleAtFixedRate(task, firstTime, period);
	}

	/**
	 * Schedule and run after delay then schedulueAtFixedRate on period.
	 * 
	 * @param delay
	 *            delay
	 * @param period
	 *            rate to run
	 */
	public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
		if(task instanceof ReschedulableTimerTask) {
			TASK_SET.add(task);
		}
		super.scheduleAtFixedRate(task, delay, period);
	}

	/**
	 * Reschedule a ReschedulableTimerTask to run at the given date.
	 * 
	 * @param task
	 *            the ReschedulableTimerTask.
	 * @param time
	 *            the date.
	 * @throws IllegalArgumentException
	 *             if time implies a negative time offest.
	 * @throws IllegalArgumentException
	 *             if the task was not an instance of ReschedulableTimerTask or
	 *             the task was not originally submitted to be scheduled for
	 *             this task scheduler.
	 * @return the ReschedulableTimerTask to be run.
	 */
	public ReschedulableTimerTask reSchedule(ReschedulableTimerTask task,
			Date time) {
		// A TimerTask can be scheduled only once, so a fresh copy is scheduled instead. Callers
		// must keep the returned task for any further rescheduling, because the one passed in is
		// cancelled and no longer registered.
		task = validateForReschedule(task);
		// Calls Timer directly because validateForReschedule has already registered the copy.
		super.schedule(task, time);
		return task;
	}

	/**
	 * Reschedule a ReschedulableTimerTask to run at the given date and
	 * fixedRate.
	 * 
	 * @param task
	 *            the ReschedulableTimerTask.
	 * @param firstTime
	 *            Date at which task is to be executed.
	 * @param period
	 *            time in milliseconds between successive task executions.
	 * @throws IllegalArgumentException
	 *             if firstTime.getTime() is negative.
	 * @throws IllegalArgumentException
	 *             if the task was not an instance of ReschedulableTimerTask or
	 *             the task was not originally submitted to be scheduled for
	 *             this task scheduler.
	 * @return the ReschedulableTimerTask to be run.
	 */
	public ReschedulableTimerTask reSchedule(ReschedulableTimerTask task,
			Date firstTime, long period) {
		task = validateForReschedule(task);
		super.schedule(task, firstTime, period);
		return task;
	}

	/**
	 * Reschedule the ReschedulableTimerTask to run after the delay.
	 * 
	 * @param task
	 *            task to be scheduled.
	 * @param delay
	 *            delay before task is to be executed.
	 * @throws IllegalArgumentException
	 *             if delay is negative, or delay + System.currentTime() is
	 *             negative.
	 * @throws IllegalArgumentException
	 *             if the task was not an instance of ReschedulableTimerTask or
	 *             the task was not originally submitted to be scheduled for
	 *             this task scheduler.
	 * @return the ReschedulableTimerTask to be run.
	 */
	public ReschedulableTimerTask reSchedule(ReschedulableTimerTask task,
			long delay) {
		task = validateForReschedule(task);
		super.schedule(task, delay);
		return task;
	}

	/**
	 * Reschedule the ReschedulableTimerTask to run after delay then on period.
	 * 
	 * @param task
	 *            task to be scheduled.
	 * @param delay
	 *            delay
	 * @param period time
	 * @throws IllegalArgumentException
	 *             if delay is negative, or delay + System.currentTime() is
	 *             negative.
	 * @throws IllegalArgumentException
	 *             if the task was not an instance of ReschedulableTimerTask or
	 *             the task was not originally submitted to be scheduled for
	 *             this task scheduler.
	 * @return the ReschedulableTimerTask to be run.
	 */
	public ReschedulableTimerTask reSchedule(ReschedulableTimerTask task,
			long delay, long period) {
		task = validateForReschedule(task);
		super.schedule(task, delay, period);
		return task;
	}

	/**
	 * Reschedule the ReschedulableTimerTask to run at the date and rate.
	 * 
	 * @param task
	 *            task to be scheduled.
	 * @param firstTime
	 *            the first time to run.
	 * @param period
	 *            time period
	 * @throws IllegalArgumentException
	 *             if firstTime.getTime() is negative.
	 * @throws IllegalArgumentException
	 *             if the task was not an instance of ReschedulableTimerTask or
	 *             the task was not originally submitted to be scheduled for
	 *             this task scheduler.
	 * @return the ReschedulableTimerTask to be run.
	 */
	public ReschedulableTimerTask reScheduleAtFixedRate(
			ReschedulableTimerTask task, Date firstTime, long period) {
		task = validateForReschedule(task);
		super.scheduleAtFixedRate(task, firstTime, period);
		return task;
	}

	/**
	 * Reschedule the ReschedulableTimerTask to run after the delay and rate.
	 * 
	 * @param task
	 *            task to be scheduled.
	 * @param delay
	 *            the first time to run.
	 * @param period
	 *            time period.
	 * @throws IllegalArgumentException
	 *             if delay is negative, or delay + System.currentTime() is
	 *             negative.
	 * @throws IllegalArgumentException
	 *             if the task was not an instance of ReschedulableTimerTask or
	 *             the task was not originally submitted to be scheduled for
	 *             this task scheduler.
	 * @return the ReschedulableTimerTask to be run.
	 */
	public ReschedulableTimerTask reScheduleAtFixedRate(
			ReschedulableTimerTask task, long delay, long period) {
		task = validateForReschedule(task);
		super.scheduleAtFixedRate(task, delay, period);
		return task;
	}

	/**
	 * The single place where entries are explicitly removed from TASK_SET. Tasks that finish or are
	 * cancelled elsewhere stay in the set while still referenced. The set is unsynchronized, so
	 * scheduling calls must come from one thread or be externally locked.
	 */
	private ReschedulableTimerTask validateForReschedule(
			ReschedulableTimerTask task) {
		ReschedulableTimerTask rtask = null;
		// check whether task is ReschedulableTimerTask and maintained by the system.
		if (task instanceof ReschedulableTimerTask && TASK_SET.contains(task)) {
			// Cancelled first so the old instance cannot run again. If getCopy throws, the old
			// task stays cancelled but still registered.
			task.cancel();
			rtask = task.getCopy();
			TASK_SET.remove(task);
			// The copy is registered so it can itself be rescheduled later.
			TASK_SET.add(rtask);
			return rtask;
		}
		throw new IllegalArgumentException(
				"Invalid Operation, not ReschedulableTimerTask type can not process");

	}
}
