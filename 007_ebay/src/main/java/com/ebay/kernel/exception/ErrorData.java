package com.ebay.kernel.exception;

import java.io.Serializable;

/**
 * Extra error information that a kernel exception can carry (see
 * {@link BaseRuntimeException#setErrorData(ErrorData)}). The messages of the
 * error data along an exception's cause chain are listed by
 * {@link GenericException#getErrorDataStack()}.
 */
public interface ErrorData extends Serializable {

    /**
     * @return the message describing this error
     */
    public String getMessage();
}
