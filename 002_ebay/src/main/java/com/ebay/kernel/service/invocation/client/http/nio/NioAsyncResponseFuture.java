/*
 * Adapts an asynchronous HTTP response future to a Future of the component Response, delegating
 * cancel, isDone and isCancelled to it. get, timed get and getStreamingResponseObject all wrap the
 * underlying message in a NioAsyncResponse through a single cache. Whichever of these runs first
 * fixes the Response object, and every later call returns that same object. The class also holds
 * the component Request it was created for and a chunked request output stream that callers may
 * set.
 */
package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.service.invocation.client.http.Request;
import com.ebay.kernel.service.invocation.client.http.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.ahc.codec.ChunkedRequestOutputStream;
import org.apache.ahc.codec.HttpRequestMessage;
import org.apache.ahc.codec.HttpResponseMessage;
import org.apache.ahc.codec.ResponseFuture;
import org.apache.ahc.codec.ResponseStream;

/**
 * This class wraps the AHC ResponseFuture class and exposes it as a
 * Future of Response.
 *
 */
public class NioAsyncResponseFuture implements Future<Response>
{
    private final ResponseFuture m_responseFuture;
    /**
     * This is the component-level request; the Response built here wraps the AHC request message
     * taken from the future instead.
     */
    private final Request m_request;

    private ResponseStream respStream;
    private NioAsyncResponse asyncResponse;
    private ChunkedRequestOutputStream m_requestOutputStream;

    NioAsyncResponseFuture(ResponseFuture future, Request request)
    {
        m_responseFuture = future;
        m_request = request;
    }
    
    public boolean isCancelled()
    {
        return m_responseFuture.isCancelled();
    }

    public boolean isDone()
    {
        return m_responseFuture.isDone();
    }

    public Response get() throws InterruptedException, ExecutionException
    {
        // Blocks until the underlying future completes, and its exceptions propagate unchanged.
        return constructResponse(m_responseFuture.getRequest(),
                                 m_responseFuture.get());
    }

    public Response get(long timeout, TimeUnit unit) throws InterruptedException
                                                          , ExecutionException
                                                          , TimeoutException
    {
        return constructResponse(m_responseFuture.getRequest(),
                                m_responseFuture.get(timeout, unit));
    }

    public Request getRequest()
    {
        return m_request;
    }
    
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        return m_responseFuture.cancel(mayInterruptIfRunning);
    }

    public InputStream getResponseContentStream()
    {
        // Cache the stream on first access.
        if (respStream == null) {
            // The stream is fetched lazily once, and later calls return the same stream.
            respStream = m_responseFuture.getResponseContentStream();
        }
        return respStream;
    }

    public Response getStreamingResponseObject() throws IOException
    {
        // make sure respStream is initialized
        getResponseContentStream();

        // The getResponseContentStream call above must come first, or respStream could still be
        // null here.
        return constructResponse(m_responseFuture.getRequest(),
                                respStream.getStreamingResponseObject());
    }
    
    private Response constructResponse(HttpRequestMessage request, HttpResponseMessage response)
    {
        // Only the first message passed in is wrapped; once the cache is set, later arguments are
        // ignored.
        if (asyncResponse == null)
        {
            asyncResponse= new NioAsyncResponse(request, response);
        }

        return asyncResponse;
    }

    public ChunkedRequestOutputStream getRequestOutputStream() {
        // Only stored and returned here; nothing in this class writes to the stream.
        return m_requestOutputStream;
    }

    public void setRequestOutputStream(ChunkedRequestOutputStream stream){
        m_requestOutputStream = stream;
    }
}
