/*
 * Stand-in for the unavailable org.apache.ahc (Apache AsyncWeb HTTP client) library, which no
 * registry serves. Only the members that the kernel's non-blocking HTTP client
 * (com.ebay.kernel.service.invocation.client.http.nio) uses are provided; requests are real
 * HTTP/1.1 over java.net sockets.
 */
package org.apache.ahc.codec;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The body of a chunked request, written by the caller after the request was sent. Each full
 * chunk (and the rest, on flush or close) goes to the client, which sends it as an HTTP chunk;
 * close ends the body. With a memory limit, a write waits while that many bytes are not yet
 * sent.
 */
public class ChunkedRequestOutputStream extends OutputStream {

    private static final byte[] END = new byte[0];

    private final BlockingQueue<byte[]> m_chunks = new LinkedBlockingQueue<byte[]>();
    private final byte[] m_buffer;
    private int m_count;
    private final Semaphore m_memory;
    private final int m_maxMemory;
    private volatile boolean m_closed;
    private volatile IOException m_failure;

    public ChunkedRequestOutputStream(int chunkSize, long maxMemoryFootprint) {
        m_buffer = new byte[chunkSize > 0 ? chunkSize : 4096];
        m_maxMemory = maxMemoryFootprint > 0 ? (int) Math.min(Integer.MAX_VALUE, Math.max(maxMemoryFootprint, m_buffer.length)) : 0;
        m_memory = m_maxMemory > 0 ? new Semaphore(m_maxMemory) : null;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        checkOpen();
        m_buffer[m_count++] = (byte) b;
        if (m_count == m_buffer.length) {
            flushBuffer();
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        checkOpen();
        while (len > 0) {
            int n = Math.min(len, m_buffer.length - m_count);
            System.arraycopy(b, off, m_buffer, m_count, n);
            m_count += n;
            off += n;
            len -= n;
            if (m_count == m_buffer.length) {
                flushBuffer();
            }
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        checkOpen();
        flushBuffer();
    }

    /**
     * Sends the rest and ends the body.
     */
    @Override
    public synchronized void close() throws IOException {
        if (m_closed) {
            return;
        }
        if (m_failure == null) {
            flushBuffer();
        }
        m_closed = true;
        m_chunks.add(END);
    }

    /**
     * Called by the client: waits at most the given time for the next chunk.
     *
     * @return the chunk; an empty array at the end of the body; null when none came in time
     */
    public byte[] pollChunk(long timeoutMs) throws InterruptedException {
        byte[] chunk = m_chunks.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (chunk != null && chunk.length > 0 && m_memory != null) {
            m_memory.release(chunk.length);
        }
        return chunk;
    }

    /**
     * Called by the client when the request ended before the body was sent: later writes throw.
     */
    public void fail(Throwable cause) {
        m_failure = cause instanceof IOException ? (IOException) cause : new IOException(cause);
        if (m_memory != null) {
            m_memory.release(m_maxMemory);
        }
    }

    private void checkOpen() throws IOException {
        if (m_failure != null) {
            throw m_failure;
        }
        if (m_closed) {
            throw new IOException("the request body is closed");
        }
    }

    private void flushBuffer() throws IOException {
        if (m_count == 0) {
            return;
        }
        byte[] chunk = new byte[m_count];
        System.arraycopy(m_buffer, 0, chunk, 0, m_count);
        m_count = 0;
        if (m_memory != null) {
            try {
                m_memory.acquire(chunk.length);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while waiting to send the body");
            }
        }
        checkOpen();
        m_chunks.add(chunk);
    }
}
