package com.ebay.kernel.service.invocation.client.socket.mux.resources;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Buffers of one size reused for the responses of a service. It keeps at most the given
 * number of free buffers; more are made when all are in use.
 */
public class ByteBufferPool {

    private final ConcurrentLinkedQueue<ByteBuffer> m_free = new ConcurrentLinkedQueue<ByteBuffer>();
    private final int m_maxFree;
    private final int m_bufferSize;
    private final boolean m_direct;

    /**
     * @param count buffers kept free
     * @param bufferSize size of each buffer, the largest message
     * @param direct true for direct buffers
     */
    public ByteBufferPool(int count, int bufferSize, boolean direct) {
        m_maxFree = count;
        m_bufferSize = bufferSize;
        m_direct = direct;
        for (int i = 0; i < count; i++) {
            m_free.add(allocate());
        }
    }

    /**
     * @return an empty buffer
     */
    public ByteBuffer getNextAvailable() {
        ByteBuffer buf = m_free.poll();
        if (buf == null) {
            // When all are in use a new buffer is made. On return it joins the pool only while
            // fewer than count are free.
            buf = allocate();
        }
        // Cleared so the caller always gets position 0 and limit at capacity.
        buf.clear();
        return buf;
    }

    /**
     * Gives a buffer back for reuse.
     */
    public void returnBuffer(ByteBuffer buf) {
        // Buffers of another size, or past the free limit, are not kept. With count 4 and four
        // free, a fifth is dropped.
        if (buf != null && buf.capacity() == m_bufferSize && m_free.size() < m_maxFree) {
            buf.clear();
            m_free.add(buf);
        }
    }

    public int getBufferSize() {
        return m_bufferSize;
    }

    /**
     * Drops every free buffer.
     */
    public void clearPool() {
        m_free.clear();
    }

    private ByteBuffer allocate() {
        return m_direct ? ByteBuffer.allocateDirect(m_bufferSize) : ByteBuffer.allocate(m_bufferSize);
    }
}
