package com.ebay.kernel.executor;

import java.util.Collection;

/**
 * A read-only view of a {@link TaskExecutor}, as listed by
 * {@link TaskExecutor.Registry#getAllExecutors()}.
 */
public interface TaskExecutorView
{
    /**
     * @return the executor type
     */
    ExecutorType getType();

    /**
     * @return the name of the executor (the id of its configuration bean)
     */
    String getName();

    /**
     * @return the tasks currently running
     */
    Collection<ActiveTaskView> getActiveTasks();

    /**
     * @return the number of tasks currently running
     */
    int getActiveCount();

    /**
     * @return the number of tasks waiting in the queue
     */
    int getQueueSize();

    /**
     * @return the capacity of the queue
     */
    int getMaxQueueSize();

    /**
     * @return the time in milliseconds after which a running task is reported
     *         as a possible runaway; 0 if not checked
     */
    long getMaxElapsedTime();

    /**
     * @return the number of threads created by the executor so far
     */
    int getTotalCreatedThreadCount();
}
