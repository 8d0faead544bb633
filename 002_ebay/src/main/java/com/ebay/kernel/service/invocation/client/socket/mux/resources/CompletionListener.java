package com.ebay.kernel.service.invocation.client.socket.mux.resources;

/**
 * Receives the end of a connection or a task, and tells whether its caller stopped waiting.
 */
public interface CompletionListener {

    /**
     * @return true when the caller's time to wait has passed
     */
    boolean isClientTimedout();

    /**
     * The connection was made, or the task got its response.
     */
    void completed(Object result);

    /**
     * The connection or the task failed.
     */
    void failed(Exception cause);
}
