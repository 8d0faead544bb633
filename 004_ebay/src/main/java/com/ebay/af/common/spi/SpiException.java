/*
 * Checked exception for SPI failures; JmxUtils throws it when reading an MBean attribute fails.
 */
package com.ebay.af.common.spi;

public class SpiException extends Exception {
    
    private static final long serialVersionUID = -8591714150771958762L;

    public SpiException(String message) {
        super(message);
    }
    
    public SpiException(Throwable t) {
        // Reuses the cause's message, so a null cause throws NullPointerException.
        super(t.getMessage(), t);
    }
    
    public SpiException(String complaint, Throwable t) {
        super(complaint, t);
    }
}
