package com.ebay.kernel.service.invocation.client.socket.mux;

import com.ebay.kernel.service.invocation.client.socket.mux.resources.ByteBufferPool;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * State of reading one response: its channel and buffer, how far it got (0 nothing decoded,
 * 1 protocol part decoded, 2 header decoded: the request is known), the request and the
 * decoded response.
 * <p>
 * Decoders read with {@link #fill(int)}, which never reads past the bytes asked for, so the
 * next response stays in the channel; the bytes read so far are at the start of the buffer,
 * {@link #getCount()} of them, whatever the buffer's position and limit.
 */
public class DecodeContext {

    int m_state;
    int m_iterationDecodeProtocol;
    int m_iterationDecodeHeader;
    int m_iterationDecodeMessage;
    ByteBuffer m_buf;

    private final SocketChannel m_channel;
    private int m_count;
    private MessageKey m_request;
    private Object m_response;

    private DecodeContext(SocketChannel channel, ByteBuffer buf) {
        m_channel = channel;
        m_buf = buf;
    }

    public static DecodeContext initContext(SocketChannel channel, ByteBuffer buf) {
        return new DecodeContext(channel, buf);
    }

    public int getState() {
        return m_state;
    }

    public void setState(int state) {
        m_state = state;
    }

    public SocketChannel getChannel() {
        return m_channel;
    }

    /**
     * Reads from the channel, without waiting, until the response's bytes read so far reach the
     * given number; never more.
     *
     * @return true when that many bytes are read
     * @throws EOFException if the server closed the channel
     * @throws IOException if the number is above the buffer's size (the message size limit)
     */
    public boolean fill(int total) throws IOException {
        // The capacity is the message size limit, and a total above it could never be reached, so
        // this fails at once instead of leaving the response waiting forever.
        if (total > m_buf.capacity()) {
            throw new IOException("response of more than " + m_buf.capacity() + " bytes");
        }
        while (m_count < total) {
            // The limit is set to the total so a read never takes bytes of the next response. With
            // 10 bytes read and a total of 16, at most 6 more are read.
            m_buf.limit(total);
            // The position is restored from the count on every pass because the getters move the
            // limit, and callers may move the position between calls.
            m_buf.position(m_count);
            int n = m_channel.read(m_buf);
            if (n < 0) {
                throw new EOFException("channel closed by the server");
            }
            // The bytes read so far always sit at the start of the buffer, so the position after
            // the read is the new count.
            m_count = m_buf.position();
            // Zero bytes means nothing more is available right now. The method returns false and
            // is called again when the channel has more.
            if (n == 0) {
                break;
            }
        }
        return m_count >= total;
    }

    /**
     * @return the number of bytes of the response read so far
     */
    public int getCount() {
        return m_count;
    }

    /**
     * @return the byte at the index of the response
     */
    public byte getByte(int index) {
        // fill leaves the limit at its last total, and absolute gets check the index against the
        // limit, so the limit is widened first. Only indices below getCount() hold bytes of this
        // response.
        m_buf.limit(m_buf.capacity());
        return m_buf.get(index);
    }

    public long getLong(int index) {
        m_buf.limit(m_buf.capacity());
        return m_buf.getLong(index);
    }

    public int getInt(int index) {
        m_buf.limit(m_buf.capacity());
        return m_buf.getInt(index);
    }

    /**
     * @return a copy of length bytes of the response from the index
     */
    public byte[] getBytes(int index, int length) {
        byte[] bytes = new byte[length];
        m_buf.limit(m_buf.capacity());
        for (int i = 0; i < length; i++) {
            bytes[i] = m_buf.get(index + i);
        }
        return bytes;
    }

    /**
     * @return the request the response answers; null until the header is decoded
     */
    public MessageKey getRequest() {
        return m_request;
    }

    public void setRequest(MessageKey request) {
        m_request = request;
    }

    public Object getResponse() {
        return m_response;
    }

    public void setResponse(Object response) {
        m_response = response;
    }

    /**
     * Gives the buffer back to the pool; the context is not used afterwards.
     */
    public void clearContext(ByteBufferPool pool) {
        ByteBuffer buf = m_buf;
        // An empty buffer replaces the pooled one, so any later fill of more than 0 bytes throws.
        // A second call sees capacity 0 and does not return the buffer again.
        m_buf = ByteBuffer.allocate(0);
        m_count = 0;
        if (pool != null && buf != null && buf.capacity() > 0) {
            pool.returnBuffer(buf);
        }
    }
}
