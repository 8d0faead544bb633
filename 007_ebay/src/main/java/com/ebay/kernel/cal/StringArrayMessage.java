package com.ebay.kernel.cal;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * StringArrayMessage - an ICalMessage that's a series of strings
 * 
 * This message is very low level and can be used to build a message that isn't
 * normalized.
 * 
 * 
 */
public class StringArrayMessage implements ICalMessage
{
	final CharSequence[]	m_items;
	final int				m_length;

	public StringArrayMessage (CharSequence... items)
	{
		m_items = items;

		int len = 0;
		// A null item makes this throw; size() is the raw character total with no escaping or
		// separators.
		for (CharSequence item : items)
			len += item.length();
		m_length = len;
	}

	public void putInBuffer (ByteBuffer buf, CharsetEncoder encoder)
	{
		// Items are written as they are, with no escaping or tabs between them. Once the buffer
		// fills, the remaining items are skipped and the message is cut short.
		for (CharSequence item : m_items)
		{
			CoderResult result = encoder.encode(CharBuffer.wrap(item), buf, true);
			if (CoderResult.OVERFLOW.equals(result))
				break;
		}
		// The encoder is flushed but not reset, so the caller has to reset it before using it
		// again.
		encoder.flush(buf);
	}

	public void putInBuffer (StringBuilder buf)
	{
		for (CharSequence item : m_items)
		{
			buf.append(item);
		}
	}

	@Override
    public String toString ()
	{
		StringBuilder buf = new StringBuilder(size());
		putInBuffer(buf);
		String str = buf.toString();
		return str;
	}

    public String messageClass()
    {
        return null;
    }

    public String messageType()
    {
        return null;
    }

    public int size()
    {
        return m_length;
    }
}
