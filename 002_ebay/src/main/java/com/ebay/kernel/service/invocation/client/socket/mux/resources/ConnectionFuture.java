package com.ebay.kernel.service.invocation.client.socket.mux.resources;

import com.ebay.kernel.service.invocation.client.FutureResult;

/**
 * The outcome of opening an {@link AsyncConnection}: the connection, or the exception after the
 * last attempt. Each attempt has its own connect time out.
 */
public class ConnectionFuture extends FutureResult implements CompletionListener {

    private volatile boolean m_connected;
    private volatile long m_attemptDeadline;

    public ConnectionFuture(long connectTimeoutMs) {
        super(connectTimeoutMs);
        m_attemptDeadline = System.currentTimeMillis() + connectTimeoutMs;
    }

    /**
     * @return true once the connection is made
     */
    public boolean isConnected() {
        return m_connected;
    }

    /** A new attempt starts: its connect time out starts now. */
    void attemptStarted() {
        m_attemptDeadline = System.currentTimeMillis() + getClientTimeout();
    }

    @Override
    public boolean isClientTimedout() {
        return !m_connected && System.currentTimeMillis() > m_attemptDeadline;
    }

    public void completed(Object result) {
        synchronized (this) {
            if (isDone()) {
                return;
            }
            m_connected = true;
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
        return m_connected || getException() != null;
    }
}
