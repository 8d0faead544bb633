package com.ebay.kernel.service.invocation.client.http.nio;

/**
 * Receives the outcome of a request sent by a {@link NioAsyncHttpClient}. Exactly one of
 * onResponse, onException and onTimeout is called for a request; with response streaming on,
 * onResponseData is called with each part of the body before onResponse.
 */
public interface NioAsyncCallback {

    /**
     * A part of the response body arrived (response streaming only).
     */
    void onResponseData(byte[] data, NioAsyncResponse response);

    /**
     * The response was read.
     */
    void onResponse(NioAsyncResponse response);

    /**
     * The request failed.
     */
    void onException(Throwable cause);

    /**
     * No response came within the request's time out.
     */
    void onTimeout();
}
