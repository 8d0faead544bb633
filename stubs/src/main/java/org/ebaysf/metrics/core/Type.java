/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics.core;

/**
 * Kind of a metric value: a counter that only grows, or a gauge sampled at publication time.
 */
public enum Type {
    COUNTER,
    GAUGE
}
