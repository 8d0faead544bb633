package com.ebay.kernel.service.invocation.transport.socket.async;

import com.ebay.kernel.service.invocation.SocketConfig;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.client.exception.ConnectionException;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.AsyncConnection;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.ConnectionFuture;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Opens the non-blocking channels of a MUX/DEMUX client: starts a connect, and finishes it
 * when the selector says the channel is connectable. The socket options are the service's
 * SocketConfig, when it has one.
 */
public class AsyncSocketConnector {

    private final SvcInvocationConfig m_svcConfig;

    public AsyncSocketConnector(SvcInvocationConfig svcConfig) {
        m_svcConfig = svcConfig;
    }

    /**
     * Opens a channel for the connection and starts connecting it.
     *
     * @return the connection's future; connected already when the connect finished at once
     * @throws ConnectionException if the channel cannot be opened or the connect fails at once
     */
    public ConnectionFuture initiateConnection(AsyncConnection conn) throws ConnectionException {
        SocketChannel ch = null;
        try {
            ch = SocketChannel.open();
            // Non-blocking, so connect() returns at once and the selector reports when the connect
            // is done.
            ch.configureBlocking(false);
            // Options go on before connect; a receive buffer above 64K only takes effect when set
            // before the connection is made.
            applyOptions(ch.socket());
            // The connection gets the channel before the connect starts, so finishConnection can
            // reach it later.
            conn.setChannel(ch);
            conn.connectStarted();
            // True only when the connect completed at once, e.g. to a local address; otherwise
            // finishConnection completes it when the key is connectable.
            if (ch.connect(new InetSocketAddress(conn.getHost(), conn.getPort()))) {
                conn.connected();
            }
            return conn.getFuture();
        }
        catch (IOException e) {
            // ch is still null when open() itself failed.
            if (ch != null) {
                try {
                    ch.close();
                }
                catch (IOException ignore) {
                    // failed anyway
                }
            }
            // A connect that fails at once ends up here as well as a failed open or option.
            throw new ConnectionException(getConnectionFailure(conn.getHost(), conn.getPort(), conn.getCurrRetry()), e);
        }
    }

    /**
     * Finishes the connect of a connectable channel; once connected, the key waits for reads.
     *
     * @return true when connected; false when the connect is still going on
     * @throws ConnectionException if the connect failed
     */
    public boolean finishConnection(SelectionKey key, AsyncConnection conn) throws ConnectionException {
        try {
            if (!conn.getChannel().finishConnect()) {
                return false;
            }
        }
        catch (IOException e) {
            // The exception is stored on the connection as well as thrown.
            ConnectionException ce = new ConnectionException(
                getConnectionFailure(conn.getHost(), conn.getPort(), conn.getCurrRetry()), e);
            conn.setException(ce);
            throw ce;
        }
        // Drops the OP_CONNECT interest; a connected channel left with it would be selected again
        // at once.
        key.interestOps(SelectionKey.OP_READ);
        conn.connected();
        return true;
    }

    public static String getConnectionFailure(String host, int port, int currRetry) {
        return "Connection to " + host + ":" + port + " failed (retry " + currRetry + ").";
    }

    public static String getConnectionTimeout(String host, int port, int timeoutMs) {
        // E.g. "Connection to host:80 timed out after 500 ms."
        return "Connection to " + host + ":" + port + " timed out after " + timeoutMs + " ms.";
    }

    private void applyOptions(Socket socket) throws IOException {
        // Without a SocketConfig the platform defaults stay.
        SocketConfig config = m_svcConfig.getSocketConfig();
        if (config == null) {
            return;
        }
        // Each option is set only when configured; null leaves the platform default.
        if (config.getTcpNoDelay() != null) {
            socket.setTcpNoDelay(config.getTcpNoDelay().booleanValue());
        }
        if (config.getSoKeepAlive() != null) {
            socket.setKeepAlive(config.getSoKeepAlive().booleanValue());
        }
        if (config.getSoRcvBuf() != null) {
            socket.setReceiveBufferSize(config.getSoRcvBuf().intValue());
        }
        if (config.getSoSndBuf() != null) {
            socket.setSendBufferSize(config.getSoSndBuf().intValue());
        }
        // A negative linger value leaves linger off; 0 makes close reset the connection at once
        // instead of sending the remaining data.
        if (config.getSoLinger() != null && config.getSoLinger().intValue() >= 0) {
            socket.setSoLinger(true, config.getSoLinger().intValue());
        }
    }
}
