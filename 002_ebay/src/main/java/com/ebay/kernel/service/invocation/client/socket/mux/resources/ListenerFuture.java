package com.ebay.kernel.service.invocation.client.socket.mux.resources;

import com.ebay.kernel.service.invocation.client.FutureResult;

/**
 * A {@link FutureResult} that is also the {@link CompletionListener} of what it waits for: the
 * first end (result or exception) is kept, later ones are ignored.
 */
public abstract class ListenerFuture extends FutureResult implements CompletionListener {

    private volatile boolean m_completed;

    protected ListenerFuture(long timeoutMs) {
        super(timeoutMs);
    }

    /**
     * @return true once a result (not an exception) was set
     */
    protected boolean isCompleted() {
        return m_completed;
    }

    public void completed(Object result) {
        // Check and set share one lock, so when two threads end the future at once only the first
        // counts.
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
        // Done once a result is set, even a null one, or once an exception is set.
        return m_completed || getException() != null;
    }
}
