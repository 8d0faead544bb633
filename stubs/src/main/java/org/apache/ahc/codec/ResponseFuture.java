/*
 * Stand-in for the unavailable org.apache.ahc (Apache AsyncWeb HTTP client) library, which no
 * registry serves. Only the members that the kernel's non-blocking HTTP client
 * (com.ebay.kernel.service.invocation.client.http.nio) uses are provided; requests are real
 * HTTP/1.1 over java.net sockets.
 */
package org.apache.ahc.codec;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The outcome of one request sent with AsyncHttpClient: the response, or the exception that
 * ended the request (a java.net.SocketTimeoutException when it timed out). When done, the
 * future is put on the completion queue given at sending, if any.
 */
public class ResponseFuture implements Future<HttpResponseMessage> {

    private static final int RUNNING = 0;
    private static final int DONE = 1;
    private static final int CANCELLED = 2;

    private final HttpRequestMessage m_request;
    private final BlockingQueue<ResponseFuture> m_completionQueue;
    private final ResponseStream m_responseStream;
    private final ChunkedRequestOutputStream m_requestOutputStream;
    private final AtomicInteger m_state = new AtomicInteger(RUNNING);
    private final CountDownLatch m_done = new CountDownLatch(1);
    private volatile HttpResponseMessage m_response;
    private volatile Throwable m_exception;
    private volatile Runnable m_canceller;

    public ResponseFuture(HttpRequestMessage request, BlockingQueue<ResponseFuture> completionQueue,
                          ResponseStream responseStream, ChunkedRequestOutputStream requestOutputStream) {
        m_request = request;
        m_completionQueue = completionQueue;
        m_responseStream = responseStream;
        m_requestOutputStream = requestOutputStream;
    }

    public HttpRequestMessage getRequest() {
        return m_request;
    }

    /**
     * @return the stream of a body streamed to the caller; null when the response is not
     * streamed that way
     */
    public ResponseStream getResponseContentStream() {
        return m_responseStream;
    }

    /**
     * @return the stream the caller writes a chunked request body to; null for a request that
     * is not chunked
     */
    public ChunkedRequestOutputStream getRequestOuputStream() {
        return m_requestOutputStream;
    }

    /** Called by the client: what cancel does to the request in progress. */
    public void setCanceller(Runnable canceller) {
        m_canceller = canceller;
    }

    /**
     * Called by the client with the response.
     *
     * @return false when the future was already done
     */
    public boolean set(HttpResponseMessage response) {
        if (!m_state.compareAndSet(RUNNING, DONE)) {
            return false;
        }
        m_response = response;
        finish();
        return true;
    }

    /**
     * Called by the client with the exception that ended the request.
     *
     * @return false when the future was already done
     */
    public boolean setException(Throwable exception) {
        if (!m_state.compareAndSet(RUNNING, DONE)) {
            return false;
        }
        m_exception = exception;
        finish();
        return true;
    }

    private void finish() {
        m_done.countDown();
        if (m_completionQueue != null) {
            m_completionQueue.add(this);
        }
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        if (!m_state.compareAndSet(RUNNING, CANCELLED)) {
            return false;
        }
        m_done.countDown();
        Runnable canceller = m_canceller;
        if (canceller != null) {
            canceller.run();
        }
        return true;
    }

    public boolean isCancelled() {
        return m_state.get() == CANCELLED;
    }

    public boolean isDone() {
        return m_state.get() != RUNNING;
    }

    public HttpResponseMessage get() throws InterruptedException, ExecutionException {
        m_done.await();
        return result();
    }

    public HttpResponseMessage get(long timeout, TimeUnit unit)
        throws InterruptedException, ExecutionException, TimeoutException {
        if (!m_done.await(timeout, unit)) {
            throw new TimeoutException("no response within " + timeout + " " + unit);
        }
        return result();
    }

    private HttpResponseMessage result() throws ExecutionException {
        if (m_state.get() == CANCELLED) {
            throw new CancellationException("the request was cancelled");
        }
        if (m_exception != null) {
            throw new ExecutionException(m_exception);
        }
        return m_response;
    }
}
