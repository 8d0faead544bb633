/*
 * Tracks used-memory samples passed to addMemoryUsage and reports their average, minimum and
 * maximum in MiB. Each sample goes to all three aggregators, so the three values always cover the
 * same samples. The stored values stay in raw units; they are converted only when read, through
 * toMiB.
 */
package com.ebay.kernel.perfmon.metrics;

import org.ebaysf.metrics.annotations.MetricBean;
import org.ebaysf.metrics.annotations.MetricFrequency;
import org.ebaysf.metrics.annotations.TagNames;
import org.ebaysf.metrics.annotations.Valuation;
import org.ebaysf.metrics.core.BasicAggregator;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;

@MetricBean(domain = Domain.KERNEL, name = MetricNames.METRIC_NAME_GC )
public class LowFrequencyGcMetrics
{
    private Frequency frequency;
    private String[] tagNames;

    private BasicAggregator avgUsedMemory = new BasicAggregator(BasicAggregator.Function.AVERAGE);
    private BasicAggregator minUsedMemory = new BasicAggregator(BasicAggregator.Function.MIN);
    private BasicAggregator maxUsedMemory = new BasicAggregator(BasicAggregator.Function.MAX);


    LowFrequencyGcMetrics(Frequency frequency, String[] tagNames) {
        this.frequency = frequency;
        this.tagNames = tagNames;
    }

    @MetricFrequency
    public Frequency getFrequency() {
        return frequency;
    }

    @TagNames
    public String[] getTags() {
        return tagNames;
    }

    void addMemoryUsage(long memoryUsage) {
        avgUsedMemory.addValue(memoryUsage);
        minUsedMemory.addValue(memoryUsage);
        maxUsedMemory.addValue(memoryUsage);
    }

    @Valuation( name = "minusage" )
    public Double getMinMem()
    {
        // Dividing by 1024 twice turns bytes into MiB, so 52428800 bytes gives 50.0. Returns
        // null if no sample was added.
        return toMiB(minUsedMemory.getValue());
    }
    
    
    @Valuation(name="maxusage")
    public Double getMaxMem(){
        // Same conversion as getMinMem. For example, a largest sample of 104857600 bytes is
        // reported as 100.0.
        return toMiB(maxUsedMemory.getValue());
    }
    
    
    @Valuation(name="avgusage")
    public Double getAvgMem(){
        return toMiB(avgUsedMemory.getValue());
    }

    /**
     * All three getters share this helper, so a missing value stays null instead of failing in the
     * division. It accepts any Number because it reads the value through doubleValue.
     */
    private static Double toMiB(Number value) {
        return value == null ? null : value.doubleValue()/1024.0/1024.0;
    }

}
