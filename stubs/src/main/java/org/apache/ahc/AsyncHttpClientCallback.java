/*
 * Stand-in for the unavailable org.apache.ahc (Apache AsyncWeb HTTP client) library, which no
 * registry serves. Only the members that the kernel's non-blocking HTTP client
 * (com.ebay.kernel.service.invocation.client.http.nio) uses are provided; requests are real
 * HTTP/1.1 over java.net sockets.
 */
package org.apache.ahc;

import org.apache.ahc.codec.HttpResponseMessage;

/**
 * Receives the events of one request. Exactly one of onResponse, onException and onTimeout
 * ends a request; onResponseData comes before onResponse for a streamed response, and onClosed
 * when the request's connection was closed instead of kept for reuse.
 */
public interface AsyncHttpClientCallback {

    void onResponse(HttpResponseMessage message);

    void onException(Throwable cause);

    void onTimeout();

    void onClosed();

    /**
     * A part of a streamed response body arrived.
     */
    void onResponseData(byte[] data, HttpResponseMessage message);
}
