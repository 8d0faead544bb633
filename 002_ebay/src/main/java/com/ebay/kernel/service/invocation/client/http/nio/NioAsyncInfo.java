/*
 * Holds four request and connection counters, filled by fetchNioAsyncInfoSummary, which sums them
 * over every service map returned by NioSvcInvocationStatistics.
 */
package com.ebay.kernel.service.invocation.client.http.nio;

import java.util.List;
import java.util.Map;

public class NioAsyncInfo {

    private long completedRequest = 0;

    private long failedRequest = 0;

    private long successfulConnection = 0;

    private long failedConnection = 0;

    /**
     * Every per-service map must hold all four keys as numeric strings; a missing key yields null,
     * which Long.parseLong rejects with NumberFormatException. An empty list gives all zeros, and
     * two services reporting CompletedRequests "3" and "4" give 7.
     */
    public static NioAsyncInfo fetchNioAsyncInfoSummary() {
        // aggregate all stats
        long completedRequest = 0;

        long failedRequest = 0;

        long successfulConnection = 0;

        long failedConnection = 0;

        List<Map<String, String>> list = NioSvcInvocationStatistics.getInstance().getAllServiceStats();

        for (Map<String, String> map : list) {
            completedRequest += Long.parseLong(map.get("CompletedRequests"));

            failedRequest += Long.parseLong(map.get("FailedRequests"));

            successfulConnection += Long.parseLong(map.get("SuccessfulConnections"));

            failedConnection += Long.parseLong(map.get("FailedConnections"));
        }

        NioAsyncInfo info = new NioAsyncInfo();

        info.setCompletedRequest(completedRequest);

        info.setFailedRequest(failedRequest);

        info.setSuccessfulConnection(successfulConnection);

        info.setFailedConnection(failedConnection);

        return info;
    }

    public long getCompletedRequest() {
        return completedRequest;
    }

    public long getFailedConnection() {
        return failedConnection;
    }

    public long getFailedRequest() {
        return failedRequest;
    }

    public long getSuccessfulConnection() {
        return successfulConnection;
    }

    public void setCompletedRequest(long completedRequest) {
        this.completedRequest = completedRequest;
    }

    public void setFailedConnection(long failedConnection) {
        this.failedConnection = failedConnection;
    }

    public void setFailedRequest(long failedRequest) {
        this.failedRequest = failedRequest;
    }

    public void setSuccessfulConnection(long successfulConnection) {
        this.successfulConnection = successfulConnection;
    }
}
