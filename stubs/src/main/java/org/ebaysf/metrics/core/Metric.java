/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics.core;

/**
 * One value of a metric bean, as handed to a {@link Publisher}.
 *
 * @param <T> the type of the value
 */
public interface Metric<T> extends Identifiable {
    Frequency getFrequency();

    /** The name of the value within its metric (the {@code Valuation} name). */
    String getValueName();

    Type getType();

    /**
     * Reads the value now.
     *
     * @throws MetricsCollectionException if the bean fails to give it
     */
    T getValue() throws MetricsCollectionException;
}
