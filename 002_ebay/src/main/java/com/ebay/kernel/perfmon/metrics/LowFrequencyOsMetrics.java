/*
 * Samples system load, physical memory, JVM memory, private bytes and server uptime from a
 * PerfmonMetrics snapshot in recordMetrics. Annotated getters report the results. Load and uptime
 * keep only the latest sample, while the memory figures are averaged over all recorded snapshots.
 * The getters unbox getValue with no null check, unlike the high-frequency classes. A read before
 * the first recordMetrics call therefore depends on what an empty aggregator returns.
 */
package com.ebay.kernel.perfmon.metrics;

import com.ebay.kernel.configuration.ConfigurationContext;
import com.ebay.kernel.perfmon.PerfmonMetrics;

import org.ebaysf.metrics.annotations.MetricBean;
import org.ebaysf.metrics.annotations.MetricFrequency;
import org.ebaysf.metrics.annotations.TagNames;
import org.ebaysf.metrics.annotations.Valuation;
import org.ebaysf.metrics.core.BasicAggregator;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;

@MetricBean(domain = Domain.KERNEL, name = MetricNames.METRIC_NAME_OS)
public class LowFrequencyOsMetrics implements Metrics {

    private BasicAggregator avgSystemLoad = new BasicAggregator(BasicAggregator.Function.LAST);

    private BasicAggregator physMemAvail = new BasicAggregator(BasicAggregator.Function.AVERAGE);

    private BasicAggregator physMemTotal = new BasicAggregator(BasicAggregator.Function.AVERAGE);

    private BasicAggregator jvmMemUsed = new BasicAggregator(BasicAggregator.Function.AVERAGE);

    private BasicAggregator serverUpHrs = new BasicAggregator(BasicAggregator.Function.LAST);

    private BasicAggregator jvmPrivateBytes = new BasicAggregator(BasicAggregator.Function.AVERAGE);

    private Frequency frequency;
    private String[] tagNames;

    public LowFrequencyOsMetrics(Frequency frequency, String[] tagNames) {
        this.frequency = frequency;
        this.tagNames = tagNames;
    }

    @Valuation(name = "avgSystemLoad")
    public long getavgSystemLoad() {
        return avgSystemLoad.getValue().longValue();
    }

    @Valuation(name = "physMemAvail")
    public long getAvailablePhysMemory() {
        return physMemAvail.getValue().longValue();
    }

    @Valuation(name = "physMemTotal")
    public long getTotalPhysMemory() {
        return physMemTotal.getValue().longValue();
    }

    @Valuation(name = "jvmMemUsed")
    public long getJvmUsedMemory() {
        return jvmMemUsed.getValue().longValue();
    }

	@Valuation(name = "serverUpTimeInHrs")
	public int getServerUpTime() {
		// Uptime is stored as fractional hours; intValue drops the fraction, so 1.5 hours is
		// reported as 1.
		return serverUpHrs.getValue().intValue();
	}
	
    @Valuation(name = "jvmPrivateBytes")
    public long getJvmPrivateBytes() {
        return jvmPrivateBytes.getValue().longValue();
    }
    
    @MetricFrequency
    public Frequency getFrequency() {
        return frequency;
    }

    @TagNames
    public String[] getTags() {
        return tagNames;
    }

    public void recordMetrics(PerfmonMetrics metrics) {
        // Load is divided by the processor count and scaled to a percentage. A load of 6.0 on 4
        // processors records 150.0.
        avgSystemLoad.addValue( (metrics.getAvgSystemLoad() / metrics.getOsNumProcessors()) * 100.0);
        physMemAvail.addValue((double) metrics.getOsPhysicalMemoryFree());
        physMemTotal.addValue((double)metrics.getOsPhysicalMemoryTotal());
        jvmMemUsed.addValue((double)metrics.getJavaProcessMemUsed());
		// Uptime is measured from ConfigurationContext's class-load time. 1000*60*60d is the
		// number of milliseconds in an hour, written as a double so the division keeps its
		// fraction; 5400000 ms gives 1.5.
		serverUpHrs.addValue((System.currentTimeMillis()-ConfigurationContext.getClassLoadTime().getTime())/(1000*60*60d));
		jvmPrivateBytes.addValue((double)metrics.getJavaProcessPrivateBytes());
    }

}
