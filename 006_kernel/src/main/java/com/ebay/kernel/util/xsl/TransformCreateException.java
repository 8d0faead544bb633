package com.ebay.kernel.util.xsl;

import com.ebay.kernel.message.Message;

/**
 * This exception indicates a problem loading or compiling an XSL template.
 */
public class TransformCreateException extends TransformException {
    /**
     * Creates a new exception.
     * 
     * @param message the localized message.
     * @param t a reference to the exception to be nested.
     */
    public TransformCreateException(Message message, Throwable t) {
        // Because this is a subclass of TransformException, handlers of the broader type also
        // catch compile failures unless they catch this one first.
        super(message, t);
    }

    /**
     * Creates a new exception.
     * 
     * @param message the localized message.
     */
    public TransformCreateException(Message message) {
        super(message);
    }
}
