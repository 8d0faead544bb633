package com.ebay.kernel.util.xsl;

import com.ebay.kernel.exception.BaseException;
import com.ebay.kernel.message.Message;

/**
 * This exception indicates a problem applying an XSL template to an XML
 * document.
 */
public class TransformException extends BaseException {
    /**
     * Creates a new exception.
     * 
     * @param message the message.
     * @param t a reference to the exception to be nested.
     */
    public TransformException(String message, Throwable t) {
        // The String forms carry plain text. The Message forms carry an id from MessageId and its
        // arguments.
        super(message, t);
    }

    /**
     * Creates a new exception.
     * 
     * @param message the localized message.
     * @param t A throwable.
     */
    public TransformException(Message message, Throwable t) {
        super(message, t);
    }

    /**
     * Creates a new exception.
     * 
     * @param message the localized message.
     */
    public TransformException(Message message) {
        super(message);
    }
    
    /** 
     * Create transform exception wrapper
     * @param msg
     */
    public TransformException(String msg) {
        super(msg);
    }
}
