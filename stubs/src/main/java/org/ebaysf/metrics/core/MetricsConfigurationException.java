/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics.core;

/**
 * A metric bean or publisher that cannot be registered.
 */
public class MetricsConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetricsConfigurationException(String message) {
        super(message);
    }

    public MetricsConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
