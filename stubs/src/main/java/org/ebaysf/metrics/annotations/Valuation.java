/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public no-argument getter of a metric bean as one value of the metric; the name is the
 * value name that is published.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Valuation {
    String name();
}
