package com.ebay.kernel.executor;

/**
 * This object represents a task for use by the {@link TaskExecutor}
 * that provides a descriptive name.
 */
public class BaseNamedTask implements NamedTask
{
    private final String m_name;

    protected BaseNamedTask()
    {
        // With no name given, the task's runtime class name is used, which gives subclasses a
        // readable default.
        m_name = getClass().getName();
    }

    /**
     * Instantiates a task with a descriptive name.
     *
     * @param taskName The descriptive name to use for this object.
     */
    protected BaseNamedTask(String taskName)
    {
        // The name is stored exactly as given, including null.
        m_name = taskName;
    }

    /**
     * Retrieves the descriptive name given to this task instance.
     *
     * @return The task name.
     */
    @Override
    public String getName()
    {
        return m_name;
    }
}
