/*
 * Holds one app-server thread count. The package-private setValue sets it, and an annotated getter
 * reports it at the configured frequency.
 */
package com.ebay.kernel.perfmon.metrics;

import java.util.concurrent.atomic.AtomicLong;

import org.ebaysf.metrics.annotations.MetricBean;
import org.ebaysf.metrics.annotations.MetricFrequency;
import org.ebaysf.metrics.annotations.TagNames;
import org.ebaysf.metrics.annotations.Valuation;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;

@MetricBean( domain=Domain.KERNEL, name=MetricNames.METRIC_NAME_THREAD )
public class LowFrequencyContainerThreadMetrics
{
    private Frequency frequency;
    private String[] tagNames;
    
    /**
     * -1 marks that no count has been set yet. The AtomicLong makes a value written by setValue
     * visible to a getter on another thread.
     */
    AtomicLong appserverThreads = new AtomicLong(-1);

    LowFrequencyContainerThreadMetrics( Frequency frequency, String[] tagNames )
    {
        this.frequency = frequency;
        this.tagNames = tagNames;
    }
    
    @Valuation( name = "appserverThreads" )
    public Long getAppserverThreads() {
        long value = appserverThreads.get();
        // Until setValue is called, the getter reports null instead of -1. A count that is
        // actually set to -1 is also reported as null.
        if(value == -1) {
            return null;
        }
        return value;
    }

    @MetricFrequency
    public Frequency getFrequency() {
        return frequency;
    }

    @TagNames
    public String[] getTags() {
        return tagNames;
    }
    
    void setValue(long value) {
        appserverThreads.set(value);
    }
}
