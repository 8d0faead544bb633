/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics.core;

/**
 * A condition reported to the alerts publisher.
 */
public interface Alert extends Identifiable {
    /**
     * @throws MetricsCollectionException if the message cannot be built
     */
    String getMessage() throws MetricsCollectionException;
}
