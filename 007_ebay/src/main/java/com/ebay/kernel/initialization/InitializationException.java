package com.ebay.kernel.initialization;

import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.message.Message;

/**
 * Thrown when a module, bean or other component fails to initialize. It is
 * unchecked, so it can leave static initializers and methods that do not
 * declare it.
 */
public class InitializationException extends BaseRuntimeException {

    private static final long serialVersionUID = 1L;

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is the cause's <code>toString()</code>, as for Throwable.
     */
    public InitializationException(Throwable cause) {
        // A null cause gives a null message instead of a NullPointerException, as
        // Throwable(Throwable) does.
        super(cause == null ? null : cause.toString(), cause);
    }

    public InitializationException(Message message) {
        super(message);
    }

    public InitializationException(Message message, Throwable cause) {
        super(message, cause);
    }
}
