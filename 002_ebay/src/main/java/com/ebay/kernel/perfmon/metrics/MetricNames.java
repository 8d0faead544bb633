/*
 * Shared metric-bean names. Beans of different frequencies reuse one name, such as perfmon.OS for
 * all three OS classes.
 */
package com.ebay.kernel.perfmon.metrics;

public interface MetricNames
{
    public static final String METRIC_NAME_GC = "perfmon.GC";
    public static final String METRIC_NAME_THREAD = "perfmon.THREAD";
    public static final String METRIC_NAME_OS = "perfmon.OS";
    public static final String METRIC_NAME_TPS = "perfmon.TPS";
}
