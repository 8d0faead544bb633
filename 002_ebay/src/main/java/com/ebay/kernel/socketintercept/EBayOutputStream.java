package com.ebay.kernel.socketintercept;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of an intercepted socket. When the socket's thread context has a write block
 * time (a test hook), each write first blocks that long, or fails with a timeout when the
 * block time reaches the context's write timeout.
 */
class EBayOutputStream extends FilterOutputStream
{
    private final EBaySocketImpl m_impl;

    EBayOutputStream(EBaySocketImpl impl, OutputStream out)
    {
        super(out);
        m_impl = impl;
    }

    private void block() throws IOException
    {
        SocketThreadContext context = m_impl.context;
        if (context != null && context.m_writeBlockTime > 0)
        {
            // A write timeout of NOT_SET (-1) or 0 is passed as 0, as an unset read timeout is.
            int writeTimeout = context.m_writeTimeout > 0 ? context.m_writeTimeout : 0;
            m_impl.blockForUnitTesting(writeTimeout, context.m_writeBlockTime);
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        block();
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        block();
        out.write(b, off, len);
    }
}
