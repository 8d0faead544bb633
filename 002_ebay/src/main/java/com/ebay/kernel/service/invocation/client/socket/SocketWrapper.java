package com.ebay.kernel.service.invocation.client.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * A connection handed out by {@link SocketClient}, with the keep-alive state that decides
 * whether it may be reused: whether the last use allows it, how long it may stay idle and how
 * many times it may be used.
 */
public class SocketWrapper
{
    private final Socket m_socket;
    private final String m_key;
    private final InputStream m_input;
    private final OutputStream m_output;

    /**
     * Starts false: a connection is pooled only when a use sets keep-alive.
     */
    private boolean m_keepAlive = false;
    /**
     * -1 means no idle limit until one is set.
     */
    private int m_timeoutInSec = -1;
    /**
     * No use limit until one is set.
     */
    private int m_maxNumUse = Integer.MAX_VALUE;
    private int m_numUse = 0;
    /**
     * Idle time counts from creation until the first endUse.
     */
    private long m_lastUsedTime = System.currentTimeMillis();

    SocketWrapper(Socket socket, String key) throws IOException
    {
        m_socket = socket;
        m_key = key;
        // Streams are buffered once and handed out on every use, so bytes buffered in one use
        // carry over to the next.
        m_input = new BufferedInputStream(socket.getInputStream());
        m_output = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * @return the buffered input stream of the connection, the same for every use
     */
    public InputStream getInputStreamWrapper()
    {
        return m_input;
    }

    /**
     * @return the buffered output stream of the connection, the same for every use
     */
    public OutputStream getOutputStreamWrapper()
    {
        return m_output;
    }

    /**
     * @return the read timeout of the socket in milliseconds; 0 for none, -1 when unknown
     */
    public int getReadTimeout()
    {
        try
        {
            return m_socket.getSoTimeout();
        }
        catch (SocketException e)
        {
            // Any socket error reads as unknown.
            return -1;
        }
    }

    public boolean isKeepAlive()
    {
        return m_keepAlive;
    }

    /**
     * @param keepAlive true when the connection may be reused after this use
     */
    public void setKeepAlive(boolean keepAlive)
    {
        m_keepAlive = keepAlive;
    }

    /**
     * @param timeoutInSec seconds the connection may stay idle before reuse; negative for no limit
     */
    public void setTimeout(int timeoutInSec)
    {
        m_timeoutInSec = timeoutInSec;
    }

    public int getTimeout()
    {
        return m_timeoutInSec;
    }

    /**
     * @return how many times the connection may be used
     */
    public int getMaxNumUse()
    {
        return m_maxNumUse;
    }

    public void setMaxNumUse(int maxNumUse)
    {
        m_maxNumUse = maxNumUse;
    }

    /**
     * @return how many times the connection was handed out
     */
    public int getNumUse()
    {
        return m_numUse;
    }

    String getKey()
    {
        return m_key;
    }

    /**
     * Marks the start of a use: counts it and clears the keep-alive flag, which the use must
     * set again.
     */
    void startUse()
    {
        m_numUse++;
        m_keepAlive = false;
    }

    void endUse()
    {
        m_lastUsedTime = System.currentTimeMillis();
    }

    /**
     * @return true when the connection may be handed out again
     */
    boolean isReusable()
    {
        // These report only closes and shutdowns made on this side of the socket.
        if (m_socket.isClosed() || m_socket.isInputShutdown() || m_socket.isOutputShutdown())
        {
            return false;
        }
        // With a maximum of 5, the fifth use is the last: numUse 5 >= 5 makes it not reusable.
        if (m_numUse >= m_maxNumUse)
        {
            return false;
        }
        // Multiplying by 1000L works in long. With 30 s, it is reusable while idle under 30000 ms;
        // a timeout of 0 never passes.
        return m_timeoutInSec < 0
            || System.currentTimeMillis() - m_lastUsedTime < m_timeoutInSec * 1000L;
    }

    void close()
    {
        try
        {
            m_socket.close();
        }
        catch (IOException e)
        {
            // nothing more to release
        }
    }
}
