package com.ebay.kernel.perfmon;

/**
 * Holder of the application server figures that AppServerMetricsCollector fetches and the
 * PerfMon TPS heartbeat reports. Each fetch overwrites its own fields; all start at 0.
 */
public class PerfmonAppServerMetrics {

    /** Out of memory errors since start. */
    private long m_outOfMemoryErrorCount = 0;
    /** CAL Error and Fatal events. */
    private long m_totalErrorCount = 0;
    /** Requests the container served. */
    private long m_requestCount = 0;
    /** Processing time of those requests, ms. */
    private long m_processingTime = 0;
    /** Response time of those requests, ms. */
    private long m_responseTime = 0;
    /** Service invocations. */
    private long m_totalNumSrvInv = 0;
    /** Failed service invocations. */
    private long m_totalNumFailure = 0;
    /** Service connection requests. */
    private long m_totalNumConnectionRequest = 0;
    /** Failed service connections. */
    private long m_totalNumConnectionFailure = 0;
    /** Completed asynchronous requests. */
    private long m_numSuccessAsyncRequest = 0;
    /** Failed asynchronous requests. */
    private long m_numFailedAsyncRquest = 0;
    /** Successful asynchronous connections. */
    private long m_numSuccessAsyncConnection = 0;
    /** Failed asynchronous connections. */
    private long m_numFailedAsyncConnection = 0;
    /** Average Java CPU time of a request. */
    private long m_requestJavaCpuTime = 0;

    /**
     * Every figure starts at 0, so one never fetched reads as 0, not as missing. Nothing here
     * synchronizes, so a fetching and a reporting thread must order their access themselves.
     */
    public PerfmonAppServerMetrics() {
    }

    public long getOutOfMemoryErrorCount() {
        return m_outOfMemoryErrorCount;
    }

    public void setOutOfMemoryErrorCount(long value) {
        // Setters overwrite rather than add, so each fetch must pass the whole figure, not a delta
        // since the previous fetch.
        m_outOfMemoryErrorCount = value;
    }

    public long getTotalErrorCount() {
        return m_totalErrorCount;
    }

    public void setTotalErrorCount(long value) {
        m_totalErrorCount = value;
    }

    public long getRequestCount() {
        return m_requestCount;
    }

    public void setRequestCount(long value) {
        m_requestCount = value;
    }

    /**
     * A total over the requests getRequestCount counts, in ms; 5000 ms over 250 requests gives 20
     * ms each, so check for a count of 0 before dividing.
     */
    public long getProcessingTime() {
        return m_processingTime;
    }

    public void setProcessingTime(long value) {
        m_processingTime = value;
    }

    public void setResponseTime(long value) {
        m_responseTime = value;
    }

    public long getTotalNumSrvInv() {
        return m_totalNumSrvInv;
    }

    public void setTotalNumSrvInv(long value) {
        m_totalNumSrvInv = value;
    }

    public long getTotalNumFailure() {
        return m_totalNumFailure;
    }

    public void setTotalNumFailure(long value) {
        m_totalNumFailure = value;
    }

    public long getTotalNumConnectionRequest() {
        return m_totalNumConnectionRequest;
    }

    public void setTotalNumConnectionRequest(long value) {
        m_totalNumConnectionRequest = value;
    }

    public long getTotalNumConnectionFailure() {
        return m_totalNumConnectionFailure;
    }

    public void setTotalNumConnectionFailure(long value) {
        m_totalNumConnectionFailure = value;
    }

    public long getNumSuccessAsyncRequest() {
        return m_numSuccessAsyncRequest;
    }

    public void setNumSuccessAsyncRequest(long value) {
        m_numSuccessAsyncRequest = value;
    }

    public long getNumFailedAsyncRquest() {
        return m_numFailedAsyncRquest;
    }

    public void setNumFailedAsyncRquest(long value) {
        m_numFailedAsyncRquest = value;
    }

    public long getNumSuccessAsyncConnection() {
        return m_numSuccessAsyncConnection;
    }

    public void setNumSuccessAsyncConnection(long value) {
        m_numSuccessAsyncConnection = value;
    }

    public long getNumFailedAsyncConnection() {
        return m_numFailedAsyncConnection;
    }

    public void setNumFailedAsyncConnection(long value) {
        m_numFailedAsyncConnection = value;
    }

    /**
     * An average, unlike the counts above: three requests costing 30, 40 and 50 give 40.
     */
    public long getRequestJavaCpuTime() {
        return m_requestJavaCpuTime;
    }

    public void setRequestJavaCpuTime(long value) {
        m_requestJavaCpuTime = value;
    }
}
