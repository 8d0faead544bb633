/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.ebaysf.metrics.core.Domain;

/**
 * Marks a class whose instances can be added to the MetricsRegistry. Every value the bean reports
 * (its {@link Valuation} getters) belongs to the metric named here, in the given domain.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MetricBean {
    Domain domain();

    String name();
}
