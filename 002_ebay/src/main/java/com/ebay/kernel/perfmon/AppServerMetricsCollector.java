/*
 * Fills a PerfmonAppServerMetrics holder with a snapshot taken from several sources: the
 * monitoring context, CAL error counts, SPI Tomcat data, the service invocation adapters and the
 * NIO async summary. collectAppServerStats runs each fetch step in turn. Each step writes only its
 * own setters, so any step can also be called on its own. The class keeps no state between calls.
 */
package com.ebay.kernel.perfmon;

import com.ebay.af.common.spi.impl.SpiTomcatInfo;
import com.ebay.kernel.calwrapper.CalSpiMonitor;
import com.ebay.kernel.service.invocation.actionmanager.SvcInvocationActionManagerAdapter;
import com.ebay.kernel.service.invocation.client.http.nio.NioAsyncInfo;

import java.util.Iterator;

public class AppServerMetricsCollector {
    /**
     * Constructor
     */
    public AppServerMetricsCollector() {
        super();
    }

    /**
     * Collects Application Server Metrics into the given holder
     *
     * @param appServerMetrics
     */
    public static void collectAppServerStats(PerfmonAppServerMetrics appServerMetrics) {

        // The steps set separate fields. An exception in one step ends the sequence, so later
        // fields are not updated by this call.
        fetchOOMCount(appServerMetrics);
        fetchErrorCount(appServerMetrics);
        fetchSPIServerPerformanceData(appServerMetrics);
        fetchSyncRequestMetrics(appServerMetrics);
        fetchAsyncRequestMetrics(appServerMetrics);
        fetchJavaCpuTime(appServerMetrics);
    }

    /**
     * Calculates and Sets Out Of Memory Error Count in Memory
     *
     * @param appServerMetrics
     */
    public static void fetchOOMCount(PerfmonAppServerMetrics appServerMetrics) {
        // Get the total number of OOM errors.
        long outOfMemoryErrorCount = MonitoringContext.getInstance().fetchOutOfMemoryCount();

        appServerMetrics.setOutOfMemoryErrorCount(outOfMemoryErrorCount);
    }

    /**
     * Calculates and Sets Error Count in Memory
     *
     * @param appServerMetrics
     */
    public static void fetchErrorCount(PerfmonAppServerMetrics appServerMetrics) {

        // Sum the Error and Fatal event counts

        String calClass = "E";
        // Paired by index with the name array below: each type is counted under class "E".
        String[] calTypes = { "Error", "Fatal" };
        // These are the literal string "null", not null references.
        String[] name = { "null", "null" };
        long errorCount = 0;
        int index = 0;

        for (String calType : calTypes) {
            // Adds the totals of both types. For example, 3 Error and 1 Fatal give 4.
            errorCount = errorCount + CalSpiMonitor.getInstance().getNumTotal(calClass, calType, name[index]);
            index++;
        }

        appServerMetrics.setTotalErrorCount(errorCount);
    }

    /**
     * Retrieves SPI Metrics
     *
     * @param appServerMetrics
     * @return Boolean indicating if data has been recieved
     */
    public static boolean fetchSPIServerPerformanceData(PerfmonAppServerMetrics appServerMetrics) {
        // Retrieve SPI server performance data
        SpiTomcatInfo spiInfo = SpiTomcatInfo.getSPIServerPerformanceData();

        // When no SPI data is available, the request count, processing time and response time keep
        // their earlier values and false is returned. collectAppServerStats ignores this result.
        if (spiInfo != null) {

            appServerMetrics.setRequestCount(spiInfo.getRequestCount());
            appServerMetrics.setProcessingTime(spiInfo.getProcessingTime());
            appServerMetrics.setResponseTime(spiInfo.getResponseTime());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches Synchronous Request Metrics
     *
     * @param appServerMetrics
     */
    public static void fetchSyncRequestMetrics(PerfmonAppServerMetrics appServerMetrics) {

        // Fetching the Service Metrics
        Iterator itr = SvcInvocationActionManagerAdapter.getAllAdapters();
        long aggrServiceInvocation = 0;
        long aggrTotalFailure = 0;
        long aggrTotalConnectionRequest = 0;
        long aggrTotalConnectionFailure = 0;

        // Sums the four counters across all registered adapters. With no adapters, zeros are
        // written.
        while (itr.hasNext()) {
            SvcInvocationActionManagerAdapter adapter = (SvcInvocationActionManagerAdapter) itr.next();
            aggrServiceInvocation += adapter.getTotalNumSvcInvc();
            aggrTotalFailure += adapter.getTotalNumFailure();
            aggrTotalConnectionRequest += adapter.getTotalNumConnectionRequest();
            aggrTotalConnectionFailure += adapter.getTotalNumConnectionFailure();
        }

        appServerMetrics.setTotalNumSrvInv(aggrServiceInvocation);
        appServerMetrics.setTotalNumFailure(aggrTotalFailure);
        appServerMetrics.setTotalNumConnectionRequest(aggrTotalConnectionRequest);
        appServerMetrics.setTotalNumConnectionFailure(aggrTotalConnectionFailure);
    }

    /**
     * Fetches Asynchronous Request Metrics
     *
     * @param appServerMetrics
     */
    public static void fetchAsyncRequestMetrics(PerfmonAppServerMetrics appServerMetrics) {
        // Copies the completed, failed, connected and failed-connection counts from one summary
        // object into the holder.
        NioAsyncInfo nioAsyncData = NioAsyncInfo.fetchNioAsyncInfoSummary();

        appServerMetrics.setNumSuccessAsyncRequest(nioAsyncData.getCompletedRequest());
        appServerMetrics.setNumFailedAsyncRquest(nioAsyncData.getFailedRequest());
        appServerMetrics.setNumSuccessAsyncConnection(nioAsyncData.getSuccessfulConnection());
        appServerMetrics.setNumFailedAsyncConnection(nioAsyncData.getFailedConnection());
    }

    public static void fetchJavaCpuTime(PerfmonAppServerMetrics appServerMetrics) {
        // The value is the average Java CPU time reported by the monitoring context.
        long jcTime = MonitoringContext.getInstance().fetchAvgJavaCpuTime();
        appServerMetrics.setRequestJavaCpuTime(jcTime);
    }
}
