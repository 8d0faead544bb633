package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.exception.BaseException;

/**
 * Thrown by ExecutionPolicy construction or invoked methods.
 */
public class InvalidPolicyException extends BaseException
{
    /**
     * Constructor
     * 
     * @param msg - Detail message about the exception.
     */
    public InvalidPolicyException(String msg)
    {
        // The message is passed unchanged to BaseException, which holds it.
        super(msg);
    }

    /**
     * This value must stay fixed for serialized instances to stay compatible.
     */
    private static final long serialVersionUID = 835486766282112209L;
}
