package com.ebay.kernel.cal;

import java.nio.ByteBuffer;
import java.nio.charset.CharsetEncoder;

/**
 * One CAL message, for example a transaction start, an event or a data line. It knows how to
 * write its own text, either as encoded bytes or as characters.
 */
public interface ICalMessage {

    /**
     * Write the message into the buffer, encoding characters with the given encoder.
     */
    public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder);

    /**
     * Append the text of the message to the builder.
     */
    public void putInBuffer(StringBuilder buf);

    /**
     * @return the message class, such as "t", "T", "A", "E", "H" or "F"; may be null
     */
    public String messageClass();

    /**
     * @return the message type, such as "URL"; may be null
     */
    public String messageType();

    /**
     * @return the number of characters of the message, used to size buffers
     */
    public int size();
}
