/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics.core;

/**
 * Something handed to a {@link Publisher}: a {@link Metric} or an {@link Alert}.
 */
public interface Identifiable {
    Domain getDomain();

    String getName();
}
