package com.ebay.kernel.cal.java;

import com.ebay.kernel.cal.ICalHighResTimer;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.JavaHighResTimer;
import com.ebay.kernel.initialization.InitializationException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * CAL client that writes messages directly to a socket channel. This class pays no
 * attention to any transaction levels.
 *
 */
public class RawCalClient implements ICalService {

    /**
     * Port used if none is specified.
     */
    private static final int DEFAULT_PORT = 1118;

    protected final CalClientConfigBean m_config;

    private InetSocketAddress m_socketAddress = null;

    public RawCalClient(final CalClientConfigBean config)
    {
        m_channel = null;

        m_config = config;

        // Host and port are resolved once at construction; the connection is opened immediately
        // and a failure throws RuntimeException from the constructor.
        m_socketAddress = getSocketAddress(config.getRemoteAddress());

        connect();
    }

    /**
     * Determine the remote address of the CAL broker.
     */
    protected InetSocketAddress getSocketAddress(String remoteAddress) {
        String hostname;
        int port;
        if (remoteAddress != null && remoteAddress.length() > 0)
        {
            // "host:port" or bare "host" with port 1118; a non-numeric port throws
            // NumberFormatException.
            int index = remoteAddress.indexOf(':');
            if (index < 0)
            {
                hostname = remoteAddress;
                port = DEFAULT_PORT;
            }
            else
            {
                hostname = remoteAddress.substring(0, index);
                port = Integer.parseInt(remoteAddress.substring(index + 1));
            }

            InetSocketAddress socketAddress = new InetSocketAddress(hostname, port);
            return socketAddress;
        }
        else
        {
            //This shouldn't be thrown if the call that this constructor is called via does property verification that
            //if this exception occurs, that means the call is missing this verification...
            throw new InitializationException("remote address cannot be null or zero length");
        }
    }

    protected SocketChannel  m_channel;

    /**
     * Connect to the CAL broker.
     */
    protected void connect()
    {
        try
        {
            m_channel = SocketChannel.open();
            // Blocking mode makes each write send the whole buffer or throw; the 1 ms socket
            // timeout applies only to reads.
            m_channel.configureBlocking(true);
            Socket socket = m_channel.socket();
            socket.setSendBufferSize(m_config.getTcpSendBufferSize());
            socket.setSoTimeout(1);
            m_channel.connect(m_socketAddress);
            InternalCalLogger.log("connected to ", m_socketAddress.toString());
        }
        catch (IOException e)
        {
            throw new RuntimeException("unable to connect to '"+m_config.getRemoteAddress()+"'", e);
        }
    }

    /**
     * Disconnect from the cal broker by closing the socket channel.
     */
    public void disconnect()
    {
        if (m_channel != null) {
            try {
                m_channel.close();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Return the current thread id.
     */
    public int getCalThreadId()
    {
        // The JVM thread id truncated to int, not a CAL-assigned id.
        return (int)Thread.currentThread().getId();
    }

    /**
     * Return the JavaHighResTimer instance.
     */
    public ICalHighResTimer getTimer()
    {
        return JavaHighResTimer.getInstance();
    }

    public long hashSqlStatement(String sql)
    {
        // NOP
        return -1;
    }

    /**
     * Return true.
     */
    public boolean isLoaded()
    {
        return true;
    }

    /**
     * NOP
     */
    public void updateXslLabel(String value)
    {
    }

    /**
     * Write a CAL message directly to the SocketChannel. The same message format is used as
     * is sent by the JavaCalClient to a broker.
     */
    public boolean write(ICalMessage message)
    {
        if (message == null)
        {
            // Unlike JavaCalService, a null message is reported as a failure.
            return false;
        }

        ByteBuffer buffer = CalEncoder.buildMessage(message, getCalThreadId(), m_config.getStartTime());

        try
        {
            m_channel.write(buffer);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        // A blocking channel should drain the buffer; any bytes left over are treated as an error.
        if (buffer.hasRemaining())
        {
            throw new RuntimeException("unable to write entire buffer");
        }

        return true;
    }
}
