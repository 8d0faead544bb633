/*
 * Collects OS and JVM readings for a metric bean. recordMetrics adds the OS CPU, Java process CPU
 * and free Java memory from one PerfmonMetrics snapshot to three averaging aggregators. The
 * annotated getters read those averages back as whole numbers. Frequency and tag names are fixed
 * at construction and returned unchanged.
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
public class HighFrequencyOsMetrics implements Metrics {

    private BasicAggregator cpuUsage = new BasicAggregator(BasicAggregator.Function.AVERAGE);

    private BasicAggregator javaCpuUsage = new BasicAggregator(BasicAggregator.Function.AVERAGE);

    private BasicAggregator jvmMemAvail = new BasicAggregator(BasicAggregator.Function.AVERAGE);

    private Frequency frequency;
    private String[] tagNames;

    public HighFrequencyOsMetrics(Frequency frequency, String[] tagNames) {
        this.frequency = frequency;
        this.tagNames = tagNames;
    }

    @Valuation(name = "cpuUsage")
    public long getCpu() {
        // A null average, as when no sample has been recorded, is reported as 0. Otherwise the
        // fraction is dropped, so 37.9 is reported as 37.
        Double val = cpuUsage.getValue();
        if(val != null) {
            return val.longValue();
        }
        return 0;
    }

    @Valuation(name = "javaCpuUsage")
    public long getJavaCpu() {
        Double val = javaCpuUsage.getValue();
        if(val != null) {
            return val.longValue();
        }
        return 0;
    }

    @Valuation(name = "jvmMemAvail")
    public long getAvailableMemory() {
        Double val = jvmMemAvail.getValue();
        if(val != null) {
            return val.longValue();
        }
        return 0;
    }

    @MetricFrequency
    public Frequency getFrequency() {
        return frequency;
    }

    @TagNames
    public String[] getTags() {
        return tagNames;
    }
    
    public void recordMetrics(PerfmonMetrics perfmonMetrics) {
        // Each call adds one sample to each of the three aggregators, so the three averages always
        // cover the same snapshots.
        cpuUsage.addValue((double)perfmonMetrics.getOsCpuUsage());
        javaCpuUsage.addValue((double)perfmonMetrics.getJavaProcessCpuUsage());
        jvmMemAvail.addValue((double)perfmonMetrics.getJavaMemoryFree());
    }


}
