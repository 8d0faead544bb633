/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics.core;

/**
 * A metric value that cannot be read.
 */
public class MetricsCollectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetricsCollectionException(String message) {
        super(message);
    }

    public MetricsCollectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
