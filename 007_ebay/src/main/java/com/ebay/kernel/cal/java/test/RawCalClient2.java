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
 * Client where write() encodes the message into a pooled buffer and a daemon thread sends each
 * buffer on its own.
 */
public class RawCalClient2 extends RawCalClient implements ICalService {

	final BlockingQueue<ByteBuffer> m_messageQueue;

	final MemoryPool<ByteBuffer> m_bufferMemoryPool;
	
	final AtomicBoolean m_alive = new AtomicBoolean(true);
	
	final Thread m_messageWriterThread;
	
	public RawCalClient2(CalClientConfigBean config) {
		this(config, 5000);
	}
	
	public RawCalClient2(CalClientConfigBean config, int arraySize) {
		super(config);
		
		// The queue and the pool share the same size, so the pool's get() caps how many encoded
		// messages can be waiting at once.
		m_messageQueue = new ArrayBlockingQueue<ByteBuffer>(arraySize);
		
		// start the message writer
		m_messageWriterThread = new Thread() {
			@Override
			public void run() {
				writeMessages();
			}
		};
		m_messageWriterThread.setDaemon(true);
		// The writer starts before the pool is filled; it only polls the queue, which stays empty
		// until write() is called.
		m_messageWriterThread.start();
		
		// mem pool is sized along with messageQueue
		m_bufferMemoryPool = new MemoryPool<ByteBuffer>(arraySize, false);
		
		// load up the memory pool
		for ( int i = 0; i < arraySize; i++ ) {
			// 4108 is 12 header bytes plus a 4096-byte payload, the largest frame the test server
			// reads.
			m_bufferMemoryPool.add(ByteBuffer.allocate(4108));
		}
	}

	@Override
	public void disconnect() {
		// The flag is cleared first so the writer leaves its loop within one 500 ms poll timeout
		// and join() returns.
		m_alive.set(false);
		super.disconnect();
		try {
			m_messageWriterThread.join();
		} catch (InterruptedException e) {
			InternalCalLogger.error("unable to join messageWriterThread", e.getMessage());
		}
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
		
		// Encodes into the pooled buffer; the writer thread returns that buffer to the pool after
		// sending it.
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
		while (m_alive.get()) {
			try {
				// A timed poll lets the loop recheck m_alive at least every 500 ms.
				ByteBuffer buffer = m_messageQueue.poll(500, TimeUnit.MILLISECONDS);
				if ( buffer == null ) {
					// nothing on queue, before continuing, check m_alive flag
					continue;
				}
				
				try {
					// A single write() call may send only part of the buffer, so write until all is sent.
					while ( buffer.hasRemaining() ) {
						m_channel.write(buffer);
					}
				} catch (IOException e) {
					InternalCalLogger.error("unable to write message", e.getClass().toString(), e.getMessage() );
					// drop the message and continue
				}
				
				// return this buffer to the pool
				m_bufferMemoryPool.add(buffer);
				
			} catch (InterruptedException e) {
				// if this interrupted exception is the result of a call to disconnect(), then
				// the thread will exit through the while loop
				continue;
			}
		}
	}
}
