package com.ebay.kernel.calwrapper;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.ICalMessage;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * mock CAL service to capture CAL messages.
 */
public class CaptureCalService extends CalServiceFactory.NullCalService
{
	/**
	 * Shared with m_messageIterator below, so both getters and iteration read this one list.
	 */
	final List<CalNetworkMessage> m_messages = new ArrayList<CalNetworkMessage>();
	final CalNetworkMessageIterator m_messageIterator = new CalNetworkMessageIterator(m_messages);
	private final List<ByteBuffer> m_buffers = new java.util.ArrayList<ByteBuffer>();

	
	/**
	 * implementation of ICalService needed by the ClsLogOutputHelper
	 */

	@Override
	public boolean write(ICalMessage message)
	{
		// Each message is captured twice: as text, turned into a CalNetworkMessage by add, and as
		// encoded bytes kept in m_buffers.
		StringBuilder buf = new StringBuilder(message.size());
		message.putInBuffer(buf);
		String strMessage = buf.toString();
		add(strMessage);
		
		// The capacity is message.size() times the most UTF-8 bytes per char. The buffer is not
		// flipped, so its position stays just after the written bytes.
		java.nio.charset.CharsetEncoder encoder = UTF8_CHARSET.newEncoder();
		ByteBuffer byteBuffer = ByteBuffer.allocate(message.size() * (int) Math.ceil(encoder.maxBytesPerChar()));
		message.putInBuffer(byteBuffer, encoder);
		m_buffers.add(byteBuffer);

		
		System.out.println(message.toString());
		return true;
	}

	public List<CalNetworkMessage> getMessages()
	{
		return m_messages;
	}
	
	public List<ByteBuffer> getByteBuffers()
	{
		return m_buffers;
	}
	
	@Override
	public long hashSqlStatement(String sql) {
		// Null or empty SQL hashes to -1, the same value writeSQLStmt returns when CAL is off.
		if (sql == null || sql.length() == 0)
		    return -1;
		    return sql.hashCode();
	}
	
	protected void add(String message)
	{
		// Each captured entry ends with CRLF, like a network line.
		final String data = message + "\r\n";
		CalNetworkMessage calNetworkMessage = CalNetworkMessage.createMesage(getCalThreadId(), 0, data);
		m_messages.add(calNetworkMessage);
	}
	
	/**
	 * Messages from other CAL threads are consumed and dropped while searching, so they are lost
	 * to later calls.
	 */
	public CalNetworkMessage getNextMessageForCurrentThread()
	{
		CalNetworkMessage message;
		
		do
		{
			//check the CAL thread id!
			message = m_messageIterator.next();
		}while(message.getThreadId() != getCalThreadId());
		
		return message;
	}	
	
	public CalNetworkMessage getNextMessage()
	{
		return m_messageIterator.next();
	}	

	final static Charset UTF8_CHARSET = Charset.forName("utf-8");

}
