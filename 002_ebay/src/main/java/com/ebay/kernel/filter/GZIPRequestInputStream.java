package com.ebay.kernel.filter;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet input stream that inflates a gzip compressed request body.
 */
public class GZIPRequestInputStream extends ServletInputStream {

    /* The inflated request body */
    private final GZIPInputStream m_gzipStream;

    /* True once the end of the inflated body is reached */
    private boolean m_finished = false;

    /**
     * @param request the request whose body is gzip compressed
     * @throws IOException if the body is not in gzip format
     */
    public GZIPRequestInputStream(HttpServletRequest request) throws IOException {
        // The gzip header is read here, so a body not in gzip format fails before any read.
        m_gzipStream = new GZIPInputStream(request.getInputStream());
    }

    @Override
    public int read() throws IOException {
        int b = m_gzipStream.read();
        // Set on every read, so it is true only while the last read hit the end.
        m_finished = (b == -1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = m_gzipStream.read(b, off, len);
        m_finished = (count == -1);
        return count;
    }

    @Override
    public void close() throws IOException {
        // Closes the request's own input stream too.
        m_gzipStream.close();
    }

    @Override
    public boolean isFinished() {
        return m_finished;
    }

    @Override
    public boolean isReady() {
        // Always true: reads block until data or the end arrives.
        return true;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        // Only blocking reads are offered; a read listener would never be called.
        throw new UnsupportedOperationException("The gzip request body is read blocking");
    }
}
