package com.ebay.kernel.service.invocation.client.socket.mux;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * State of writing one request: its channel, message and encoder, its key, how far it got
 * (0 nothing written, 1 protocol part written, 2 all written), and the bytes handed to
 * {@link #write(byte[])} that the channel has not taken yet.
 */
public class EncodeContext {

    int m_state;
    int m_iterationEncodeProtocol;
    int m_iterationEncodeMessage;

    private final SocketChannel m_channel;
    private final ByteBuffer m_buffer;
    private final Object m_reqMessage;
    private final MessageEncoder m_encoder;
    private MessageKey m_key;
    private ByteBuffer m_pending;

    private EncodeContext(SocketChannel channel, ByteBuffer buffer, Object reqMessage, MessageEncoder encoder) {
        m_channel = channel;
        m_buffer = buffer;
        m_reqMessage = reqMessage;
        m_encoder = encoder;
    }

    /**
     * @param buffer a buffer of the task for its encoders; may be null
     */
    public static EncodeContext initContext(SocketChannel channel, ByteBuffer buffer, Object reqMessage,
                                            MessageEncoder encoder) {
        return new EncodeContext(channel, buffer, reqMessage, encoder);
    }

    public int getState() {
        return m_state;
    }

    public SocketChannel getChannel() {
        return m_channel;
    }

    /**
     * @return the task's own buffer; null when it has none
     */
    public ByteBuffer getBuffer() {
        return m_buffer;
    }

    public Object getRequestMessage() {
        return m_reqMessage;
    }

    public MessageEncoder getMessageEncoder() {
        return m_encoder;
    }

    /**
     * @return the key of the request, which the response names
     */
    public MessageKey getKey() {
        return m_key;
    }

    public void setKey(MessageKey key) {
        m_key = key;
    }

    /**
     * Writes bytes to the channel without waiting. When the channel takes only part of them, the
     * rest is kept and the next call writes it (ignoring its argument), so an encoder may simply
     * call this again with the same bytes.
     *
     * @return true when all the bytes are written
     */
    public boolean write(byte[] data) throws IOException {
        // Only a new write wraps its argument. While bytes are pending, any other array passed is
        // not written until the pending bytes are all taken.
        if (m_pending == null) {
            m_pending = ByteBuffer.wrap(data);
        }
        // The channel does not wait, so it may take all, part or none of the bytes.
        m_channel.write(m_pending);
        if (m_pending.hasRemaining()) {
            return false;
        }
        // Cleared so the next call starts on its own argument.
        m_pending = null;
        return true;
    }

    /**
     * Drops what is left of the request once it is written.
     */
    public void clearContext() {
        // After this, the next write starts from its argument, even if the last one was not
        // finished.
        m_pending = null;
    }
}
