/*
 * Averages total JVM memory and JVM virtual bytes over the PerfmonMetrics snapshots passed to
 * recordMetrics. Each average is reported through an annotated getter with its fraction dropped.
 * As in the low-frequency OS metrics, the getters unbox getValue with no null check. A read is
 * therefore meant to follow at least one recordMetrics call.
 */
package com.ebay.kernel.perfmon.metrics;

import com.ebay.kernel.perfmon.PerfmonMetrics;

import org.ebaysf.metrics.annotations.MetricBean;
import org.ebaysf.metrics.annotations.MetricFrequency;
import org.ebaysf.metrics.annotations.TagNames;
import org.ebaysf.metrics.annotations.Valuation;
import org.ebaysf.metrics.core.BasicAggregator;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;

@MetricBean(domain = Domain.KERNEL, name = MetricNames.METRIC_NAME_OS)
public class MediumFrequencyOsMetrics implements Metrics {
    private BasicAggregator jvmMemTotal = new BasicAggregator(BasicAggregator.Function.AVERAGE);
    private BasicAggregator jvmVirtualBytes = new BasicAggregator(BasicAggregator.Function.AVERAGE);
    private Frequency frequency;
    private String[] tagNames;

    public MediumFrequencyOsMetrics(Frequency frequency, String[] tagNames) {
        this.frequency = frequency;
        this.tagNames = tagNames;
    }

    @Valuation(name = "jvmMemTotal")
    public long getJvmMemory() {
        return jvmMemTotal.getValue().longValue();
    }

    @Valuation(name = "jvmVirtualBytes")
    public long getJvmVirtualBytes() {
        return jvmVirtualBytes.getValue().longValue();
    }

    @MetricFrequency
    public Frequency getFrequency() {
        return frequency;
    }

    @TagNames
    public String[] getTags() {
        return tagNames;
    }

    public void recordMetrics(PerfmonMetrics metrics){
        // Both values come from the same snapshot, so the two averages always cover the same
        // samples.
        jvmMemTotal.addValue((double) metrics.getJavaMemoryTotal());
        jvmVirtualBytes.addValue((double) metrics.getJavaProcessVirtualBytes());
    }

}
