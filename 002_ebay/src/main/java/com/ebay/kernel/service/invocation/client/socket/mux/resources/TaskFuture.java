package com.ebay.kernel.service.invocation.client.socket.mux.resources;

import com.ebay.kernel.service.invocation.client.FutureResult;

/**
 * The response of an {@link AsyncTask}, or the exception that ended it. The client timeout
 * given when the task was added is the time the caller waits; past it, the task is dropped.
 */
public class TaskFuture extends FutureResult implements CompletionListener {

    private volatile boolean m_completed;

    public TaskFuture(long clientTimeoutMs) {
        super(clientTimeoutMs);
    }

    public void completed(Object result) {
        synchronized (this) {
            if (isDone()) {
                return;
            }
            m_completed = true;
            set(result);
        }
    }

    public void failed(Exception cause) {
        synchronized (this) {
            if (isDone()) {
                return;
            }
            setException(cause);
        }
    }

    @Override
    public boolean isDone() {
        return m_completed || getException() != null;
    }
}
