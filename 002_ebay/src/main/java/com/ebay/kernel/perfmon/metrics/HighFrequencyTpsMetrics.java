/*
 * Reports request throughput, transaction time and error counts. The constructor gives its tps and
 * request-CPU aggregators to the MonitoringContext singleton; other code fills them and this class
 * only reads them. Transaction time comes from the change in the server's running request count
 * and processing time since the previous read. Those last totals are kept in two fields, so every
 * call to getSpiTransactionTime moves the baseline forward. Error and out-of-memory totals are
 * sampled inside their own getters, on every read.
 */
package com.ebay.kernel.perfmon.metrics;

import com.ebay.af.common.spi.impl.SpiTomcatInfo;
import com.ebay.kernel.calwrapper.CalSpiMonitor;
import com.ebay.kernel.perfmon.MonitoringContext;

import org.ebaysf.metrics.annotations.MetricBean;
import org.ebaysf.metrics.annotations.MetricFrequency;
import org.ebaysf.metrics.annotations.TagNames;
import org.ebaysf.metrics.annotations.Valuation;
import org.ebaysf.metrics.core.BasicAggregator;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;

@MetricBean(domain = Domain.KERNEL, name = MetricNames.METRIC_NAME_TPS)
public class HighFrequencyTpsMetrics {
    
    /**
     * Running totals seen at the previous transactionTime read. They start at 0, so the first read
     * averages over everything the server counters hold.
     */
    private long prevProcessingTime = 0;
    private long prevRequestCount = 0;
    private BasicAggregator totalErrorCount = new BasicAggregator(BasicAggregator.Function.DELTA);
    
    private BasicAggregator outOfMemoryErrorCount = new BasicAggregator(BasicAggregator.Function.DELTA);

    private BasicAggregator tps = new BasicAggregator(BasicAggregator.Function.RATE);

    private BasicAggregator requestJavaCpuTime = new BasicAggregator(BasicAggregator.Function.AVERAGE);
    private Frequency frequency;
    private String[] tagNames;

    public HighFrequencyTpsMetrics(Frequency highFrequency, String[] tagNames) {
        this.frequency = highFrequency;
        this.tagNames = tagNames;
        MonitoringContext.getInstance().setTpsAggegator(tps);
        MonitoringContext.getInstance().setCpuAggregator(requestJavaCpuTime);
    }

    @Valuation(name = "transactionTime")
    public Long getSpiTransactionTime() {
        SpiTomcatInfo info = SpiTomcatInfo.getSPIServerPerformanceData();
        // With no performance data, 0 is returned and the stored totals are left as they are. The
        // next read then measures from the older baseline.
        if(info == null) {
            return 0L;
        }

        //TODO: do we need to watch for resets during JMX collection?
        long totalRequestCont = info.getRequestCount();

        long timeframeRequestCount = totalRequestCont - prevRequestCount;

        long totalProcessingTime = info.getProcessingTime();

        long transactionTime = 0;
        // Example: a baseline of 1000 requests and processing time 50000, and a current reading of
        // 1010 and 50300, give 300 / 10 = 30. The division is integer, so fractions are dropped.
        // With no new requests the result stays 0 instead of dividing by zero.
        if(timeframeRequestCount > 0) {
            transactionTime = (totalProcessingTime - prevProcessingTime) / timeframeRequestCount;
        }

        prevProcessingTime = totalProcessingTime;
        prevRequestCount = totalRequestCont;
        return transactionTime;
    }
    
    @Valuation(name = "errorCount")
    public long getTotalErrorCount(){
        String calClass = "E";
        String[] calTypes = new String[]{"Error", "Fatal"};
        // The two arrays pair by index: Error is queried with name[0] and Fatal with name[1], and
        // the two counts are added together.
        String[] name = new String[]{"null","null"};
        long errorCount = 0;
        int index=0;
        for(String calType:calTypes){
            errorCount += CalSpiMonitor.getInstance().getNumTotal(calClass, calType, name[index++]);
        }
        // Sampling happens inside the getter, so each read both records the current summed total
        // and reports the aggregator's value.
        totalErrorCount.addValue((double)errorCount);
        return totalErrorCount.getValue().longValue();
    }
    
    @Valuation(name = "oomErrorCount")
    public int getOomErrorCount(){
        // As with errorCount, each read records the current out-of-memory total before reporting
        // the aggregator's value.
        outOfMemoryErrorCount.addValue((double)MonitoringContext.getInstance().fetchOutOfMemoryCount());
        return outOfMemoryErrorCount.getValue().intValue();
    }
    
    @Valuation(name = "tps")
    public long getTps(){
        Double tpsValue = tps.getValue();
        if(tpsValue == null) {
            return 0L;
        }
        return tpsValue.longValue();
    }
    
    @Valuation(name = "javaCpuTime")
    public long getJavaCpu() {
        Double cpuValue = requestJavaCpuTime.getValue();
        if(cpuValue == null) {
            return 0L;
        }
        return cpuValue.longValue();
    }

    @MetricFrequency
    public Frequency getFrequency() {
        return frequency;
    }

    @TagNames
    public String[] getTags() {
        return tagNames;
    }

}
