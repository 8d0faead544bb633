package com.ebay.kernel.cal;

import java.nio.CharBuffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetEncoder;

/**
 * An ICalMessage that carries a ready-made string, written as it is (no escaping). Used for
 * connection headers and raw lines.
 */
public class StringMessage implements ICalMessage {

    private final String m_string;

    public StringMessage(String string) {
        // A null string becomes CalMessageHelper.NULL_STRING, so the other methods never see null.
        m_string = (string == null) ? CalMessageHelper.NULL_STRING : string;
    }

    public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder) {
        encoder.encode(CharBuffer.wrap(m_string), buf, true);
        // The encoder is flushed and reset after the whole string, so the next message can reuse
        // it from a clean state.
        encoder.flush(buf);
        encoder.reset();
    }

    public void putInBuffer(StringBuilder buf) {
        buf.append(m_string);
    }

    public String messageClass() {
        return null;
    }

    public String messageType() {
        return null;
    }

    /**
     * This counts chars, not encoded bytes.
     */
    public int size() {
        return m_string.length();
    }

    @Override
    public String toString() {
        return m_string;
    }
}
