/*
 * Sends each CAL message synchronously over one blocking TCP socket channel that the constructor
 * opens. The constructor parses the configured remote address and then connects. write encodes the
 * message with the caller's thread id and the config start time and pushes it onto the channel in
 * the caller's thread. The timer, SQL hashing and label updates are local stubs, and IOExceptions
 * surface as RuntimeExceptions.
 */
package com.ebay.kernel.cal.java;

import com.ebay.kernel.cal.ICalHighResTimer;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.JavaHighResTimer;
import com.ebay.kernel.cal.mxbean.CalClientConfigMXBean;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class RawCalClient implements ICalService {

    private static final int DEFAULT_PORT = 1118;
    protected final CalClientConfigMXBean m_config;
    private InetSocketAddress m_socketAddress = null;
    protected SocketChannel m_channel = null;

    public RawCalClient(final CalClientConfigMXBean config) {
        m_config = config;
        // Must run before connect(), which reads m_socketAddress.
        m_socketAddress = getSocketAddress(config.getRemoteAddress());
        connect();
    }

    // java.io.IOException is wrapped as a runtime exception
    protected InetSocketAddress getSocketAddress(final String remoteAddress) {
        if ((remoteAddress == null) || (remoteAddress.length() <= 0)) {
            throw new RuntimeException("remote address cannot be null or zero length");
        }
        // "host:1200" splits at the first colon into host and port 1200, while "host" alone uses
        // DEFAULT_PORT. A non-numeric port throws NumberFormatException.
        final int index = remoteAddress.indexOf(':');
        String hostname;
        int port;

        if (index < 0) {
            hostname = remoteAddress;
            port = DEFAULT_PORT;
        } else {
            hostname = remoteAddress.substring(0, index);
            port = Integer.parseInt(remoteAddress.substring(index + 1));
        }
        final InetSocketAddress socketAddress = new InetSocketAddress(hostname, port);
        return socketAddress;
    }

    protected void connect() {
        try {
            m_channel = SocketChannel.open();
            m_channel.configureBlocking(true);
            final Socket socket = m_channel.socket();
            socket.setSendBufferSize(m_config.getTcpSendBufferSize());
            socket.setSoTimeout(1);
            m_channel.connect(m_socketAddress);
            InternalCalLogger.log("connected to ", m_socketAddress.toString());
        } catch (IOException e) {
            // Wraps the failure with the configured address string, so the constructor fails at
            // once when the host can't be reached.
            throw new RuntimeException("unable to connect to '" + m_config.getRemoteAddress() + "'", e);
        }
    }

    @Override
    public void disconnect() {
        if (m_channel != null) {
            try {
                m_channel.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * This method returns the current Java thread id, truncated to int
     */
    @Override
    public int getCalThreadId() {
        return (int)Thread.currentThread().getId();
    }

    @Override
    public ICalHighResTimer getTimer() {
        return JavaHighResTimer.getInstance();
    }

    @Override
    public long hashSqlStatement(String sql) {
        // Same value for any statement, and no SQL data is sent.
        return -1L;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public void updateXslLabel(String value) {
        // do nothing
    }

    @Override
    public boolean write(ICalMessage message) {
        // A null message is ignored and reported as false.
        if (message == null) {
            return false;
        }
        final ByteBuffer buffer = CalEncoder.buildMessage(message, getCalThreadId(), m_config.getStartTime());
        try {
            // After disconnect the channel is closed, so this write throws ClosedChannelException,
            // which is rethrown unchecked.
            m_channel.write(buffer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // A partial write is treated as failure rather than retried, so a true result means the
        // whole encoded message was handed to the channel.
        if (buffer.hasRemaining()) {
            throw new RuntimeException("unable to write entire buffer");
        }
        return true;
    }

}
