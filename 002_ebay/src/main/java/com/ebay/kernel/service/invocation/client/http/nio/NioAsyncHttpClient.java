package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;
import com.ebay.kernel.service.invocation.client.http.Request;

/**
 * Non-blocking HTTP client of one service: each send returns at once, and the response comes
 * through a callback, a future or a completion queue.
 */
public interface NioAsyncHttpClient {

    /**
     * @return the configuration of the service
     */
    NioSvcInvocationConfig getConfiguration();

    /**
     * Sends the request; the outcome comes only through the callback.
     */
    void send(Request request, NioAsyncCallback appCallback) throws BaseClientSideException;

    /**
     * Sends the request; the outcome comes through the callback and, when useFuture is true,
     * through the returned future (null otherwise).
     */
    NioAsyncResponseFuture send(Request request, NioAsyncCallback appCallback, boolean useFuture)
        throws BaseClientSideException;

    /**
     * Sends the request; its future is put on the queue when the request completes.
     */
    NioAsyncResponseFuture send(Request request, CompletionQueue completionQueue)
        throws BaseClientSideException;

    /**
     * Sends the request; the outcome comes through the returned future.
     */
    NioAsyncResponseFuture send(Request request) throws BaseClientSideException;
}
