/*
 * Holds one framed message: its thread ID, start time, declared length and raw body bytes. The
 * body is decoded as UTF-8 on first request and then cached. Messages built by createMesage from a
 * string carry that string from the start, so they are never decoded.
 */
package com.ebay.kernel.cal.java.test.server;

import java.io.UnsupportedEncodingException;

public class CalNetworkMessage {
	static final String STRING_ENCODING = "utf-8";

	private final int m_threadId;
    private final int m_startTime;
    private final int m_messageLength;
    private final byte[] m_messageBytes;
    private String m_messageString;

    public CalNetworkMessage(int threadId, int startTime, int messageLength, byte[] messageBytes) {
        m_threadId = threadId;
        m_startTime = startTime;
		m_messageLength = messageLength;
		m_messageBytes = messageBytes;
        // Fields are assigned before the check, but a mismatch still throws from the constructor,
        // so no object with unequal length and array size is returned.
        if(messageLength != messageBytes.length) {
            throw new RuntimeException("message length of " + messageLength + " does not match byte array length of " + messageBytes.length);
        }
	}

	private CalNetworkMessage(int threadId, int startTime, int messageLength, byte[] messageBytes, String messageString) {
        this(threadId, startTime, messageLength, messageBytes);
		m_messageString = messageString;
	}

	public static CalNetworkMessage createMesage(int threadId, int startTime, String message) {
        final byte[] messageBytes;
        try {
            // The length is the UTF-8 byte count, not the character count; for example, "é\r\n" is
            // 3 characters but 4 bytes.
            messageBytes = message.getBytes(STRING_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        final CalNetworkMessage networkMessage = new CalNetworkMessage(threadId, startTime, messageBytes.length, messageBytes, message);
        return networkMessage;
	}
	
	public byte[] getMessageBytes() {
		return m_messageBytes;
	}
	public int getMessageLength() {
		return m_messageLength;
	}

	/**
	 * synchronized so that the lazy decode and the caching of m_messageString happen under the
	 * object's lock.
	 */
	public synchronized String getMessageString() {
		if(m_messageString == null) {
            try {
                m_messageString = new String(m_messageBytes, STRING_ENCODING);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
		}
		return m_messageString;
	}

    public int getStartTime() {
        return m_startTime;
    }

    public int getThreadId() {
        return m_threadId;
    }

	@Override
	public String toString() {
		String messageString = getMessageString();
		return "threadId="+m_threadId + ",startTime="+m_startTime+",msgLen="+m_messageLength + ",str(len="+messageString.length() + ")=" + messageString;
	}
}
