package com.ebay.kernel.socketintercept;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketOptions;

/**
 * Input stream of an intercepted socket. When the socket's thread context has a read block
 * time (a test hook), each read first blocks that long, or fails with a timeout when the
 * block time reaches the socket's read timeout.
 */
class EBayInputStream extends FilterInputStream
{
    private final EBaySocketImpl m_impl;

    EBayInputStream(EBaySocketImpl impl, InputStream in)
    {
        super(in);
        m_impl = impl;
    }

    private void block() throws IOException
    {
        SocketThreadContext context = m_impl.context;
        // 0 or NOT_SET (-1) means reads do not block.
        if (context != null && context.m_readBlockTime > 0)
        {
            Object timeout = m_impl.getOption(SocketOptions.SO_TIMEOUT);
            // An SO_TIMEOUT of 0 means no timeout; anything that is not an Integer is taken as 0
            // too.
            int soTimeout = timeout instanceof Integer ? ((Integer) timeout).intValue() : 0;
            m_impl.blockForUnitTesting(soTimeout, context.m_readBlockTime);
        }
    }

    @Override
    public int read() throws IOException
    {
        block();
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        block();
        return in.read(b, off, len);
    }
}
