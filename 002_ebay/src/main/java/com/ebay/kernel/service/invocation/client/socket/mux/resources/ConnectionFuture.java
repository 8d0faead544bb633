package com.ebay.kernel.service.invocation.client.socket.mux.resources;

/**
 * The outcome of opening an {@link AsyncConnection}: the connection, or the exception after the
 * last attempt. Each attempt has its own connect time out.
 */
public class ConnectionFuture extends ListenerFuture {

    private volatile long m_attemptDeadline;

    public ConnectionFuture(long connectTimeoutMs) {
        super(connectTimeoutMs);
        m_attemptDeadline = System.currentTimeMillis() + connectTimeoutMs;
    }

    /**
     * @return true once the connection is made
     */
    public boolean isConnected() {
        return isCompleted();
    }

    /** A new attempt starts: its connect time out starts now. */
    void attemptStarted() {
        // Uses the timeout given to the constructor, so each attempt gets the same span.
        m_attemptDeadline = System.currentTimeMillis() + getClientTimeout();
    }

    @Override
    public boolean isClientTimedout() {
        // A connected future never times out.
        return !isConnected() && System.currentTimeMillis() > m_attemptDeadline;
    }
}
