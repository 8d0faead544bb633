/*
 * Buffers log messages in a heap buffer and sends them over a non-blocking TCP channel, either
 * when an incoming message would not fit or from a daemon timer. The buffer switches between
 * filling, where write appends, and draining, where flush has flipped it and sends what the socket
 * accepts. A partial send leaves the channel draining, so writes are dropped until a later flush
 * empties the buffer. finishConnect must succeed before the timer does anything, because the
 * disconnected flag starts true. Buffer access is synchronized on the instance, while the counters
 * are atomics that the timer thread also reads.
 */
package com.ebay.kernel.cal.java;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class BufferedWriteChannel 
{
	/**
	 * WRITE_TO_BUFFER means the buffer holds its position bytes and accepts puts; WRITE_TO_CHANNEL
	 * means it has been flipped and its remaining bytes still have to be sent.
	 */
	enum BufferMode {
		WRITE_TO_BUFFER,
		WRITE_TO_CHANNEL
	};
	
	private static final AtomicLong s_connectionNumber = new AtomicLong();
	/**
	 * Static counters, shared by every channel and used only in log messages.
	 */
	private static final AtomicLong s_totalFlushFailure = new AtomicLong(0);
	private static final AtomicLong s_totalFlushNumber = new AtomicLong(0);

	private final SocketChannel m_channel;
	private final ByteBuffer m_buffer;
	private final int m_flushIntervalMs;
	
	private final long m_connectionNumber;
	
	private final AtomicLong m_goodFlushes = new AtomicLong(0);
	private final AtomicLong m_writeNumber = new AtomicLong(0);
	private final AtomicLong m_bytesWrittenToBuffer = new AtomicLong(0);
	
	private final Timer m_flushTimer;
	private final FlushTask m_flushTask = new FlushTask();
	
	/**
	 * Starts true, so timer ticks return at once until finishConnect succeeds.
	 */
	private final AtomicBoolean m_disconnected = new AtomicBoolean(true);
	 
	/**
	 * Each tick retries at once while draining; while filling, it flushes only if an interval
	 * passed with no new bytes and no good flush, so busy traffic is flushed by write instead.
	 */
	class FlushTask extends TimerTask 
	{
		/**
		 * Values seen on the previous tick; only the timer thread touches them.
		 */
		private long m_lastFlushNumber = 0;
		private long m_lastBytesWrittenToBuffer = 0;
		
		@Override
		public void run() 
		{
			if (m_disconnected.get()) return;
			
			if (m_bufferMode == BufferMode.WRITE_TO_CHANNEL)
			{
				tryFlush();
			}
			else 
			{
				final long bytesWrittenToBuffer = m_bytesWrittenToBuffer.get();
				final long goodFlushNumber = m_goodFlushes.get();
				// flush only if nothing was written or flushed since the last tick
				if (m_lastFlushNumber == goodFlushNumber
					&& m_lastBytesWrittenToBuffer == bytesWrittenToBuffer)
				{
					tryFlush();
				}
				
				// Updated on every tick, so after a busy interval one more quiet interval must
				// pass before the timer flushes.
				m_lastFlushNumber = goodFlushNumber;
				m_lastBytesWrittenToBuffer = bytesWrittenToBuffer;
			}
		}

		/**
		 * A flush error closes the channel, and close cancels this timer, so no further ticks
		 * follow.
		 */
		protected void tryFlush() 
		{
			try 
			{
				flush();
			} 
			catch (IOException e)
			{
				InternalCalLogger.log("flush failed: ", e.toString());
				
				try 
				{
					// force disconnect
					close();
				} 
				catch (IOException e2) 
				{
					InternalCalLogger.log("close after flush failed: ", e2.toString());
				}
			}
		}
	}
	
	private final int m_MaxMessageSize;

	BufferedWriteChannel(InetSocketAddress remoteAddress, int maxMessageSize, int flushIntervalMs) throws IOException
	{
		m_MaxMessageSize = maxMessageSize;
		// Capacity is twice the message limit, for example 8192 bytes for a limit of 4096.
		m_buffer = ByteBuffer.allocate(maxMessageSize*2);
		m_flushIntervalMs = flushIntervalMs;
		SocketChannel channel = SocketChannel.open();
		// In non-blocking mode connect may return before the connection is made, so callers poll
		// finishConnect.
		channel.configureBlocking(false);
		
		channel.connect(remoteAddress);
		m_channel = channel;
		
		m_connectionNumber = s_connectionNumber.addAndGet(1);
		// Daemon thread, so it does not keep the JVM alive; the first tick comes one interval
		// after construction.
		m_flushTimer = new Timer("CAL_channel_flusher-" + m_connectionNumber, true);
		
		// schedule flush
		m_flushTimer.scheduleAtFixedRate(m_flushTask, flushIntervalMs, flushIntervalMs);
		
		m_goodFlushes.set(0);
	}
	
	/**
	 * Once this returns true, timer flushes are enabled.
	 */
	public synchronized boolean finishConnect() throws IOException 
	{
		final boolean ret = m_channel.finishConnect();
		if (ret) m_disconnected.set(false);
		return ret;
	}

	/**
	 * The flush may send only part of the buffer; the socket is still closed, and the timer is
	 * cancelled even if closing the socket throws.
	 */
	public synchronized void close() throws IOException 
	{
		try 
		{
			// write out what the buffer still holds, so messages written just before the close
			// are not lost
			if (m_channel.isConnected()) flush();
		} 
		finally
		{
			try 
			{
				m_channel.close();
			} 
			finally
			{
				m_flushTimer.cancel();
			}
		}
	}
	
	public long connectionNumber()
	{
		return m_connectionNumber;
	}
	
	/**
	 * SO_LINGER on with a zero timeout makes close reset the connection and discard unsent data
	 * instead of a normal shutdown; returns the value read back.
	 */
	public int enableTcpHardClose() throws SocketException 
	{
		final Socket socket = m_channel.socket();
		socket.setSoLinger(true, 0);
		int lingerTimeout = socket.getSoLinger();
		return lingerTimeout;
	}

	public boolean isConnected()
	{
		return m_channel.isConnected();
	}

	public boolean isOpen() 
	{
		return m_channel.isOpen();
	}

	public boolean isConnectionPending() 
	{
		return m_channel.isConnectionPending();
	}

	public void setTcpNoDelay(boolean tcpNoDelay) throws SocketException 
	{
		final Socket socket = m_channel.socket();
		if (socket.getTcpNoDelay() != tcpNoDelay)
		{
			socket.setTcpNoDelay(tcpNoDelay);
		}
	}

	/**
	 * Returns the size the socket reports after setting it, which the OS may have adjusted from
	 * the request.
	 */
	public int setTcpSendBufferSize(int tcpSendBufferSize) throws SocketException 
	{
		final Socket socket = m_channel.socket();

		if (socket.getSendBufferSize() == tcpSendBufferSize)
			return tcpSendBufferSize;

		socket.setSendBufferSize(tcpSendBufferSize);
		final int newBufferSize = socket.getSendBufferSize();
		return newBufferSize;
	}

	private BufferMode m_bufferMode = BufferMode.WRITE_TO_BUFFER;
	
	/**
	 * return number of written bytes
	 * @throws IOException
	 */
	public synchronized int write(ByteBuffer messageToLog) throws IOException 
	{
		m_writeNumber.addAndGet(1);
		
		// While draining, the message is dropped and 0 returned rather than appending to a flipped
		// buffer.
		if (m_bufferMode == BufferMode.WRITE_TO_CHANNEL) {
			InternalCalLogger.error(
					"channel is in wrong mode to write, this is normal if previous flush called from write failed, channel good flush number=", 
					Long.toString(m_goodFlushes.get()), ", flush number=", 
					Long.toString(s_totalFlushNumber.get()), ", channel write number=", 
					Long.toString(m_writeNumber.get()));
			return 0;
		}
		
		final int bytesToWrite = messageToLog.remaining();
		
		// An oversized message is only logged and is still attempted.
		if(bytesToWrite > m_MaxMessageSize)
		{
			InternalCalLogger.error(new StringBuilder()
			.append("ThreadId->").append(Thread.currentThread().getId()).append(":")
			.append("ThreadName->").append(Thread.currentThread().getName()).append(":")
			.append("Message size (in bytes) is ").append(bytesToWrite).append(" is larger than the max size allowed ").append(m_MaxMessageSize)
			.toString());
		}
		
		boolean successfulFlush = false;
		
		int remainingMemBuffer = m_buffer.remaining();
		// Only a complete flush clears the buffer; after a partial one the message is dropped and
		// 0 returned.
		if (remainingMemBuffer < bytesToWrite)
		{
			successfulFlush = flush(); // opportunistic flush hints to go on wire
			
			if (!successfulFlush)
			{
				InternalCalLogger.error(new StringBuilder()
					.append("ThreadId->").append(Thread.currentThread().getId()).append(":")
					.append("ThreadName->").append(Thread.currentThread().getName()).append(":")
					.append("tried to write ").append(bytesToWrite).append(" bytes into ")
					.append("a buffer that only has ").append(remainingMemBuffer).append(" bytes space left")
					.toString());
				return 0;
			}
		}
		
		try 
		{
			// Throws BufferOverflowException, leaving the buffer as it was, if the message still
			// does not fit, for example one larger than the whole capacity.
			m_buffer.put(messageToLog);
		} 
		catch (BufferOverflowException bfe) 
		{
			InternalCalLogger.error(new StringBuilder()
				.append("ThreadId->").append(Thread.currentThread().getId()).append(":")
				.append("ThreadName->").append(Thread.currentThread().getName()).append(":")
				.append("tried to write ").append(bytesToWrite).append(" into ")
				.append("a buffer that only has ").append(m_buffer.remaining()).append("\n")
				.append(bfe.getMessage())
				.toString());
			return 0;
		}
		
		if (messageToLog.hasRemaining())
		{
			InternalCalLogger.error(new StringBuilder()
				.append("tried to write ").append(bytesToWrite).append(" but wrote ")
				.append(messageToLog.remaining())
				.toString());
			return messageToLog.remaining();
		}

		// The timer compares this total between ticks to detect activity.
		m_bytesWrittenToBuffer.addAndGet(bytesToWrite);
		
		return bytesToWrite;
	}
	
	/**
	 * return true if were able to flush the entire buffer, false otherwise
	 * throws IOException if channel not ready to be written
	 */
	public synchronized boolean flush() throws IOException 
	{
		s_totalFlushNumber.addAndGet(1);
		
		if (m_bufferMode == BufferMode.WRITE_TO_BUFFER)
		{
			// An empty buffer counts as success without touching the socket or the good-flush
			// count.
			if (m_buffer.position() <= 0) return true;
			
			// flip sets limit to position and position to 0; the mode stays draining across calls
			// until all bytes are sent, so each later call resumes where the last send stopped.
			m_buffer.flip();
			m_bufferMode = BufferMode.WRITE_TO_CHANNEL;
		}
		
		final int bytesToWrite = m_buffer.remaining();
		
		// A non-blocking write sends only what the socket send buffer takes, possibly nothing.
		m_channel.write(m_buffer);
		final boolean success = ! m_buffer.hasRemaining();
		
		if (success)
		{
			m_goodFlushes.addAndGet(1);
			// Resets position to 0 and limit to capacity for refilling.
			m_buffer.clear();
			m_bufferMode = BufferMode.WRITE_TO_BUFFER;
			
			return true;
		}
		else
		{
			s_totalFlushFailure.addAndGet(1);
			// For example, 6000 bytes to send with 2000 left gives 4000 written.
			final int bytesWritten = bytesToWrite - m_buffer.remaining();
			InternalCalLogger.error(new StringBuilder()
				.append("ThreadId->").append(Thread.currentThread().getId()).append(":")
				.append("ThreadName->").append(Thread.currentThread().getName()).append(":")
				.append("flush fail number").toString(), Long.toString(s_totalFlushFailure.get()), 
				"flush number is", Long.toString(s_totalFlushNumber.get()), 
				"expected to write",Integer.toString(bytesToWrite),
				"but wrote", Integer.toString(bytesWritten),
				", channel good flush number=", Long.toString(m_goodFlushes.get()),
				"\n", InternalCalLogger.toBuffer(new StringBuilder(1024), 
						Thread.currentThread().getStackTrace(), 2));
			return false;
		}
	}	
}
