/*
 * Parses one CAL chunk from a buffer: three ints are read in the buffer's byte order (thread id,
 * start time, body length), then that many body bytes are copied. The body is decoded as UTF-8
 * only on first use by getOriginalMessage or toString.
 */
package com.ebay.kernel.cal.java.test;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * This class represents that structure of a cal chunk (what the client
 * actually sends over the wire). It reads the header and decodes the
 * message body.
 *
 */
public class ChunkReader {
    private final CharsetDecoder m_decoder =
            Charset.forName("UTF8").newDecoder();

    private ByteBuffer m_body;
    private int m_threadId;
    private int m_startTime;
    private int m_msgLength;

    private String m_originalMessage;

    /**
     * Consumes 12 header bytes plus msgLength body bytes from the caller's buffer, leaving it
     * positioned at the next chunk. get fills the backing array directly, so m_body keeps position
     * 0 for decoding.
     */
    public ChunkReader(ByteBuffer byteBuffer) {
        m_threadId = byteBuffer.getInt();
        m_startTime = byteBuffer.getInt();
        m_msgLength = byteBuffer.getInt();

        m_body = ByteBuffer.allocate(m_msgLength);
        byteBuffer.get(m_body.array());
    }

    public String toHeaderString() {
        StringBuilder builder = new StringBuilder();
        builder.append("header(threadId=").append(m_threadId).append(",startTime=").append(m_startTime).append(",msgLength=").append(m_msgLength).append(")");
        return builder.toString();
    }

    public String getOriginalMessage() {
        constructOriginalMessage();
        return m_originalMessage;
    }

    public String toString() {
        constructOriginalMessage();

        StringBuilder builder = new StringBuilder();
        builder.append("calmessage(").append(toHeaderString()).append(", ").append(m_originalMessage).append(")");
        return builder.toString();
    }

    /**
     * Decoding moves m_body's position to its end, so caching the string is what lets repeated
     * calls return the text instead of an empty result. UTF-8 never yields more chars than bytes,
     * so a CharBuffer of msgLength capacity is large enough.
     */
    private void constructOriginalMessage() {
        if (m_originalMessage != null) {
            return;
        }

        // decode the UTF-8 body once and cache the result
        CharBuffer charBuffer = CharBuffer.allocate(m_msgLength);
        m_decoder.reset().decode(m_body, charBuffer, true);
        m_decoder.flush(charBuffer);
        charBuffer.flip();

        m_originalMessage = charBuffer.toString();
    }
}
