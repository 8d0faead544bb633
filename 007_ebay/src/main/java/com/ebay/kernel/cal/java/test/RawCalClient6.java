package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.cal.java.CalEncoder;
import com.ebay.kernel.cal.java.InternalCalLogger;
import com.ebay.kernel.cal.java.RawCalClient;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Client that batches encoded frames in one shared buffer and sends from the thread calling
 * write(), under the instance lock; what is left in the buffer is sent at disconnect.
 */
public class RawCalClient6 extends RawCalClient implements ICalService {

	final int BUFFER_SIZE = 4108;
	
	final ByteBuffer m_socketBuffer;
	
	public RawCalClient6(CalClientConfigBean config) {
		super(config);
		
		m_socketBuffer = ByteBuffer.allocate(BUFFER_SIZE*4);
	}

	@Override
	public boolean write(ICalMessage message) {
		
		ByteBuffer buffer = CalEncoder.buildMessage(message, getCalThreadId(), m_config.getStartTime());
		
		synchronized (this) {
			// The lock is needed because put(), flip() and clear() change the buffer's position
			// and limit, which concurrent writers would corrupt.
			m_socketBuffer.put(buffer);

			// Keeping at least 4108 bytes free means the next frame always fits in the 16432-byte
			// buffer.
			if (m_socketBuffer.remaining() < BUFFER_SIZE) {
				m_socketBuffer.flip();

				do {
					try {
						m_channel.write(m_socketBuffer);
					} catch (IOException e) {
						InternalCalLogger.error("unable to write message",
								e.getClass().toString(), e.getMessage());
						// drop the buffered messages and continue
						break;
					}
				} while (m_socketBuffer.hasRemaining());

				m_socketBuffer.clear();
			}
		}
		
		return true;
	}

	/**
	 * Sends the frames still in the shared buffer before the connection is closed.
	 */
	@Override
	public synchronized void disconnect() {
		m_socketBuffer.flip();
		while (m_socketBuffer.hasRemaining()) {
			try {
				m_channel.write(m_socketBuffer);
			} catch (IOException e) {
				InternalCalLogger.error("unable to write message",
						e.getClass().toString(), e.getMessage());
				break;
			}
		}
		m_socketBuffer.clear();
		super.disconnect();
	}
}
