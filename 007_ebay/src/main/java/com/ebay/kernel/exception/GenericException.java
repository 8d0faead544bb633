package com.ebay.kernel.exception;

import java.util.List;

/**
 * The functions shared by the kernel exceptions, checked ({@link BaseException})
 * and unchecked ({@link BaseRuntimeException}).
 */
public interface GenericException {

    /**
     * @return the {@link ErrorData} of this exception and of the kernel exceptions
     *         in its cause chain, outermost first; never null, possibly empty
     */
    public List getErrorDataStack();

    /**
     * @return the full stack trace of this exception, with its message and its
     *         causes, as text
     */
    public String getStackTraceX();
}
