package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.StringMessage;
import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.cal.java.CalEncoder;
import com.ebay.kernel.cal.java.ICalTransactionLevel;
import com.ebay.kernel.cal.java.RawCalClient;
import com.ebay.kernel.context.ServerContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Client that gathers each thread's messages in a thread-local context and sends them as one batch
 * at a transaction boundary.
 */
public class RawCalClient3 extends RawCalClient implements ICalService {

	private final ICalTransactionLevel m_transactionLevel;

	private final ICalMessage m_headerMessage;

	/**
	 * This class is used to buffer messages that occur between an Event "T" and Event "A".
	 */
	static class RequestContext {

		private ByteBuffer m_byteBuffer = null;
		/**
		 * Every context starts with the header message, so the first batch each thread sends
		 * begins with the header.
		 */
		final List<ICalMessage> m_messages = new ArrayList<ICalMessage>(15);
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
				// Allocated on first use, with room for 20 frames of at most 4108 bytes each.
				m_byteBuffer = ByteBuffer.allocate(4108 * 20);
			}
			return m_byteBuffer;
		}
	}

	public RawCalClient3(final CalClientConfigBean config, ICalTransactionLevel transactionLevel) {
		super(config);
		m_transactionLevel = transactionLevel;
		String headerString = CalEncoder.buildHeaderString(m_config.getPoolname(), m_config.getMachineName(),
				ServerContext.getHostAddress(), m_config.getEnvironment(), m_config.getCodeBuildLabel(),
				m_config.getXslBuildLabel(), m_config.getStartTime());
		m_headerMessage = new StringMessage(headerString);
	}

	@Override
	public boolean write(ICalMessage message) {

		// Level 0 drains at once, level 1 drains only on a "T" or "A" message, and deeper levels
		// keep buffering.
		int level = m_transactionLevel.getTransactionLevel();

		// get the request context
		RequestContext requestContext = getRequestContext();

		requestContext.add(message, level);

		if (level == 0) {
			// if this level is zero (i.e. message occurred outside of a CalT), then drain the request
			// immediately.
			drainRequest(requestContext);
		} else if (level == 1) {
			// at level 1, drain only on a "T" or "A" message
			String messageClass = message.messageClass();
			if ("T".equals(messageClass) || "A".equals(messageClass)) {
				// drain the cache
				drainRequest(requestContext);
			}
		}

		return true;
	}

	protected void drainRequest(RequestContext requestContext) {
		ByteBuffer buffer = requestContext.getByteBuffer();
		buffer.clear();

		for (ICalMessage message : requestContext.m_messages) {
			// build the message into a ByteBuffer
			ByteBuffer messageBuffer = CalEncoder.buildMessage(message, getCalThreadId(), m_config.getStartTime());

			// copy the message to our larger buffer
			buffer.put(messageBuffer);

			// IF we have only enough room for one more message, then write the buffer
			if (buffer.remaining() < 4108) {
				// switch to writing mode
				buffer.flip();
				// Non-blocking channels may write only part of the data, so the loop repeats until
				// the buffer is empty.
				do {
					try {
						m_channel.write(buffer);
					} catch (IOException e) {
						// TODO:  exception handling to support testing negative use cases
						throw new RuntimeException(e);
					}
				} while (buffer.hasRemaining());
				buffer.clear();
			}
		}

		// IF there is anything in the buffer, then write the buffer
		if (buffer.position() > 0) {
			// switch to writing mode
			buffer.flip();
			do {
				try {
					m_channel.write(buffer);
				} catch (IOException e) {
					// TODO:  exception handling to support testing negative use cases
					throw new RuntimeException(e);
				}
			} while (buffer.hasRemaining());
		}

		// clear the now sent messages in the context
		requestContext.m_messages.clear();
	}

	/**
	 * The field is per instance, so each client has its own set of contexts for each thread.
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
}
