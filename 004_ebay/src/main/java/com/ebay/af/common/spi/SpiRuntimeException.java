/*
 * Unchecked counterpart of SpiException; JmxUtils wraps a malformed ObjectName in it, so callers
 * need not declare it.
 */
package com.ebay.af.common.spi;

public class SpiRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -4754083020309109883L;

    public SpiRuntimeException(String message) {
        super(message);        
    }    
    
    public SpiRuntimeException(Throwable e) {
        // Copies the cause's message; a null cause throws NullPointerException.
        super(e.getMessage(), e);
    }
    
    public SpiRuntimeException(String message, Throwable e) {
        super(message, e);
    }
     
}
