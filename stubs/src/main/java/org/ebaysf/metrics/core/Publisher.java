/*
 * Stand-in for the unavailable org.ebaysf.metrics library (no registry serves it). Only the
 * members that the kernel's perfmon beans and CalPublisher use are provided.
 */
package org.ebaysf.metrics.core;

import java.util.Map;

/**
 * Receives the metrics (or alerts) due for publication, each with the tag values it was
 * registered with (name to value; may be empty).
 */
public interface Publisher {
    void publish(Map<Identifiable, Map<String, String>> metricsTagsMap);
}
