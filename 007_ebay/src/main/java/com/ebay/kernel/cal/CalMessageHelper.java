/*
 * Builds timestamped messages and turns them into text, either appended to a StringBuilder or
 * encoded through a CharsetEncoder into a ByteBuffer. The factory methods pick a message subclass.
 * Each subclass writes its class prefix and then hands off to AbstractMessage, which writes the
 * time of day, a tab, and the type, name, status and data fields, each escaped by escape and
 * joined by tabs. Each message computes its size once at construction, and the ByteBuffer path
 * uses that size to allocate its scratch CharBuffer. The caller's CharsetEncoder is reset after
 * each encoding so one encoder can serve every field group and every message.
 */
package com.ebay.kernel.cal;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;

/**
 * Helper class for cal messages
 *
 */
public class CalMessageHelper
{
    public static final String	CHARSET_ENCODING		= "UTF8";

    /**
     * Each marker below exists as a char, a byte and a String: the char is appended to a
     * StringBuilder, the byte is written straight into a ByteBuffer without going through the
     * encoder, and the String is what messageClass returns where the subclasses use it.
     */
    public static final char	EQUALS					= '=';
    public static final byte	EQUALS_BYTE				= '=';
    public static final char	TAB_CHAR				= '\t';
    public static final byte	TAB_BYTE				= '\t';
    public static final String	TAB						= "\t";
    public static final String	UNSET					= "unset";

    public static final String	ZERO					= "0";

    public static final char	DATA_PREFIX_CHAR		= 'F';
    public static final byte	DATA_PREFIX_BYTE		= 'F';
    public static final String	DATA_PREFIX				= "F";

    public static final char	ATOMIC_TRANSACTION_PREFIX_CHAR	= 'A';
    public static final byte	ATOMIC_TRANSACTION_PREFIX_BYTE	= 'A';
    public static final String	ATOMIC_TRANSACTION_PREFIX		= "A";

    public static final char	BEGIN_TRANSACTION_PREFIX_CHAR	= 't';
    public static final byte	BEGIN_TRANSACTION_PREFIX_BYTE	= 't';
    public static final String	BEGIN_TRANSACTION_PREFIX		= "t";

    public static final char	END_TRANSACTION_PREFIX_CHAR		= 'T';
    public static final byte	END_TRANSACTION_PREFIX_BYTE		= 'T';
    public static final String	END_TRANSACTION_PREFIX			= "T";

    public static final char	EVENT_PREFIX_CHAR		= 'E';
    public static final byte	EVENT_PREFIX_BYTE		= 'E';
    public static final String	EVENT_PREFIX			= "E";

    public static final char	HEARTBEAT_PREFIX_CHAR	= 'H';
    public static final byte	HEARTBEAT_PREFIX_BYTE	= 'H';
    public static final String	HEARTBEAT_PREFIX		= "H";

    /**
     * Written in place of a null message class on the byte path, so the output matches the "null"
     * text that StringBuilder.append produces for a null String; its length, 4, is also what a
     * null class counts toward size.
     */
    public static final byte[]	NULL_STRING_BYTES		= new byte[] { 'n', 'u', 'l', 'l' };

    public static final String	NULL_STRING				= "null";

    /**
     * The only builder that takes both the time and an arbitrary class string from the caller; the
     * others construct a new CalTimeOfDay themselves, and their class prefix is fixed by the
     * subclass.
     */
    public static ICalMessage buildMessage (String messageClass, CalTimeOfDay time, String type, String name, String status,
        CharSequence data)
    {
        GenericMessage message = new GenericMessage(messageClass, time, type, name, status, data);
        return message;
    }

    public static ICalMessage buildHeartBeatMessage (String type, String name, String status, CharSequence data)
    {
        return new HeartbeatMessage(new CalTimeOfDay(), type, name, status, data);
    }

    public static ICalMessage buildEventMessage (String type, String name, String status, CharSequence data)
    {
        return new EventMessage(new CalTimeOfDay(), type, name, status, data);
    }

    public static ICalMessage buildThreadDestroyEventMessage (String type, String name, String status, CharSequence data)
    {
        return new ThreadDestroyEventMessage(new CalTimeOfDay(), type, name, status, data);
    }

    /**
     * Copies srcString into buf, turning each newline, form feed, carriage return, tab, vertical
     * tab and backslash into a backslash and a letter, so a raw tab in a field is never mistaken
     * for a field separator; for example a, tab, b becomes a, backslash, t, b. Backslash itself is
     * doubled so a literal backslash followed by t stays distinct from an escaped tab. A null
     * source appends nothing, so a null field shows up as an empty field between two tabs.
     */
    public static void escape (StringBuilder buf, CharSequence srcString)
    {
        if (srcString == null)
            return;

        int srcLen = srcString.length();
        for (int srcIndex = 0; srcIndex < srcLen; srcIndex++)
        {
            char c = srcString.charAt(srcIndex);

            switch (c)
            {
                case '\n' :
                    buf.append('\\');
                    buf.append('n');
                    break;
                case '\f' :
                    buf.append('\\');
                    buf.append('f');
                    break;
                case '\r' :
                    buf.append('\\');
                    buf.append('r');
                    break;
                case '\t' :
                    buf.append('\\');
                    buf.append('t');
                    break;
                // 0xB is the vertical tab, escaped as backslash v.
                case 0xB :
                    buf.append('\\');
                    buf.append('v');
                    break;
                case '\\' :
                    buf.append('\\');
                    buf.append('\\');
                    break;
                default :
                    buf.append(c);
                    break;
            }
        }
    }

    /**
     * Same mapping as the StringBuilder version, but a CharBuffer has fixed capacity and its
     * append throws BufferOverflowException when full, so callers allocate for the worst case of
     * two chars per source char.
     */
    public static void escape (CharBuffer buf, CharSequence srcString)
    {
        if (srcString == null)
            return;

        int srcLen = srcString.length();
        for (int srcIndex = 0; srcIndex < srcLen; srcIndex++)
        {
            char c = srcString.charAt(srcIndex);

            switch (c)
            {
                case '\n' :
                    buf.append('\\');
                    buf.append('n');
                    break;
                case '\f' :
                    buf.append('\\');
                    buf.append('f');
                    break;
                case '\r' :
                    buf.append('\\');
                    buf.append('r');
                    break;
                case '\t' :
                    buf.append('\\');
                    buf.append('t');
                    break;
                case 0xB :
                    buf.append('\\');
                    buf.append('v');
                    break;
                case '\\' :
                    buf.append('\\');
                    buf.append('\\');
                    break;
                default :
                    buf.append(c);
                    break;
            }
        }
    }

    /**
     * Holds the fields shared by every message and writes the layout common to all of them;
     * subclasses write their own class prefix first and supply size, which needs to count at least
     * the field characters for the byte path's buffer sizing to hold.
     */
    static abstract class AbstractMessage implements ICalMessage
    {
        final CalTimeOfDay			m_time;
        final String				m_type;
        final CharSequence			m_name;
        final CharSequence			m_status;
        final CharSequence			m_data;

        public AbstractMessage (CalTimeOfDay time, String type, CharSequence name, CharSequence status, CharSequence data)
        {
            m_time = time;
            m_type = type;
            m_name = name;
            m_status = status;
            m_data = data;
        }

        /**
         * Writes the time and the first tab directly as bytes, then escapes the four fields, with
         * tabs between them, into a scratch CharBuffer and encodes that in one call with
         * endOfInput set to true.
         */
        public void putInBuffer (ByteBuffer buf, CharsetEncoder encoder)
        {
            m_time.putInBuffer(buf);
            buf.put(TAB_BYTE);

            // Twice size() is enough because escaping at most doubles each field char, and size()
            // also counts the class, time and separator chars beyond the fields; for a size of 25
            // the buffer holds 50 chars.
            CharBuffer charBuf = CharBuffer.allocate(size() * 2);
            escape(charBuf, m_type);
            charBuf.append(TAB_CHAR);
            escape(charBuf, m_name);
            charBuf.append(TAB_CHAR);
            escape(charBuf, m_status);
            charBuf.append(TAB_CHAR);
            escape(charBuf, m_data);

            // flip sets the limit to what was appended and moves the position back to zero;
            // without it the encoder would start at the end of the text and read the unwritten
            // tail.
            charBuf.flip();
            encoder.encode(charBuf, buf, true);
            encoder.flush(buf);
            // After flush the encoder refuses another encode until it is reset, so resetting here
            // lets the caller, and GenericMessage, which encodes its class first, reuse the same
            // encoder.
            encoder.reset();
        }

        /**
         * Text twin of the byte path: same fields, escaping and tab layout, appended to the
         * caller's builder after the subclass has appended its prefix.
         */
        public void putInBuffer (StringBuilder buf)
        {
            m_time.putInBuffer(buf);
            buf.append(TAB_CHAR);
            escape(buf, m_type);
            buf.append(TAB_CHAR);
            escape(buf, m_name);
            buf.append(TAB_CHAR);
            escape(buf, m_status);
            buf.append(TAB_CHAR);
            escape(buf, m_data);
        }

        /**
         * Starts the builder at size() chars, which is the unescaped length, so escaped fields may
         * still make it grow.
         */
        @Override
        public String toString ()
        {
            StringBuilder buf = new StringBuilder(size());
            putInBuffer(buf);
            String str = buf.toString();
            return str;
        }

        public abstract String messageClass ();

        public String messageType ()
        {
            return m_type;
        }

        public abstract int size ();

        /**
         * Example: a class length of 1, type "URL", name "home", status "0" and null data give 1 +
         * 11 + 5 + 3 + 4 + 1 + 0 = 25. Null fields count as zero because escape writes nothing for
         * them, and every field is counted unescaped.
         */
        protected static int calcStandardSize (int messageClassNumChars, String type, CharSequence name, CharSequence status,
            CharSequence data)
        {
            // 11 characters for the time of day, 5 for separators
            return messageClassNumChars + 11 + 5 + (type == null ? 0 : type.length())
                + (name == null ? 0 : name.length()) + (status == null ? 0 : status.length()) + (data == null ? 0 : data.length());
        }
    }

    /**
     * Carries a caller-chosen class string instead of a fixed one-letter prefix; a null class is
     * written as the text null on both paths.
     */
    static class GenericMessage extends AbstractMessage
    {
        private final String	m_messageClass;
        private final int		m_numChars;

        public GenericMessage (String messageClass, CalTimeOfDay time, String type, CharSequence name, CharSequence status,
            CharSequence data)
        {
            super(time, type, name, status, data);
            m_messageClass = messageClass;
            // A null class counts as 4 chars, the length of the "null" it will be written as.
            m_numChars = calcStandardSize(messageClass == null ? CalMessageHelper.NULL_STRING_BYTES.length : messageClass.length(),
                type, name, status, data);
        }

        @Override
        public String messageClass ()
        {
            return m_messageClass;
        }

        @Override
        public void putInBuffer (ByteBuffer buf, CharsetEncoder encoder)
        {
            if (m_messageClass == null)
            {
                buf.put(NULL_STRING_BYTES);
            }
            else
            {
                // Encodes the class on its own and resets the encoder before super.putInBuffer
                // runs a second encode with the same encoder.
                encoder.encode(CharBuffer.wrap(m_messageClass), buf, true);
                encoder.flush(buf);
                encoder.reset();
            }
            super.putInBuffer(buf, encoder);
        }

        @Override
        public void putInBuffer (StringBuilder buf)
        {
            buf.append(m_messageClass);
            super.putInBuffer(buf);
        }

        @Override
        public int size ()
        {
            return m_numChars;
        }
    }

    /**
     * Fixes the class to the E prefix, written as a single byte or char before the shared layout;
     * ThreadDestroyEventMessage reads m_numChars, which is why that field is protected.
     */
    static class EventMessage extends AbstractMessage
    {
        protected final int	m_numChars;

        public EventMessage (CalTimeOfDay time, String type, CharSequence name, CharSequence status, CharSequence data)
        {
            super(time, type, name, status, data);
            // The one-letter prefix counts as a single char.
            m_numChars = calcStandardSize(1, type, name, status, data);
        }

        @Override
        public void putInBuffer (ByteBuffer buf, CharsetEncoder encoder)
        {
            buf.put(EVENT_PREFIX_BYTE);
            super.putInBuffer(buf, encoder);
        }

        @Override
        public void putInBuffer (StringBuilder buf)
        {
            buf.append(EVENT_PREFIX_CHAR);
            super.putInBuffer(buf);
        }

        @Override
        public String messageClass ()
        {
            return CalMessageHelper.EVENT_PREFIX;
        }

        @Override
        public int size ()
        {
            return m_numChars;
        }
    }

    /**
     * Same shape as EventMessage, with the H prefix.
     */
    static class HeartbeatMessage extends AbstractMessage
    {
        private final int	m_numChars;

        public HeartbeatMessage (CalTimeOfDay time, String type, CharSequence name, CharSequence status, CharSequence data)
        {
            super(time, type, name, status, data);
            m_numChars = calcStandardSize(1, type, name, status, data);
        }

        @Override
        public void putInBuffer (ByteBuffer buf, CharsetEncoder encoder)
        {
            buf.put(HEARTBEAT_PREFIX_BYTE);
            super.putInBuffer(buf, encoder);
        }

        @Override
        public void putInBuffer (StringBuilder buf)
        {
            buf.append(HEARTBEAT_PREFIX_CHAR);
            super.putInBuffer(buf);
        }

        @Override
        public String messageClass ()
        {
            return CalMessageHelper.HEARTBEAT_PREFIX;
        }

        @Override
        public int size ()
        {
            return m_numChars;
        }
    }

    /**
     * Writes the same E-prefixed layout as EventMessage plus one extra tab after the data field,
     * so both putInBuffer methods repeat the whole layout instead of calling super, whose output
     * ends without that tab.
     */
    static class ThreadDestroyEventMessage extends EventMessage
    {
        public ThreadDestroyEventMessage (CalTimeOfDay time, String type, CharSequence name, CharSequence status,
            CharSequence data)
        {
            super(time, type, name, status, data);
        }

        @Override
        public void putInBuffer (ByteBuffer buf, CharsetEncoder encoder)
        {
            buf.put(EVENT_PREFIX_BYTE);
            m_time.putInBuffer(buf);
            buf.put(TAB_BYTE);

            CharBuffer charBuf = CharBuffer.allocate(size() * 2);
            escape(charBuf, m_type);
            charBuf.append(TAB_CHAR);
            escape(charBuf, m_name);
            charBuf.append(TAB_CHAR);
            escape(charBuf, m_status);
            charBuf.append(TAB_CHAR);
            escape(charBuf, m_data);
            // This trailing tab is the only difference from the inherited layout and is the char
            // that size adds 1 for.
            charBuf.append(TAB_CHAR);

            charBuf.flip();
            encoder.encode(charBuf, buf, true);
            encoder.flush(buf);
            encoder.reset();
        }

        @Override
        public void putInBuffer (StringBuilder buf)
        {
            buf.append(EVENT_PREFIX_CHAR);
            m_time.putInBuffer(buf);
            buf.append(TAB_CHAR);
            escape(buf, m_type);
            buf.append(TAB_CHAR);
            escape(buf, m_name);
            buf.append(TAB_CHAR);
            escape(buf, m_status);
            buf.append(TAB_CHAR);
            escape(buf, m_data);
            buf.append(TAB_CHAR);
        }

        /**
         * Example: type "T", name "n", status "0" and empty data give a standard size of 1 + 16 +
         * 3 = 20, plus 1 for the trailing tab, making 21.
         */
        @Override
        public int size ()
        {
            return m_numChars + 1;
        }
    }
}
