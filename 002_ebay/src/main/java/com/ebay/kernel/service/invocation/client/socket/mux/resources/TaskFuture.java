package com.ebay.kernel.service.invocation.client.socket.mux.resources;

/**
 * The response of an {@link AsyncTask}, or the exception that ended it. The client timeout
 * given when the task was added is the time the caller waits; past it, the task is dropped.
 */
public class TaskFuture extends ListenerFuture {

    public TaskFuture(long clientTimeoutMs) {
        // The caller's wait in ms, kept by FutureResult.
        super(clientTimeoutMs);
    }
}
