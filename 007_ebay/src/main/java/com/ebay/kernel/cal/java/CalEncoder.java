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

public class CalEncoder {

    /**
     * Two-byte CR-LF terminator written after every message body; buildMessage always reserves or
     * overwrites the last two bytes of the buffer for it.
     */
    private static final byte[] LINE_SEPERATOR = { 13, 10 }; //CR-LF
    private static final int LINE_SEPERATOR_LEN = LINE_SEPERATOR.length;
    /**
     * Three 4-byte ints precede the body: thread id, timestamp in seconds and body length.
     */
    private static final int HEADER_SIZE = 12;
    private static final int MAX_DATA_LENGTH = 4096;

    /**
     * One message buffer holds the 12-byte header plus up to 4096 body bytes, so 4108 bytes in
     * all.
     */
    public static final int BYTE_BUFFER_SIZE = MAX_DATA_LENGTH + HEADER_SIZE;
    private static final int MAX_USER_DATA = MAX_DATA_LENGTH - LINE_SEPERATOR_LEN;

    private CalEncoder(){}

    /**
     * Encodes a String into a Byte Array using the UTF8 charset
     *
     * @param string Input string
     * @return resulting byte array
     */
    public static byte[] encodeBytes(String string) {
        byte[] bytes = null;
        if (string == null || string.length() == 0) {
            bytes = new byte[0];
        } else {
            try {
                bytes = string.getBytes("UTF8");
            }
            catch (UnsupportedEncodingException e) {
                throw new BaseRuntimeException("UTF8 encoding not supported", e);
            }
        }
        return bytes;
    }

    /**
     * Decodes a UTF8 byte[] into a string
     * @param bytes encoded byte array
     * @return decoded string
     */
    public static String decodeString(byte[] bytes) {
        String string = "";
        if (bytes == null || bytes.length == 0) {
            string = "";
        } else {
            try {
                string = new String(bytes, "UTF8");
            }
            catch (UnsupportedEncodingException e) {
                throw new BaseRuntimeException("UTF8 encoding not supported", e);
            }
        }

        return string;
    }

    private static final char SQL_HEADER_CHAR = '$';
    private static final byte SQL_HEADER_BYTE = (byte)SQL_HEADER_CHAR;
    private static final String SQL_HEADER_STR = Character.toString(SQL_HEADER_CHAR);

    /**
     * Encode a SQL String into bytes.  This encoding converts Tabs into spaces
     * and CR and NL characters into the escape sequences \r and \n.
     *
     * @param string Input string to encode
     * @return Encoded byte array
     */
    public static byte[] encodeSqlBytes(String string) {
        // Defaults to 4095 bytes, one short of the maximum data length.
        return encodeSqlBytes(string, MAX_DATA_LENGTH - 1);
    }
    /**
     * Encode an SQL String into bytes.  This encoding converts Tabs into spaces
     * and CR and NL characters into the escape sequences \r and \n.  The bufferSize
     * argument is the maximum size of the resulting buffer.  This method is called
     * internally by {@link #encodeSqlBytes(String)} with a default buffer size
     *
     * @param string Input string to encode
     * @param bufferSize maximum buffer size
     * @return Encoded byte array
     */
    public static byte[] encodeSqlBytes(String string, int bufferSize) {
        final byte[] bytes = encodeBytes(string);
        // Only the first bufferSize input bytes are scanned; longer input is cut off, possibly in
        // the middle of a multi-byte UTF-8 sequence.
        final  int len = Math.min(bufferSize, bytes.length);
        int pos = 0;
        boolean modified = false;
        byte[] tmp = new byte[bufferSize];
        // Stops once pos reaches bufferSize - 1, leaving room for the two-byte \n or \r escapes.
        // An escape at pos = bufferSize - 2 fills the array exactly. A bufferSize of 0 throws on
        // the array allocation only if negative; with 0 or 1 the loop never runs and an empty
        // array is returned.
        for (int i = 0; (i < len) && (pos < (bufferSize - 1)); i++) {
            byte b = bytes[i];
            switch(b) {
                case '\n':
                    modified = true;
                    tmp[pos++] = '\\';
                    tmp[pos++] = 'n';
                    break;
                case '\r':
                    modified = true;
                    tmp[pos++]='\\';
                    tmp[pos++]='r';
                    break;
                case '\t':
                    // convert Tab to space
                    modified = true;
                    tmp[pos++] = ' ';
                    break;
                default:
                    tmp[pos++] = b;
                    break;
            }
        }
        byte[] rc;
        // Returns the input array itself when nothing was escaped or truncated, which avoids a
        // copy. The caller then owns the same array that encodeBytes produced.
        if (!modified && pos == bytes.length) {
            rc = bytes;
        } else {
            rc = new byte[pos];
            System.arraycopy(tmp, 0, rc, 0, pos);
        }
        return rc;
    }

    /** Builds a header string used for sending SQL messages.
     * 
     * @param poolName Application pool name
     * @param machineName Machine name
     * @param machineIp Machine IP
     * @param environment Environment name
     * @param codeLabel Code label
     * @param xslLabel XSL label
     * @param startTime Start time of application
     * @return formatted header string
     */
    public static String buildHeaderString(String poolName,
                                           String machineName, String machineIp,
                                           String environment,
                                           String codeLabel, String xslLabel, long startTime) {

        // A new SimpleDateFormat is made per call because the class is not thread-safe. The time
        // is formatted in the JVM default time zone.
        final DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String startTimeStr = dateFormat.format(startTime);

        // 246 is only an initial capacity; the builder grows as needed.
        StringBuilder buf = new StringBuilder(246);
        buf.append("SQLLog for ");
        CalMessageHelper.escape(buf, poolName);
        buf.append(":");
        CalMessageHelper.escape(buf, machineName);
        buf.append(":");
        CalMessageHelper.escape(buf, machineIp);
        buf.append("\r\n");

        buf.append("Environment: ");
        CalMessageHelper.escape(buf, environment);
        buf.append("\r\n");

        buf.append("Label: ");
        CalMessageHelper.escape(buf, codeLabel);
        buf.append(";***;");
        CalMessageHelper.escape(buf, xslLabel);
        buf.append("\r\n");

        buf.append("Start: ").append(startTimeStr).append("\r\n");

        final String headerString = buf.toString();
        return headerString;

    }

    /**
     * Builds (and returns) a new ICalMessage object which can be used to write
     * a SQL message into CAL.  The object stores off the sql and sqlId params; the
     * sqlId is converted into bytes when putInBuffer is invoked.
     *
     * @param sql The SQL statement to log
     * @param sqlId A long that is associated with the 'sql' param
     * @return ICalMessage
     */
    public static ICalMessage buildSqlData2(String sql, long sqlId) {
        final ICalMessage message = new SqlDataMessage(sql, sqlId);
        return message;
    }

    /** The implementation of a special "SqlDataMessage".  This object
     * writes SQL data as '$', the sqlId, a tab and the SQL text.
     */
    static class SqlDataMessage implements ICalMessage {
        final String m_sql;
        final long m_sqlId;
        final int m_length;

        public SqlDataMessage(String sql, long sqlId) {
            m_sql = sql;
            m_sqlId = sqlId;
            // Reserves 22 chars for the id and tab. A long is at most 20 chars with its sign, plus
            // the tab and '$'. The count is in chars of the SQL, not UTF-8 bytes, so it is only a
            // size hint. A null sql throws here.
            m_length=22 + sql.length(); //22 is to accommodate the id and the tab char
        }

        public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder) {
            buf.put(SQL_HEADER_BYTE);
            // Each encode is followed by flush and reset so the same encoder can start a fresh
            // input. If the buffer fills, the encoder stops writing, and the caller's overflow
            // handling covers a put that overflows.
            encoder.encode(CharBuffer.wrap(String.valueOf(m_sqlId)), buf, true);
            encoder.flush(buf);
            encoder.reset();

            buf.put((byte) '\t');
            encoder.encode(CharBuffer.wrap(m_sql),buf, true);
            encoder.flush(buf);
            encoder.reset();
        }

        public void putInBuffer(StringBuilder buf) {
            buf.append(SQL_HEADER_CHAR);
            buf.append(String.valueOf(m_sqlId));
            buf.append('\t');
            buf.append(m_sql);
        }

        @Override
        public String toString() {
            // size() serves only as the initial capacity.
            StringBuilder buf = new StringBuilder(this.size());
            putInBuffer(buf);
            String rc = buf.toString();
            return rc;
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
     * Converts an {@link com.ebay.kernel.cal.ICalMessage} to a byte buffer
     *
     * @param message The CAL message
     * @param threadId The thread id for this message
     * @param startTimeMs Current start time in ms
     *
     * @return The buffer of generated bytes.
     */
    public static ByteBuffer buildMessage(ICalMessage message, long threadId,
            long startTimeMs) {
        ByteBuffer buffer = getBuffer();
        buildMessage(message, threadId, startTimeMs, buffer);
        return buffer;
    }

    /**
     * Converts an {@link com.ebay.kernel.cal.ICalMessage} to a byte buffer
     *
     * @param message The CAL message
     * @param threadId The thread id for this message
     * @param startTimeMs Current start time in ms
     * @param result Byte buffer to place binary data (populated)
     */
    public static void buildMessage(ICalMessage message, long threadId,
            long startTimeMs, ByteBuffer result) {
        // The timestamp is written in whole seconds and truncated to an int. For example,
        // 1500000000123 ms gives 1500000000.
        long startTime = startTimeMs / 1000;

        //First WORD : Thread ID (4 bytes)
        result.putInt((int) threadId);

        //Second WORD : TimeStamp
        result.putInt((int) startTime);

        //Third WORD : placeholder for the body length, filled in below
        result.putInt(-1);

        CharsetEncoder encoder = getCharsetEncoder();
        try {
            // An overflow leaves the body cut at the buffer end. The CR-LF placement below still
            // terminates the message.
            message.putInBuffer(result, encoder);
        }
        catch (BufferOverflowException e) {
            // message is truncated at the end of the buffer
        }

        // With the buffer full, the last two body bytes are overwritten by CR-LF so the message
        // always ends with the separator.
        if (result.remaining() <= 0) {
            // no room for the line separator fields; replace last bytes
            // in the message with the line separator bytes (ie CR/LF)
            result.put(result.capacity() - 2, LINE_SEPERATOR[0]);
            result.put(result.capacity() - 1, LINE_SEPERATOR[1]);
        }
        else if (result.remaining() == 1) {
            // overwrite the last message byte with CR, and put LF in the last free position
            result.put(result.capacity() - 2, LINE_SEPERATOR[0]);
            result.put(LINE_SEPERATOR[1]);
        }
        else {
            result.put(LINE_SEPERATOR);
        }

        // Body length counts the bytes written after the 12-byte header, including CR-LF. For
        // example, a 10-byte body gives 4108 - 12 - 4086 = 12.
        int len = result.capacity() - HEADER_SIZE - result.remaining();

        //Backup and put the real length of the string
        result.putInt(8, len);

        result.flip();
    }


    final static Charset UTF8_CHARSET = Charset.forName("utf-8");

    /**
     * One encoder per thread, because CharsetEncoder is stateful and not thread-safe.
     */
    private final static ThreadLocal<CharsetEncoder> s_charsetEncoder = new ThreadLocal<CharsetEncoder>() {
        @Override
        protected CharsetEncoder initialValue() {
         return UTF8_CHARSET.newEncoder();
      }
    };

    private static CharsetEncoder getCharsetEncoder() {
        CharsetEncoder encoder = s_charsetEncoder.get();
        encoder.reset();
        return encoder;
    }

    /**
     * The buffer is reused per thread. The ByteBuffer returned by buildMessage(message, ...) is
     * overwritten by the next call on the same thread, so callers must consume it first.
     */
    private final static ThreadLocal<ByteBuffer> s_byteBuffer = new ThreadLocal<ByteBuffer>() {
        @Override
        protected ByteBuffer initialValue() {
         return ByteBuffer.allocate(BYTE_BUFFER_SIZE);
      }
    };

    private static ByteBuffer getBuffer() {
        ByteBuffer buf = s_byteBuffer.get();
        buf.clear();
        return buf;
    }
}
