/*
 * Stand-in for the unavailable org.apache.ahc (Apache AsyncWeb HTTP client) library, which no
 * registry serves. Only the members that the kernel's non-blocking HTTP client
 * (com.ebay.kernel.service.invocation.client.http.nio) uses are provided; requests are real
 * HTTP/1.1 over java.net sockets.
 */
package org.apache.ahc.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The body of a streamed response, read by the caller while the client receives it. Reads
 * wait for data; the end of the body is the end of the stream, and a failed request makes reads
 * throw.
 */
public class ResponseStream extends InputStream {

    private static final byte[] END = new byte[0];

    private final BlockingQueue<byte[]> m_parts = new LinkedBlockingQueue<byte[]>();
    private final CountDownLatch m_headersRead = new CountDownLatch(1);
    private volatile HttpResponseMessage m_response;
    private volatile IOException m_failure;
    private byte[] m_current;
    private int m_pos;
    private boolean m_ended;

    /**
     * Waits for the status and headers of the response.
     *
     * @return the response, without body
     * @throws IOException if the request failed before the headers were read
     */
    public HttpResponseMessage getStreamingResponseObject() throws IOException {
        try {
            m_headersRead.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for the response");
        }
        if (m_response == null) {
            throw m_failure != null ? m_failure : new IOException("no response");
        }
        return m_response;
    }

    /** Called by the client when the headers were read. */
    public void headersRead(HttpResponseMessage response) {
        m_response = response;
        m_headersRead.countDown();
    }

    /** Called by the client with each part of the body. */
    public void offer(byte[] data, int off, int len) {
        if (len > 0) {
            byte[] part = new byte[len];
            System.arraycopy(data, off, part, 0, len);
            m_parts.add(part);
        }
    }

    /** Called by the client at the end of the body. */
    public void end() {
        m_parts.add(END);
    }

    /** Called by the client when the request failed or timed out. */
    public void fail(Throwable cause) {
        m_failure = cause instanceof IOException ? (IOException) cause : new IOException(cause);
        m_headersRead.countDown();
        m_parts.add(END);
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!nextPart()) {
            return -1;
        }
        int n = Math.min(len, m_current.length - m_pos);
        System.arraycopy(m_current, m_pos, b, off, n);
        m_pos += n;
        return n;
    }

    @Override
    public int available() {
        return m_current == null ? 0 : m_current.length - m_pos;
    }

    private boolean nextPart() throws IOException {
        while (m_current == null || m_pos >= m_current.length) {
            if (m_ended) {
                if (m_failure != null) {
                    throw m_failure;
                }
                return false;
            }
            try {
                m_current = m_parts.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while reading the response");
            }
            m_pos = 0;
            if (m_current == END) {
                m_ended = true;
                m_current = null;
            }
        }
        return true;
    }
}
