package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.StringMessage;
import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.cal.java.CalEncoder;
import com.ebay.kernel.cal.java.ICalTransactionLevel;
import com.ebay.kernel.cal.java.InternalCalLogger;
import com.ebay.kernel.cal.java.RawCalClient;
import com.ebay.kernel.context.ServerContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * ICalService implementation that writes over an NIO SocketChannel.
 * <p>
 * Messages are accumulated per thread and sent together once the enclosing
 * top-level transaction completes.
 * <p>
 * Rules are: if writing a message at top level, write it. If writing at
 * level 1, queue the message and drain the entire request context when the
 * transaction completes.
 */
public class RawCalClient7 extends RawCalClient implements ICalService {
	/** source of the current thread's transaction level */
	private final ICalTransactionLevel m_transactionLevel;
	/**
	 * Header message built once in the constructor; every new per-thread context starts its queue
	 * with it, so each drain is preceded by the header.
	 */
	private final ICalMessage m_headerMessage;
	
	/** free space below which a buffer is flushed */
	final int BUFFER_SIZE = 4108;
	
	/** shared buffer for network I/O */
	final ByteBuffer m_socketBuffer;
	
	/** per-thread context for per-thread state and resources */
	static class RequestContext {
		/** per-thread buffer for encoding queued messages */
		private ByteBuffer m_byteBuffer = null;
		/**
		 * Pending messages for this thread; index 0 is the header until the first drain clears the
		 * list.
		 */
		final List<ICalMessage> m_messages = new ArrayList<ICalMessage>(15);
		/**
		 * Level at which the most recent message was queued; recorded but not read by this class.
		 */
		int m_lastLevel = 0;

		public RequestContext(ICalMessage headerMessage) {
			m_messages.add(headerMessage);
		}

		public void add(ICalMessage message, int level) {
			m_messages.add(message);
			m_lastLevel = level;
		}

		public ByteBuffer getByteBuffer() {
			if (m_byteBuffer == null) {
				// Allocated lazily on the first drain, so threads that never drain hold no buffer.
				// At 8216 bytes with a flush threshold of 4108; a message that does not fit is
				// preceded by a flush, or sent on its own if it exceeds the whole buffer.
				m_byteBuffer = ByteBuffer.allocate(8216);
			}
			return m_byteBuffer;
		}
	}

	/**
	 * Per-instance ThreadLocal; each thread's context is created on first use and seeded with
	 * m_headerMessage, which is already set by then because it is only read after construction.
	 */
	private final ThreadLocal<RequestContext> s_requestContext = new ThreadLocal<RequestContext>() {
		@Override
		protected RequestContext initialValue() {
			return new RequestContext(m_headerMessage);
		}
	};

	private RequestContext getRequestContext() {
		RequestContext requestContext = s_requestContext.get();
		return requestContext;
	}

	public RawCalClient7(CalClientConfigBean config, ICalTransactionLevel transactionLevel) {
		super(config);
		m_socketBuffer = ByteBuffer.allocate(16432);
		m_transactionLevel = transactionLevel;
		
		String headerString = CalEncoder.buildHeaderString(
				m_config.getPoolname(), 
				m_config.getMachineName(), 
				ServerContext.getHostAddress(), 
				m_config.getEnvironment(), 
				m_config.getCodeBuildLabel(), 
				m_config.getXslBuildLabel(), 
				m_config.getStartTime()
		);
		m_headerMessage = new StringMessage(headerString);

	}
	
	/**
	 * queue the message for writing, but write if top-level or if it's a commit message
	 */
	@Override
	public boolean write(ICalMessage message) {
		// Level 0 means no enclosing transaction, so the message is sent at once together with
		// anything already queued.
		int level = m_transactionLevel.getTransactionLevel();
		RequestContext requestContext = getRequestContext();
		requestContext.add(message, level);
		
		// The current message is queued before this check, so a drain always includes it.
		if (level == 0) {
			drainRequest(requestContext);
		}
		else if (level == 1) {
			// At level 1 only a "T" or "A" message flushes; any other message, including one
			// nested deeper, waits in the queue.
			String messageClass = message.messageClass();
			
			// is commit? write it
			if("T".equals(messageClass) || "A".equals(messageClass)) {
				drainRequest(requestContext);
			}
		}
		
		// else is in transaction but above level 1 -> wait for level 1
		return true;
	}

	/**
	 * Encodes every queued message into the per-thread buffer and hands it to channelWrite
	 * whenever less than BUFFER_SIZE bytes remain free, then sends the rest. The queue is cleared
	 * at the end, so the header goes out only on this thread's first drain.
	 */
	protected void drainRequest(RequestContext requestContext) {
		ByteBuffer buffer = requestContext.getByteBuffer();
		buffer.clear();
		
		for(ICalMessage message : requestContext.m_messages) {
			ByteBuffer messageBuffer = CalEncoder.buildMessage(message, getCalThreadId(), m_config.getStartTime());
			if(messageBuffer.remaining() > buffer.remaining()) {
				buffer.flip();
				channelWrite(buffer);
				buffer.clear();
				if(messageBuffer.remaining() > buffer.remaining()) {
					channelWrite(messageBuffer);
					continue;
				}
			}
			buffer.put(messageBuffer);
			// Flushing once free space falls below 4108 leaves room for most messages; a larger
			// one triggers a flush before it is added.
			if(buffer.remaining() < BUFFER_SIZE) {
				buffer.flip();
				channelWrite(buffer);
				buffer.clear();
			}
		}
		
		// After the flip and clear above, hasRemaining is always true here, so the final flip runs
		// even when nothing was written since the last clear.
		if(buffer.hasRemaining()) {
			buffer.flip();
			channelWrite(buffer);
		}
		
		// Cleared only after every message is handed to channelWrite; write errors are logged
		// rather than thrown, so messages are dropped, not retried.
		requestContext.m_messages.clear();
	}

	/**
	 * Copies into the shared 16432-byte socket buffer and writes it to the channel only once free
	 * space falls below BUFFER_SIZE. Bytes below that point stay buffered until a later call
	 * pushes it over.
	 */
	private void channelWrite(ByteBuffer buffer) {
		// serialize writes so that data from one request is never
		// interleaved with data from another
		synchronized (this) {
			
			do {
				// Copy only as much of the input as fits in the socket buffer's remaining space;
				// the rest is copied after the next flush.
				int savedLimit = buffer.limit();
				buffer.limit(buffer.position() + Math.min(buffer.remaining(), m_socketBuffer.remaining()));
				m_socketBuffer.put(buffer);
				buffer.limit(savedLimit);
				if(m_socketBuffer.remaining() < BUFFER_SIZE) {
					m_socketBuffer.flip();
					
					//
					// write the buffer to the channel
					//
					do {
						try {
						// A failed write is logged and the pending bytes are dropped.
						m_channel.write(m_socketBuffer);
						}
						catch(IOException e) {
							InternalCalLogger.error("unable to write message",e.getClass().toString(),e.getMessage());
							m_socketBuffer.clear();
							buffer.position(buffer.limit());
							return;
						}
					}
					while(m_socketBuffer.hasRemaining());

					m_socketBuffer.clear();
				}
			}
			while(buffer.hasRemaining());
		}
	}

}
