package com.ebay.kernel.service.invocation.client.socket.mux.resources;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * One connection of a MUX/DEMUX client to a server: its non-blocking channel, the attempts
 * made to open it (the first one and up to maxRetries more), and the future its opener waits
 * on.
 */
public class AsyncConnection {

    private final String m_host;
    private final int m_port;
    private final int m_connectTimeoutMs;
    private final int m_maxRetries;
    private final ConnectionFuture m_future;
    private volatile SocketChannel m_channel;
    private volatile boolean m_initiated;
    private volatile int m_currRetry;
    private volatile long m_connectStart;
    private volatile long m_connectTime;
    private volatile Exception m_exception;
    /** Tasks not yet written when the channel failed; they go to the next channel. */
    private final List<AsyncTask> m_carriedTasks = new ArrayList<AsyncTask>();

    public AsyncConnection(String host, int port, int connectTimeoutMs, int maxRetries) {
        m_host = host;
        m_port = port;
        m_connectTimeoutMs = connectTimeoutMs;
        m_maxRetries = maxRetries;
        // The first deadline counts from construction; connectStarted restarts it at the start of
        // each attempt.
        m_future = new ConnectionFuture(connectTimeoutMs);
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public int getConnectTimeoutMs() {
        return m_connectTimeoutMs;
    }

    public SocketChannel getChannel() {
        return m_channel;
    }

    public void setChannel(SocketChannel channel) {
        m_channel = channel;
    }

    /**
     * @return the future the opener of the connection waits on
     */
    public CompletionListener getCompletionLisener() {
        // The same object as getFuture(), returned as its listener.
        return m_future;
    }

    public ConnectionFuture getFuture() {
        return m_future;
    }

    /**
     * @return true once the channel is registered with the selector
     */
    public boolean isInitiated() {
        return m_initiated;
    }

    public void setIsInitiated(boolean initiated) {
        m_initiated = initiated;
    }

    /**
     * @return the number of the current attempt after the first (0 for the first)
     */
    public int getCurrRetry() {
        return m_currRetry;
    }

    /**
     * @return true when another attempt may be made
     */
    public boolean canRetry() {
        // With maxRetries 2, attempts are made at m_currRetry 0, 1 and 2, three in all. With 0
        // there is no retry.
        return m_currRetry < m_maxRetries;
    }

    /**
     * Closes the failed channel and gets ready for the next attempt.
     */
    public void cleanUpForRetry() {
        SocketChannel ch = m_channel;
        if (ch != null) {
            try {
                ch.close();
            } catch (IOException ignore) {
                // the channel failed anyway
            }
        }
        // Cleared so the next attempt opens and registers a fresh channel. The failed attempt's
        // exception is dropped.
        m_channel = null;
        m_initiated = false;
        m_exception = null;
        // Counted last, so getCurrRetry and canRetry describe the attempt about to be made.
        m_currRetry++;
    }

    /** An attempt to connect starts. */
    public void connectStarted() {
        m_connectStart = System.currentTimeMillis();
        // Restarts the future's per-attempt deadline, so each retry gets the full connect time
        // out.
        m_future.attemptStarted();
    }

    /** The channel is connected: the opener's future completes. */
    public void connected() {
        // Measured from the start of the latest attempt only; time spent on failed attempts is not
        // counted.
        m_connectTime = System.currentTimeMillis() - m_connectStart;
        m_future.completed(this);
    }

    /**
     * @return the time in ms the last successful attempt took
     */
    public long getConnectTime() {
        return m_connectTime;
    }

    public Exception getException() {
        return m_exception;
    }

    public void setException(Exception exception) {
        m_exception = exception;
    }

    /** Tasks to send on the next channel of this connection. */
    public List<AsyncTask> getCarriedTasks() {
        // Returns the live list, not a copy; changes the caller makes stay in the connection.
        return m_carriedTasks;
    }

    @Override
    public String toString() {
        return "AsyncConnection[" + m_host + ":" + m_port + ", retry " + m_currRetry + "]";
    }
}
