/*
 * Unchecked wrapper that keeps the wrapped exception as its cause and reuses its message.
 */
package com.ebay.kernel.util.xml;

public class XmlStreamException extends RuntimeException {
    public XmlStreamException(final Exception wrappedException) {
        super(wrappedException.getMessage(), wrappedException);
    }
}
