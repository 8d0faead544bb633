/*
 * Reports service-invocation and connection counts, both for the synchronous action-manager
 * adapters and for async NIO calls. preFetch gathers every sample. It sums the running counters
 * over every registered SvcInvocationActionManagerAdapter, reads one NioAsyncInfo summary, and
 * adds each total to a delta aggregator. The annotated getters only read those aggregators and
 * never sample on their own, so they reflect whatever preFetch last recorded.
 */
package com.ebay.kernel.perfmon.metrics;

import com.ebay.kernel.service.invocation.actionmanager.SvcInvocationActionManagerAdapter;
import com.ebay.kernel.service.invocation.client.http.nio.NioAsyncInfo;

import java.util.Iterator;

import org.ebaysf.metrics.annotations.Before;
import org.ebaysf.metrics.annotations.MetricBean;
import org.ebaysf.metrics.annotations.MetricFrequency;
import org.ebaysf.metrics.annotations.TagNames;
import org.ebaysf.metrics.annotations.Valuation;
import org.ebaysf.metrics.core.BasicAggregator;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;

@MetricBean(domain = Domain.KERNEL, name = MetricNames.METRIC_NAME_TPS)
public class LowFrequencyTpsMetrics{

    private Frequency frequency;
    private String[] tagNames;

    //non-async metrics
    private BasicAggregator totalNumSrvInv = new BasicAggregator(BasicAggregator.Function.DELTA);
    
    private BasicAggregator totalNumFailure = new BasicAggregator(BasicAggregator.Function.DELTA);
    
    private BasicAggregator totalNumConnectionRequest = new BasicAggregator(BasicAggregator.Function.DELTA);
    
    private BasicAggregator totalNumConnectionFailure = new BasicAggregator(BasicAggregator.Function.DELTA);

    //Async metrics
    private BasicAggregator numAsyncRequest = new BasicAggregator(BasicAggregator.Function.DELTA);

    private BasicAggregator numFailedAsyncRequest = new BasicAggregator(BasicAggregator.Function.DELTA);

    private BasicAggregator numAsyncConnection = new BasicAggregator(BasicAggregator.Function.DELTA);

    private BasicAggregator numFailedAsyncConnection = new BasicAggregator(BasicAggregator.Function.DELTA);
    
    public LowFrequencyTpsMetrics(Frequency highFrequency, String[] tagNames) {
        this.frequency = highFrequency;
        this.tagNames = tagNames;
    }
    
    @Valuation(name = "numSrvInv")
    public long getSerInvocations() {
        return totalNumSrvInv.getValue().longValue();
    }
    
    @Valuation(name = "numFailure")
    public long getFailureCount(){
        return totalNumFailure.getValue().longValue();
    }
    
    @Valuation(name = "numConnReq")
    public long getConnectionRequestCount(){
        return totalNumConnectionRequest.getValue().longValue();
    }
    
    @Valuation(name = "numConnFail")
    public long getFailedConnectionCount(){
        return totalNumConnectionFailure.getValue().longValue();
    }

    /**
     * Async values come from the NIO summary, not from the adapters, so they are counted apart
     * from numSrvInv and the other synchronous counts.
     */
    @Valuation(name = "numAsyncReq")
    public long getAsyncRequestCount(){
        return numAsyncRequest.getValue().longValue();
    }

    @Valuation(name = "numAsyncFail")
    public long getFailedAsyncRequestCount(){
        return numFailedAsyncRequest.getValue().longValue();
    }

    @Valuation(name = "numAsyncConnReq")
    public long getAsyncConnCount() {
        return numAsyncConnection.getValue().longValue();
    }

    @Valuation(name = "numAsyncConnFail")
    public long getFailedAsyncConnCount() {
        return numFailedAsyncConnection.getValue().longValue();
    }


    @MetricFrequency
    public Frequency getFrequency() {
        return frequency;
    }

    @TagNames
    public String[] getTags() {
        return tagNames;
    }
    
    @Before
    public void preFetch(){
        // Each adapter's counters are summed first, so every aggregator gets exactly one combined
        // total per pass rather than one sample per adapter.
        Iterator<SvcInvocationActionManagerAdapter> itr = SvcInvocationActionManagerAdapter.getAllAdapters();
        // With no registered adapters, all four totals stay 0 and are still recorded.
        long aggrServiceInvocation = 0;
        long aggrTotalFailure = 0;
        long aggrTotalConnectionRequest =0;
        long aggrTotalConnectionFailure = 0;
        while(itr.hasNext()){
            SvcInvocationActionManagerAdapter adapter = itr.next();
            aggrServiceInvocation += adapter.getTotalNumSvcInvc();
            aggrTotalFailure += adapter.getTotalNumFailure();
            aggrTotalConnectionRequest += adapter.getTotalNumConnectionRequest();
            aggrTotalConnectionFailure += adapter.getTotalNumConnectionFailure();
        }
        totalNumSrvInv.addValue(aggrServiceInvocation);
        totalNumFailure.addValue(aggrTotalFailure);
        totalNumConnectionRequest.addValue(aggrTotalConnectionRequest);
        totalNumConnectionFailure.addValue(aggrTotalConnectionFailure);

        // The summary is used with no null check, so this method expects fetchNioAsyncInfoSummary
        // to return an object.
        NioAsyncInfo info = NioAsyncInfo.fetchNioAsyncInfoSummary();
        // Request and connection totals are successes plus failures. For example, 90 completed and
        // 10 failed requests record 100 for numAsyncReq and 10 for numAsyncFail.
        numAsyncRequest.addValue(info.getCompletedRequest()+ info.getFailedRequest());
        numFailedAsyncRequest.addValue(info.getFailedRequest());
        numAsyncConnection.addValue(info.getSuccessfulConnection() + info.getFailedConnection());
        numFailedAsyncConnection.addValue(info.getFailedConnection());

    }
}
