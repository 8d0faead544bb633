package com.ebay.kernel.socketintercept;

import com.ebay.kernel.BaseEnum;

/**
 * Why the interceptor closed the sockets of a thread. The ids are the codes the native
 * interceptor reports.
 */
public class CloseReasonEnum extends BaseEnum
{
    private static final long serialVersionUID = 1L;

    public static final CloseReasonEnum NONE = new CloseReasonEnum(0, "NONE");
    public static final CloseReasonEnum FORCED = new CloseReasonEnum(1, "FORCED");
    public static final CloseReasonEnum TIMEOUT = new CloseReasonEnum(2, "TIMEOUT");
    public static final CloseReasonEnum UNKNOWN = new CloseReasonEnum(3, "UNKNOWN");

    private CloseReasonEnum(int id, String name)
    {
        super(id, name);
    }

    /**
     * @return the reason with the id, or elseReason when there is none
     */
    public static CloseReasonEnum getElseReturn(int id, CloseReasonEnum elseReason)
    {
        // Unlike CloseOperationEnum.get, the caller picks the fallback, e.g. UNKNOWN for a code
        // this class lacks.
        return (CloseReasonEnum) getElseReturnEnum(CloseReasonEnum.class, id, elseReason);
    }
}
