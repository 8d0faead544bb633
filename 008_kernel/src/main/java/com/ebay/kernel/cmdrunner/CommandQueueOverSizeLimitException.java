package com.ebay.kernel.cmdrunner;

/**
 * Thrown when a {@link CommandRunner} rejects a command because its command
 * queue has reached the maximum size set in its
 * {@link CommandRunnerPropertyBean}.
 */
public class CommandQueueOverSizeLimitException extends CommandRejectedException
{
    /**
     * Constructor
     *
     * @param msg - Detail message naming the runner and the rejected command.
     */
    public CommandQueueOverSizeLimitException(String msg)
    {
        // A subclass of CommandRejectedException, so a catch of that also covers a full queue.
        super(msg);
    }

    private static final long serialVersionUID = 1L;
}
