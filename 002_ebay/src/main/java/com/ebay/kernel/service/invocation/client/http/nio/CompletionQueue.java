package com.ebay.kernel.service.invocation.client.http.nio;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.ahc.codec.ResponseFuture;

/**
 * Collects the futures of requests sent with it, in the order the requests complete, so one
 * thread can wait for many requests.
 */
public class CompletionQueue {

    /**
     * Unbounded, so putting a completed future never blocks the client's thread.
     */
    private final BlockingQueue<ResponseFuture> m_queue = new LinkedBlockingQueue<ResponseFuture>();
    /**
     * Concurrent map: the sending thread registers while the waiting thread removes.
     */
    private final Map<ResponseFuture, NioAsyncResponseFuture> m_futures =
        new ConcurrentHashMap<ResponseFuture, NioAsyncResponseFuture>();

    /**
     * @return the queue the client puts each completed request's future on
     */
    BlockingQueue<ResponseFuture> getQueue() {
        return m_queue;
    }

    /**
     * Links the client's future to the one given to the caller.
     */
    void register(ResponseFuture rf, NioAsyncResponseFuture future) {
        m_futures.put(rf, future);
    }

    /**
     * Waits for the next completed request.
     */
    public NioAsyncResponseFuture take() throws InterruptedException {
        return toResponseFuture(m_queue.take());
    }

    /**
     * Waits at most the given time for the next completed request.
     *
     * @return the future of the request; null when none completed in time
     */
    public NioAsyncResponseFuture poll(long timeout, TimeUnit unit) throws InterruptedException {
        ResponseFuture rf = m_queue.poll(timeout, unit);
        // A null from poll means the time ran out, and it is passed on as null.
        return rf == null ? null : toResponseFuture(rf);
    }

    private NioAsyncResponseFuture toResponseFuture(ResponseFuture rf) {
        // a request may complete before send registered it: wait for the registration
        NioAsyncResponseFuture future = m_futures.remove(rf);
        // Yields until register is called for rf; a future on the queue that is never registered
        // keeps the caller here.
        while (future == null) {
            Thread.yield();
            future = m_futures.remove(rf);
        }
        return future;
    }
}
