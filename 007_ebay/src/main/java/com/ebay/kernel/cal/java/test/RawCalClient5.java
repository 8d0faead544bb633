package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.cal.java.CalEncoder;
import com.ebay.kernel.cal.java.InternalCalLogger;
import com.ebay.kernel.cal.java.RawCalClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Like RawCalClient2, but the writer copies frames into an 8216-byte socket buffer and sends them
 * once fewer than 4108 bytes remain free, or once no frame has come for 500 ms.
 */
public class RawCalClient5 extends RawCalClient implements ICalService {

	final BlockingQueue<ByteBuffer> m_messageQueue;

	final MemoryPool<ByteBuffer> m_bufferMemoryPool;
	
	final AtomicBoolean m_alive = new AtomicBoolean(true);
	
	final Thread m_messageWriterThread;
	
	public RawCalClient5(CalClientConfigBean config) {
		this(config, 5000);
	}
	
	public RawCalClient5(CalClientConfigBean config, int arraySize) {
		super(config);
		
		m_messageQueue = new ArrayBlockingQueue<ByteBuffer>(arraySize);
		
		// start the message writer
		m_messageWriterThread = new Thread() {
			@Override
			public void run() {
				writeMessages();
			}
		};
		m_messageWriterThread.setDaemon(true);
		m_messageWriterThread.start();
		
		// mem pool is sized along with messageQueue
		m_bufferMemoryPool = new MemoryPool<ByteBuffer>(arraySize, false);
		
		// load up the memory pool
		for ( int i = 0; i < arraySize; i++ ) {
			// Each pooled buffer holds one frame of at most 4108 bytes.
			m_bufferMemoryPool.add(ByteBuffer.allocate(4108));
		}
	}

	@Override
	public void disconnect() {
		m_alive.set(false);
		try {
			m_messageWriterThread.join();
		} catch (InterruptedException e) {
			InternalCalLogger.error("unable to join messageWriterThread", e.getMessage());
		}
		super.disconnect();
	}
	
	@Override
	public boolean write(ICalMessage message) {
		
		if ( message == null) {
			return false;
		}
		
		// grab a buffer from the mem pool
		ByteBuffer buffer = m_bufferMemoryPool.get();
		
		// clear this buffer for writing
		buffer.clear();
		
		CalEncoder.buildMessage(message, getCalThreadId(), m_config.getStartTime(), buffer);
		
		try {
			m_messageQueue.put(buffer);
			return true;
		} catch (InterruptedException ex ) {
			InternalCalLogger.error("unable to put message in queue", ex.getMessage());
			return false;
		}
	}

	private void writeMessages() {
		
		int bufferSize = 4108;
		
		ByteBuffer socketBuffer = ByteBuffer.allocate(bufferSize*2);
		
		socketBuffer.clear();
		
		while (m_alive.get() || !m_messageQueue.isEmpty()) {
			try {
				ByteBuffer buffer = m_messageQueue.poll(500, TimeUnit.MILLISECONDS);
				if ( buffer == null && m_alive.get() && socketBuffer.position() == 0 ) {
					// nothing on queue or buffered, before continuing, check m_alive flag
					continue;
				}
				
				if ( buffer != null ) {
					// Copying the frame first lets the pooled buffer go back to the pool at once,
					// before any socket write.
					socketBuffer.put(buffer);
					
					// return this buffer to the pool
					m_bufferMemoryPool.add(buffer);
				}
				
				// For example, after one 4000-byte frame 4216 bytes remain and nothing is sent; a
				// second frame, or a poll that finds the queue empty, triggers the send. After
				// disconnect, queued and buffered frames are sent before the writer ends.
				if ( buffer == null || socketBuffer.remaining() < bufferSize || !m_alive.get() ) {
				
					
					socketBuffer.flip();
					// If write() throws, the rest of the buffered frames are dropped.
					do {
						try {
							m_channel.write(socketBuffer);
						} catch (IOException e) {
							InternalCalLogger.error("unable to write message", e.getClass().toString(), e.getMessage() );
							// drop the message and continue
							break;
						}
					}
					while ( socketBuffer.hasRemaining() );
					
					socketBuffer.clear();
				}
				
				
				
			} catch (InterruptedException e) {
				// if this interrupted exception is the result of a call to disconnect(), then
				// the thread will exit through the while loop
				continue;
			}
		}
	}

}
