package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.cal.java.CalEncoder;
import com.ebay.kernel.cal.java.InternalCalLogger;
import com.ebay.kernel.cal.java.RawCalClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Client that queues messages unencoded and lets one daemon thread encode them and send them in
 * batches of 20.
 */
public class RawCalClient4 extends RawCalClient implements ICalService {

	final BlockingQueue<ICalMessage> m_messageQueue;

	final AtomicBoolean m_alive = new AtomicBoolean(true);
	
	final Thread m_messageWriterThread;
	
	public RawCalClient4(CalClientConfigBean config) {
		this(config, 5000);
	}
	
	public RawCalClient4(CalClientConfigBean config, int arraySize) {
		super(config);
		
		m_messageQueue = new ArrayBlockingQueue<ICalMessage>(arraySize);
		
		m_messageWriterThread = new Thread() {
			@Override
			public void run() {
				writeMessages();
			}
		};
		m_messageWriterThread.setDaemon(true);
		m_messageWriterThread.start();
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
		
		try {
			m_messageQueue.put(message);
			return true;
		} catch (InterruptedException ex ) {
			InternalCalLogger.error("unable to put message in queue", ex.getMessage());
			return false;
		}
	}

	private void writeMessages() {
		int maxMessagesToBuffer = 20;
		List<ICalMessage> messages = new ArrayList<ICalMessage>(maxMessagesToBuffer);

		// 20 frames of up to 4108 bytes each fit without overflow.
		ByteBuffer socketBuffer = ByteBuffer.allocate(4108*maxMessagesToBuffer);
		
		while (m_alive.get()) {
			try {
				ICalMessage message = m_messageQueue.poll(500, TimeUnit.MILLISECONDS);
				if ( message == null ) {
					// nothing on queue, send any partial batch, then check m_alive flag
					if ( !messages.isEmpty() ) {
						sendMessages(messages, socketBuffer);
					}
					continue;
				}
				
				messages.add(message);
				
				// Messages are sent when 20 are waiting; fewer are sent when the queue goes idle
				// or when m_alive goes false.
				if ( messages.size() >= maxMessagesToBuffer ) {
					sendMessages(messages, socketBuffer);
				}
				
			} catch (InterruptedException e) {
				// if this interrupted exception is the result of a call to disconnect(), then
				// the thread will exit through the while loop
				continue;
			}
		}
		do {
			m_messageQueue.drainTo(messages, maxMessagesToBuffer - messages.size());
			if ( !messages.isEmpty() ) {
				sendMessages(messages, socketBuffer);
			}
		} while ( !m_messageQueue.isEmpty() );
	}
	
	private void sendMessages(List<ICalMessage> messages, ByteBuffer buffer) {
		
		buffer.clear();
		
		for ( ICalMessage message : messages ) {
			ByteBuffer messageBuffer = CalEncoder.buildMessage(message, getCalThreadId(), m_config.getStartTime());
			// Each message is encoded here, on the writer thread, not on the thread that called
			// write().
			buffer.put(messageBuffer);
		}
		
		// switch to writing mode
		buffer.flip();
		
		// write the buffer
		try {
			// A single write() call may send only part of the batch, so write until all is sent.
			while ( buffer.hasRemaining() ) {
				m_channel.write(buffer);
			}
		} catch (IOException e) {
			// TODO:  exception handling to support testing negative use cases
			throw new RuntimeException(e);
		}
		
		// clear the now sent messages		
		messages.clear();
	}
}
