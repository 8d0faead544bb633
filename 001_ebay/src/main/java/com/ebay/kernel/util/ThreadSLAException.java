package com.ebay.kernel.util;

import com.ebay.kernel.exception.BaseRuntimeException;

/**
 * The ThreadSLAException acts as user notification for any thread overshooting SLA.
 */
public class ThreadSLAException extends BaseRuntimeException {
    /**
     * checkThreadSLA throws this, with the caller's source as the message, when killing out-of-SLA
     * threads is enabled.
     */
    public ThreadSLAException(String msg) {
        super(msg);
    }

    public ThreadSLAException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
