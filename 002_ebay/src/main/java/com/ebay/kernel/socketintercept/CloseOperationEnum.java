package com.ebay.kernel.socketintercept;

import com.ebay.kernel.BaseEnum;

/**
 * The socket operation that was under way when the interceptor closed a socket. The ids are the
 * codes the native interceptor reports.
 */
public class CloseOperationEnum extends BaseEnum
{
    private static final long serialVersionUID = 1L;

    public static final CloseOperationEnum NONE = new CloseOperationEnum(0, "NONE");
    public static final CloseOperationEnum CONNECT = new CloseOperationEnum(1, "CONNECT");

    private CloseOperationEnum(int id, String name)
    {
        super(id, name);
    }

    /**
     * @return the operation with the id; NONE when there is none
     */
    public static CloseOperationEnum get(int id)
    {
        // A code the native interceptor reports but this class lacks gives NONE rather than an
        // error.
        return (CloseOperationEnum) getElseReturnEnum(CloseOperationEnum.class, id, NONE);
    }
}
