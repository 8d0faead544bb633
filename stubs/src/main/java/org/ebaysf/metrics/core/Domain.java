/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics.core;

/**
 * The owner of a metric; its name() is the CAL type of non-legacy heartbeats.
 */
public enum Domain {
    KERNEL
}
