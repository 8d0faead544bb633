package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.exception.BaseRuntimeException;

/**
 * Unchecked failure of the command runner itself, such as a default
 * execution policy that cannot be built or a default command runner that
 * cannot be created.
 */
public class CommandRunnerRuntimeException extends BaseRuntimeException
{
    /**
     * Constructor
     *
     * @param msg - Detail message about the failure.
     */
    public CommandRunnerRuntimeException(String msg)
    {
        // For failures of the runner itself; a rejected command is reported with
        // CommandRejectedException instead.
        super(msg);
    }

    private static final long serialVersionUID = 1L;
}
