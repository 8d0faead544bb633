package com.ebay.kernel.executor;

/**
 * This describes the view of an active task running in a {@link TaskExecutor}.
 */
public interface ActiveTaskView
{
    /**
     * Retrieves the identifier for this <em>task</em>.
     */
    public String getId();

    /**
     * Returns the name of the physical thread this task is executing on.
     *
     * @return A possibly null String that names the underlying thread.  A null value
     *         indicates that the task is not currently running.
     */
    public String getThreadName();

    /**
     * The elapsed time in milliseconds since the task was started on its thread,
     * measured with <code>nanoTime</code>.
     *
     * @return The elapsed time in milliseconds the task has been
     *         running on its thread.
     */
    public long elapsedTime();

    /**
     * If the executing task's elapsed processing time has exceeded
     * the configured max elapsed time threshold, then this method
     * returns <b>true</b>.
     *
     * @return <b>true</b> if this task has exceeded the runaway elapsed time threshold;
     *         otherwise <b>false</b>.
     */
    public boolean isRunaway();
}
