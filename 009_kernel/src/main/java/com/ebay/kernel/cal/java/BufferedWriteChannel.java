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

import org.xerial.snappy.Snappy;

/**
 * Buffered write channel that flushes out to the socket when the buffer is full or at fixed time intervals.
 */
public class BufferedWriteChannel {
	/**
	 * Shared across all channels, so connection numbers start at 1 and never repeat within the
	 * JVM. The number also names this channel's flush timer thread.
	 */
	private static final AtomicLong s_connectionNumber = new AtomicLong();

	/*
	 * number of failed flush attempts since startup.
	 */
	private static final AtomicLong s_totalFlushFailure = new AtomicLong(0);
	/*
	 * number of flush attempts since startup.
	 */
	private static final AtomicLong s_totalFlushNumber = new AtomicLong(0);

	private final SocketChannel m_channel;
	private final ByteBuffer m_buffer;
	private final int m_flushIntervalMs;  // will flush at this interval if idle
	private final long m_connectionNumber;  // unique number for this connection
	private boolean m_compressed = false;
	private ByteBuffer m_pendingCompressed;  // compressed frame not yet fully written to the channel

	/*
	 * number of successful flushes since the beginning of time.
	 */
	private final AtomicLong m_goodFlushes = new AtomicLong(0);
	/*
	 * Number of writes since the beginning of this channel (it does not consider flush count).
	 */
	private final AtomicLong m_writeNumber = new AtomicLong(0);
	private final AtomicLong m_bytesWrittenToBuffer = new AtomicLong(0);
	private final Timer m_flushTimer;
	private final FlushTask m_flushTask = new FlushTask();
	/**
	 * Starts true so the timer does nothing until finishConnect succeeds. After close, the
	 * cancelled timer stops the ticks instead.
	 */
	private final AtomicBoolean m_disconnected = new AtomicBoolean(true);
	private final int m_MaxMessageSize;
	class FlushTask extends TimerTask {
		private long m_lastFlushNumber = 0;
		private long m_lastBytesWrittenToBuffer = 0;
		@Override
		public void run() {
			if(m_disconnected.get()) {
				return;
			}
			// While a flipped buffer is still draining, every tick retries the write.
			if(m_bufferMode == BufferMode.WRITE_TO_CHANNEL) {
				// try the flush
				tryFlush();
			} else {
				final long bytesWrittenToBuffer = m_bytesWrittenToBuffer.get();
				final long goodFlushNumber = m_goodFlushes.get();
				// In buffer mode the timer flushes only an idle channel: no good flush and no new
				// bytes since the previous tick. A busy channel is flushed by write when the
				// buffer fills.
				if(m_lastFlushNumber == goodFlushNumber && m_lastBytesWrittenToBuffer == bytesWrittenToBuffer) {
					// no flush since last run and nothing was written to the buffer.
					tryFlush();
				}
				m_lastFlushNumber = goodFlushNumber;
				m_lastBytesWrittenToBuffer = bytesWrittenToBuffer;
			}
		}
		protected void tryFlush() {
			try {
				BufferedWriteChannel.this.flush();
			} catch(IOException e) {
				// the flush failed, so the channel is closed.
				InternalCalLogger.log("flush failed: ", e.toString());
				try {
					// Closing also cancels the timer, so no tick runs after a failed flush.
					BufferedWriteChannel.this.close();
				} catch(IOException e2) {
					InternalCalLogger.log("close after flush failed: ", e2.toString());
				}
			}
		}
	}

	BufferedWriteChannel(InetSocketAddress address, int bufferSize, int flushIntervalMs) throws IOException {
		m_MaxMessageSize = bufferSize;
		// Capacity is twice the message limit, so after a successful flush any message up to 2 *
		// bufferSize fits. With bufferSize 4096 the buffer holds 8192 bytes.
		m_buffer = ByteBuffer.allocate(bufferSize * 2);
		m_flushIntervalMs = flushIntervalMs;
		final SocketChannel channel = SocketChannel.open();
		// A non-blocking connect returns at once; callers poll finishConnect until it reports
		// true.
		channel.configureBlocking(false);
		channel.connect(address);
		m_channel = channel;
		m_connectionNumber = s_connectionNumber.addAndGet(1);
		// Daemon thread, one per channel, so an open channel does not keep the JVM alive.
		m_flushTimer = new Timer("CAL_channel_flusher-" + m_connectionNumber, true);
		// The first run comes one interval after construction. Timer rejects an interval of zero
		// or less with IllegalArgumentException.
		m_flushTimer.scheduleAtFixedRate(m_flushTask, m_flushIntervalMs, m_flushIntervalMs);
		m_goodFlushes.set(0);
	}

	public synchronized boolean finishConnect() throws IOException {
		final boolean success = m_channel.finishConnect();
		if(success) {
			m_disconnected.set(false);
		}
		return success;
	}

	public synchronized void close() throws IOException {
		try {
			m_channel.close();
		} finally {
			// In finally so the timer stops even when closing the socket throws.
			m_flushTimer.cancel();
		}
	}

	public long connectionNumber() {
		return m_connectionNumber;
	}

	public int enableTcpHardClose() throws SocketException {
		final Socket socket = m_channel.socket();
		// A linger of 0 makes close reset the connection and discard unsent data. The value read
		// back is returned.
		socket.setSoLinger(true, 0);
		final int lingerTimeout = socket.getSoLinger();
		return lingerTimeout;
	}

	public boolean isConnected() {
		return m_channel.isConnected();
	}

	public boolean isOpen() {
		return m_channel.isOpen();
	}

	public void setCompression(boolean compression) {
		this.m_compressed = compression;
	}

	public boolean isConnectionPending() {
		return m_channel.isConnectionPending();
	}

	public void setTcpNoDelay(boolean tcpNoDelay) throws SocketException {
		final Socket socket = m_channel.socket();
		if(socket.getTcpNoDelay() != tcpNoDelay) {
			socket.setTcpNoDelay(tcpNoDelay);
		}
	}

	public int setTcpSendBufferSize(int tcpSendBufferSize) throws SocketException {
		final Socket socket = m_channel.socket();
		if(socket.getSendBufferSize() == tcpSendBufferSize) {
			return tcpSendBufferSize;
		} else {
			// The OS may adjust the requested size, so the size read back is returned.
			socket.setSendBufferSize(tcpSendBufferSize);
			final int newBufferSize = socket.getSendBufferSize();
			return newBufferSize;
		}
	}

	/**
	 * Represents if the buffer is in write mode or read mode. Once the buffer is in "read" mode it
	 * has to be drained before we go back to write mode. The flip/clear methods switch the mode.
	 */
	enum BufferMode {
		WRITE_TO_BUFFER,
		WRITE_TO_CHANNEL
	}

	private BufferMode m_bufferMode = BufferMode.WRITE_TO_BUFFER;

	/**
	 * buffer the write and flush when the buffer is full.
	 *
	 * @param buffer
	 *            the data to write. The buffer must not be at EOF.
	 * @return the total size written.
	 * @throws IOException
	 */
	public synchronized int write(ByteBuffer buffer) throws IOException {
		m_writeNumber.addAndGet(1);
		// Until the flipped buffer is fully drained nothing new is accepted. The caller's buffer
		// is left unconsumed and 0 is returned.
		if(m_bufferMode == BufferMode.WRITE_TO_CHANNEL) {
			// this is normal if previous flush failed.  nothing can be written
			// at this point because the buffer still has to be drained to the channel.
			InternalCalLogger
					.error(
							"channel is in wrong mode to write, this is normal if previous flush called from write failed, channel good flush number=",
							Long.toString(m_goodFlushes.get()), ", flush number=",
							Long.toString(s_totalFlushNumber.get()), ", channel write number=",
							Long.toString(m_writeNumber.get()));
			return 0;
		}
		final int bytesToWrite = buffer.remaining();
		// Only logged; the message is still written if it fits.
		if (bytesToWrite > m_MaxMessageSize){
			InternalCalLogger.error("ThreadId->" + Thread.currentThread().getId()
                    + ":" + "ThreadName->" + Thread.currentThread().getName()
                    + ":" +  "Message size (in bytes) is " + bytesToWrite + " is larger than the max size allowed " + m_MaxMessageSize);
		}
		boolean successfulFlush = false;
		final int remainingMemBuffer = m_buffer.remaining();
		if(remainingMemBuffer < bytesToWrite) {
			// try to flush
			successfulFlush = flush();
			if(!successfulFlush) {
				InternalCalLogger.error("ThreadId->" + Thread.currentThread().getId()
						+ ":" + "ThreadName->" + Thread.currentThread().getName()
						+ ":" +  "tried to write " + bytesToWrite + " bytes into " + "a buffer that only has " + remainingMemBuffer
								+ " bytes space left");
				// The caller's buffer is not consumed here, so the same data can be offered again.
				return 0;
			}
		}
		try {
			// Throws without moving either position when the source does not fit, e.g. a message
			// larger than the whole buffer.
			m_buffer.put(buffer);
		} catch (java.nio.BufferOverflowException bfe){
			InternalCalLogger.error("ThreadId->" + Thread.currentThread().getId()
					+ ":" + "ThreadName->" + Thread.currentThread().getName()
					+ ":" +  "tried to write " + bytesToWrite + " into " + "a buffer that only has " + m_buffer.remaining() + "\n"
					+ bfe.getMessage());
			return 0;
		}

		if(buffer.hasRemaining()) {
			// not all of the data made it into the buffer
			InternalCalLogger.error("tried to write " + bytesToWrite + " but wrote " + buffer.remaining());
			return buffer.remaining();
		} else {
			// Feeds the idle check in FlushTask.
			m_bytesWrittenToBuffer.addAndGet(bytesToWrite);
			return bytesToWrite;
		}
	}

	public synchronized boolean flush() throws IOException {
		s_totalFlushNumber.addAndGet(1);
		if(m_bufferMode == BufferMode.WRITE_TO_BUFFER) {
			// An empty buffer counts as success but touches neither the channel nor the good-flush
			// counter.
			if(m_buffer.position() <= 0) {
				// there's nothing to flush
				return true;
			}
			m_buffer.flip();
			m_bufferMode = BufferMode.WRITE_TO_CHANNEL;
		}

		int bytesToWrite = m_buffer.remaining();
		boolean success;
		int bytesWritten;
		// Frames the whole pending buffer as a 4-byte big-endian length followed by a Snappy
		// block. 1000 bytes compressed to 300 go out as 304 bytes.
		if(m_compressed || m_pendingCompressed != null){
			if(m_pendingCompressed == null) {
				final byte[] toWrite = new byte[bytesToWrite];
				m_buffer.get(toWrite);
				final byte[] compressedBytes = new byte[org.xerial.snappy.Snappy
						.maxCompressedLength(bytesToWrite)];
				final int compressedSize = org.xerial.snappy.Snappy.compress(toWrite, 0, bytesToWrite, compressedBytes, 0);
				final ByteBuffer compressedBuffer = ByteBuffer.allocate(compressedSize + 4);
				compressedBuffer.putInt(compressedSize);
				compressedBuffer.put(compressedBytes, 0, compressedSize);
				compressedBuffer.flip();
				m_pendingCompressed = compressedBuffer;
				InternalCalLogger.debug("Uncompressed size:" + bytesToWrite, "\tCompressed Size:" + compressedSize);
			}
			final ByteBuffer frame = m_pendingCompressed;
			// From here on sizes are compressed frame sizes, so the failure log reports those.
			bytesToWrite = frame.remaining();
			m_channel.write(frame);
			success = !frame.hasRemaining();
			bytesWritten = bytesToWrite - frame.remaining(); //for cal logging
			if(success) {
				m_pendingCompressed = null;
			}
		} else {
			// A non-blocking write may be partial. The rest stays in m_buffer and the mode stays
			// WRITE_TO_CHANNEL for the next flush.
			m_channel.write(m_buffer);
			success = !m_buffer.hasRemaining();
			bytesWritten = bytesToWrite - m_buffer.remaining(); //for cal logging

		}
		if(success) {
			m_goodFlushes.addAndGet(1);
			m_buffer.clear();
			m_bufferMode = BufferMode.WRITE_TO_BUFFER;
			return true;
		} else {
			// The failure and attempt counters are static, so the log shows totals over all
			// channels.
			s_totalFlushFailure.addAndGet(1);
			InternalCalLogger.error("ThreadId->" + Thread.currentThread().getId()
					+ ":" + "ThreadName->" + Thread.currentThread().getName()
					+ ":" + "flush fail number",Long.toString(s_totalFlushFailure.get()),"flush number is",Long.toString(s_totalFlushNumber.get()),"expected to write", Integer.toString(bytesToWrite),"but wrote" , Integer.toString(bytesWritten),
					 ", channel good flush number=", Long.toString(m_goodFlushes.get()), "\n", InternalCalLogger.toBuffer(new StringBuilder(1024), Thread.currentThread().getStackTrace(), 2));
			return false;
		}
	}
}
