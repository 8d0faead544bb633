package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.exception.BaseException;

/**
 * Thrown when a {@link CommandRunner} does not accept a command, for example
 * because the command is null, the command list is empty or the runner is
 * shutting down. The reason is given in the message.
 *
 * @see CommandQueueOverSizeLimitException
 */
public class CommandRejectedException extends BaseException
{
    /**
     * Constructor
     *
     * @param msg - Detail message about why the command was rejected.
     */
    public CommandRejectedException(String msg)
    {
        // This is the only constructor, so the reason travels only in the message text.
        super(msg);
    }

    private static final long serialVersionUID = 1L;
}
