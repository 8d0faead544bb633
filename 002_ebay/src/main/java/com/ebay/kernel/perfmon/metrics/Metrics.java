/*
 * Lets the three OS metric classes each be fed a PerfmonMetrics snapshot through the same method.
 */
package com.ebay.kernel.perfmon.metrics;

import com.ebay.kernel.perfmon.PerfmonMetrics;

interface Metrics {
    void recordMetrics(PerfmonMetrics m);
}
