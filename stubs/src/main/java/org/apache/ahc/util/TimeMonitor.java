/*
 * Stand-in for the unavailable org.apache.ahc (Apache AsyncWeb HTTP client) library, which no
 * registry serves. Only the members that the kernel's non-blocking HTTP client
 * (com.ebay.kernel.service.invocation.client.http.nio) uses are provided; requests are real
 * HTTP/1.1 over java.net sockets.
 */
package org.apache.ahc.util;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Counts the events of a client's requests and connections, and averages the time from start
 * to completion of requests and the time to open connections. A client notifies the monitors
 * added with AsyncHttpClient.addMonitoringListener.
 */
public class TimeMonitor {

    public static final int REQUEST_STARTED = 0;
    public static final int REQUEST_COMPLETED = 1;
    public static final int REQUEST_FAILED = 2;
    public static final int REQUEST_TIMEOUT = 3;
    public static final int CONNECTION_ATTEMPTED = 4;
    public static final int CONNECTION_FAILED = 5;
    public static final int CONNECTION_RETRIED = 6;
    /** A kept connection was used; it is also counted as CONNECTION_SUCCESSFUL. */
    public static final int CONNECTION_REUSED = 7;
    public static final int CONNECTION_SUCCESSFUL = 8;
    public static final int CONNECTION_CLOSED_BY_SERVER = 9;
    public static final int CONNECTION_CLOSED = 10;

    private static final int EVENT_COUNT = 11;

    private final AtomicLongArray m_counts = new AtomicLongArray(EVENT_COUNT);
    private long m_responseTimeTotalMs;
    private long m_responseCount;
    private long m_connectTimeTotalMs;
    private long m_connectCount;

    /**
     * @return the number of events of the type so far; 0 for an unknown type
     */
    public long getCount(int eventType) {
        return eventType < 0 || eventType >= EVENT_COUNT ? 0 : m_counts.get(eventType);
    }

    /**
     * @return the average time in ms from the start of a request to its response
     */
    public synchronized long getAverageResponseTime() {
        return m_responseCount == 0 ? 0 : m_responseTimeTotalMs / m_responseCount;
    }

    /**
     * @return the average time in ms to open a new connection
     */
    public synchronized long getAverageConnectTime() {
        return m_connectCount == 0 ? 0 : m_connectTimeTotalMs / m_connectCount;
    }

    /**
     * Counts an event.
     *
     * @param durationMs for REQUEST_COMPLETED the time since the request started, for
     * CONNECTION_SUCCESSFUL of a new connection the time it took to connect; otherwise ignored
     * (pass -1 for none)
     */
    public void notifyEvent(int eventType, long durationMs) {
        if (eventType < 0 || eventType >= EVENT_COUNT) {
            return;
        }
        m_counts.incrementAndGet(eventType);
        if (durationMs < 0) {
            return;
        }
        synchronized (this) {
            if (eventType == REQUEST_COMPLETED) {
                m_responseTimeTotalMs += durationMs;
                m_responseCount++;
            }
            else if (eventType == CONNECTION_SUCCESSFUL) {
                m_connectTimeTotalMs += durationMs;
                m_connectCount++;
            }
        }
    }
}
