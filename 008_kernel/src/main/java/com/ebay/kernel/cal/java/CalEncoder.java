package com.ebay.kernel.cal.java;

import com.ebay.kernel.cal.CalMessageHelper;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.exception.BaseRuntimeException;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Static helpers that turn CAL messages into framed byte buffers: a 12-byte header (thread id,
 * start seconds, body length) followed by a body that always ends in "\r\n".
 */
public class CalEncoder {

    private final static byte[] LINE_SEPERATOR = new byte[]{'\r', '\n'};
    private final static int LINE_SEPERATOR_LEN = LINE_SEPERATOR.length;

    /**
     * The length of each header in bytes is 12.
     * <p/>
     * Each message starts with a fixed length header: the thread id, the start time in seconds and the body length,
     * each 4 bytes long. The body follows after the header.
     */
    private final static int HEADER_SIZE = 12;

    // Maximum length of a message body including the trailing "\r\n".
    private final static int MAX_DATA_LENGTH = 4096;
    /**
     * 4096 + 12 = 4108 bytes, the size of each thread's reusable buffer, so one buffer holds a
     * header plus the largest body.
     */
    public final static int BYTE_BUFFER_SIZE = MAX_DATA_LENGTH + HEADER_SIZE;
    private final static int MAX_USER_DATA = MAX_DATA_LENGTH - LINE_SEPERATOR_LEN;
    // CALD treats all messages starting with a dollar as a special sql message.
    private final static char SQL_HEADER_CHAR = '$';
    private final static byte SQL_HEADER_BYTE = '$';	//36 or 0x24
    private final static String SQL_HEADER_STR = "" + SQL_HEADER_CHAR;
    private CalEncoder() {
        // do not instantiate;
    }

    /**
     * Returns an empty array, not null, for null or empty input, so callers can always read the
     * length.
     */
    public static byte[] encodeBytes(String str) {
        if ((str == null) || (str.length() == 0)) {
            return new byte[0];
        }
        byte[] bytes = null;
        try {
            bytes = str.getBytes("UTF8");
        } catch (UnsupportedEncodingException e1) {
            throw new BaseRuntimeException("UTF8 encoding not supported", e1);
        }
        return bytes;
    }

    /**
     * Convert byte array to UTF8 String
     *
     * @param data byte array from request data payload
     * @return String UTF8 equivalent String, empty if data is null or empty
     */
    public static String decodeString(byte[] data) {
        if ((data == null) || (data.length == 0)) {
            return "";
        }
        String str = null;
        try {
            //do we actually know that all our data is valid UTF8?
            str = new String(data, "UTF8");
        } catch (UnsupportedEncodingException ex) {
            throw new BaseRuntimeException("UTF8 encoding not supported", ex);
        }
        return str;
    }


    /**
     * 4095 leaves one byte below the 4096 body limit.
     */
    public static byte[] encodeSqlBytes(String str) {
        return encodeSqlBytes(str, 4095);
    }

    /**
     * This method encode bytes based on maxBufferSize passed in.
     * Tabs are replaced with a space, and line feeds and carriage returns with the escapes \n and \r.
     * <p/>
     * If the buffer is over maxBufferSize, the content exceeding maxBufferSize will be cut off. The returned buffer
     * is never bigger than maxBufferSize bytes in length.
     *
     * @param str              original string
     * @param maxBufferSize    maximum buffer size
     * @return  byte array encoded from string
     */
    public static byte[] encodeSqlBytes(String str, int maxBufferSize) {
        // Lengths below are in UTF-8 bytes, not chars, so multi-byte characters count more than
        // once toward the limit.
        byte[] bytes = encodeBytes(str);

        int bytesLen = bytes.length;
        int minimum = Math.min(maxBufferSize, bytesLen);
        int newIdx = 0;
        boolean modified = false;
        byte[] newBytes = new byte[maxBufferSize];
        // The loop stops at maxBufferSize - 1 so a two-byte escape written at index max-2 still
        // fits; at most max-1 bytes are written.
        for (int i = 0; (i < minimum) && (newIdx < maxBufferSize - 1); i++) {
            byte charAt = bytes[i];
            switch (charAt) {
                case '\n':
                    newBytes[newIdx++] = 0x5c;  //'\'
                    newBytes[newIdx++] = 0x6E;  // 'n'
                    modified = true;
                    break;
                case '\r':
                    newBytes[newIdx++] = 0x5c; // '\'
                    newBytes[newIdx++] = 0x72; // 'r'
                    modified = true;
                    break;

                case '\t':
                    newBytes[newIdx++] = 0x20;
                    modified = true;
                    break;
                default:
                    newBytes[newIdx++] = charAt;
                    break;
            }
        }


        // The input array is returned unchanged only when nothing was replaced and nothing was cut
        // off.
        if (!modified && newIdx == bytesLen) {
            return bytes;
        } else {
            byte[] _bytes = new byte[newIdx];
            System.arraycopy(newBytes, 0, _bytes, 0, newIdx);
            return _bytes;
        }
    }




    /**
     * Renders the provided arguments into the log file header fields for a CAL file
     * transport connection.
     */
    public static String buildHeaderString(String poolName,
                                                String machineName,
                                                String machineIp,
                                                String appEnvironment,
                                                String labelItemCodeLabel,
                                                String labelItemDisplayLabel,
                                                long serverStart) {

        // A new SimpleDateFormat per call, because the class keeps per-instance state; it formats
        // in the default time zone.
        DateFormat dateFormat = new SimpleDateFormat(
                "dd-MM-yyyy HH:mm:ss");
        final String serverStartString = dateFormat.format(serverStart);

        // syntax: SQLLog for poolName:machineName:machineIp

        StringBuilder buf = new StringBuilder(246);
        buf.append("SQLLog for ");
        CalMessageHelper.escape(buf, poolName);
        buf.append(":");
        CalMessageHelper.escape(buf, machineName);
        buf.append(":");
        CalMessageHelper.escape(buf, machineIp);
        buf.append("\r\n");

        buf.append("Environment: ");
        CalMessageHelper.escape(buf, appEnvironment);
        buf.append("\r\n");

        buf.append("Label: ");
        CalMessageHelper.escape(buf, labelItemCodeLabel);
        buf.append(";***;");
        CalMessageHelper.escape(buf, labelItemDisplayLabel);
        buf.append("\r\n");

        buf.append("Start: ").append(serverStartString).append(
                "\r\n");

        return buf.toString();
    }

    /**
     * Body of a SQL record: "$", the id in decimal, a tab, then the SQL text.
     */
    static class SqlDataMessage implements ICalMessage {

        final String m_sql;
        final long m_sqlId;
        final int m_length;

        public SqlDataMessage(String sql, long sqlId) {
            m_sql = sql;
            m_sqlId = sqlId;
            // The size is an estimate in chars used to size the StringBuilder, not an exact byte
            // count; 20 digits covers the longest decimal long.
            m_length = 2 + 20 + sql.length();	//line separator plus the longest decimal long
        }

        public void putInBuffer(ByteBuffer result, CharsetEncoder encoder) {
            // The leading '$' is what marks the message as a SQL record.
            result.put(SQL_HEADER_BYTE);


            //encode the sqlId
            encoder.encode(CharBuffer.wrap(String.valueOf(m_sqlId)), result, true);
            // Flush and reset after each encode, so the same encoder can start a second encode on
            // the same buffer.
            encoder.flush(result);
            encoder.reset();
            //add the tab
            result.put((byte) '\t');


            encoder.encode(CharBuffer.wrap(m_sql), result, true);
            encoder.flush(result);
            encoder.reset();
        }

        public void putInBuffer(StringBuilder result) {
            result.append(SQL_HEADER_CHAR);
            result.append(m_sqlId);
            result.append('\t');
            result.append(m_sql);
        }

        @Override
        public String toString() {
            final StringBuilder stringBuilder = new StringBuilder(size());
            putInBuffer(stringBuilder);
            return stringBuilder.toString();
        }

        public String messageClass() {
            return SQL_HEADER_STR;
        }

        public String messageType() {
            return "";
        }

        public int size() {
            return m_length;
        }

    }



    /**
     * Builds the message without encoding it; encoding happens later in buildMessage.
     */
    public static ICalMessage buildSqlData2(String sql, long sqlId) {
        SqlDataMessage dataMessage = new SqlDataMessage(sql, sqlId);
        return dataMessage;
    }

    /**
     * Packages the message with a header into the thread's reusable buffer.
     *
     * @param message CAL message, must not be null
     * @param threadId The id os the thread
     * @param startTime The time when thread is started, in milliseconds
     * @return A packaged form of the message that we can write to disk & to
     *         the network.
     */
    public static ByteBuffer buildMessage(ICalMessage message, long threadId, long startTime) {
        // The returned buffer belongs to the calling thread and is cleared on its next call, so it
        // must be consumed before this method is called again.
        final ByteBuffer result = getBuffer();
        buildMessage(message, threadId, startTime, result);
        return result;
    }


    public static void buildMessage(ICalMessage message, long threadId, long startTime, ByteBuffer result) {
        long serverStartSeconds = startTime / 1000;

        // The header holds only the low 32 bits of the thread id and of the seconds value.
        result.putInt((int) threadId);
        result.putInt((int) serverStartSeconds);
        // A placeholder for the body length, written back at offset 8 once the body size is known.
        result.putInt(-1);	//this will be fixed up by the very last few instructions before the ByteBuffer is returned

        final CharsetEncoder charsetEncoder = getCharsetEncoder();

        try {
            // A body too large for the buffer throws BufferOverflowException partway through; the
            // bytes already written are kept as a truncated body.
            message.putInBuffer(result, charsetEncoder);
        } catch (BufferOverflowException ex) {
            //we overflowed, but truncation is OK

        }

        // The message always ends with the line separator, overwriting the end of the body if it is full.
        if (result.remaining() <= 0) {
            // no room left: overwrite the last two bytes
            result.put(result.capacity() - 2, LINE_SEPERATOR[0]);
            // A full buffer gives up its last two body bytes so the message still ends in "\r\n".
            result.put(result.capacity() - 1, LINE_SEPERATOR[1]);
        } else if (result.remaining() == 1) {
            // one byte left: overwrite the byte before it
            result.put(result.capacity() - 2, LINE_SEPERATOR[0]);
            result.put(LINE_SEPERATOR[1]);
        } else {
            result.put(LINE_SEPERATOR);
        }

        // Body length counts only what comes after the header and includes the separator; for
        // example, a 30-byte body plus "\r\n" gives 32.
        int messageSize = result.capacity() - HEADER_SIZE - result.remaining();
        result.putInt(8, messageSize);
        // After the flip the buffer is positioned for reading from the header through the
        // separator.
        result.flip();
    }

    final static Charset UTF8_CHARSET = Charset.forName("utf-8");
    private final static ThreadLocal<CharsetEncoder> s_charsetEncoder = new ThreadLocal<CharsetEncoder>() {
        @Override
        protected CharsetEncoder initialValue() {
            return UTF8_CHARSET.newEncoder();
        }
    };


    private static CharsetEncoder getCharsetEncoder() {
        final CharsetEncoder charsetEncoder = s_charsetEncoder.get();
        //CharsetEncoder should be reset before every use
        charsetEncoder.reset();
        return charsetEncoder;
    }



    private final static ThreadLocal<ByteBuffer> s_byteBuffer = new ThreadLocal<ByteBuffer>() {
        @Override
        protected ByteBuffer initialValue() {
            return ByteBuffer.allocate(CalEncoder.BYTE_BUFFER_SIZE);
        }
    };



    private static ByteBuffer getBuffer() {
        final ByteBuffer byteBuffer = s_byteBuffer.get();
        byteBuffer.clear();
        return byteBuffer;
    }

}
