/*
 * Keeps one connection to a CAL server through a BufferedWriteChannel, tracking a connection
 * state, a bitmask of events seen since the last init, and a timed pause after errors. init opens
 * a channel. verifyConnection and the private verify methods finish a pending connect, enforce the
 * connect timeout and drop broken channels. sendBytes writes only through a verified channel, and
 * a short write moves the client into SIMULATED_DISCONNECT. Once that state is entered, only
 * sendBytesOverBrokenChannel can return it to CONNECTED after the channel flushes. Any error
 * pauses socket use for PAUSE_ON_ERROR_DURATION_MS, and subclasses react through causePause.
 */
package com.ebay.kernel.cal.java;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * Base class for CAL network clients.
 */
public abstract class BaseClient implements ICalNetworkTransport {

	private final String m_serviceName = "CAL";

	/**
	 * Once a pause starts, shouldUseSocket refuses the socket until this many milliseconds have
	 * passed.
	 */
	public static final int PAUSE_ON_ERROR_DURATION_MS = 15000;

	/**
	 * A disconnect that comes less than this long after the previous recorded drop enables a hard
	 * close on the channel if it is still connected.
	 */
	public static final int MIN_DELAY_BETWEEN_DROPS_MS = 240000;  // 4 minutes

	private InetSocketAddress m_socketAddress;

	protected BufferedWriteChannel m_channel = null;

	/**
	 * Set by openChannel and compared against m_connectionTimeoutMs in finishConnect.
	 */
	private long m_timeConnectionInitiated;
	/**
	 * Zero means no drop has been recorded since init, so the first disconnect never triggers a
	 * hard close.
	 */
	private long m_timeConnectionDropped;
	private boolean m_paused;
	private long m_pauseStartTime;

	private volatile State m_state = State.UNINITIALIZED;
	/**
	 * Bitwise OR of Event mask values recorded since the last init; it is cleared only there.
	 */
	private int m_events;

	// In bytes
	private int m_tcpSendBufferSize;
	/**
	 * Makes handleGoodConnect run once per channel; it is reset when a channel is opened or
	 * dropped.
	 */
	private boolean m_reportedGoodConnect;

	private final boolean m_tcpNoDelay;

	// Milliseconds
	private final long m_connectionTimeoutMs;

	private final int m_channelBufferSize;
	private final int m_channelFlushIntervalMs;

	public static enum State {
		UNINITIALIZED,
		INITIALIZED,
		CONNECTION_PENDING,
		CONNECTED,
		DISCONNECTED,
		// Entered when the channel could not accept a complete message;
		// regular sends are refused until the channel is flushed.
		SIMULATED_DISCONNECT;
	}

	/**
	 * Each mask is a distinct bit, so every event can be kept in the single int m_events.
	 */
	public static enum Event {
		CONNECTING(0x1),
		CONNECTED(0x2),
		CONNECTION_TIMEOUT(0x4),
		DISCONNECTED(0x8),

		PAUSE(0x10),
		UNPAUSE(0x20),

		SIMULATED_DISCONNECT(0x40);

		private final int m_maskValue;

		Event(int maskValue) {
			this.m_maskValue = maskValue;
		}

		public int getMaskValue() {
			return m_maskValue;
		}
	}

	/**
	 * Create a new client; no connection is opened here.
	 *
	 * @param connectionTimeoutMs milliseconds to wait for channel to connect to
	 *        server
	 * @param tcpSendBufSize size of socket buffer
	 */
	protected BaseClient(long connectionTimeoutMs, int tcpSendBufSize, boolean tcpNoDelay,
			int channelBufferSize, int channelFlushIntervalMs) {
		m_connectionTimeoutMs = connectionTimeoutMs;
		m_tcpSendBufferSize = tcpSendBufSize;
		m_tcpNoDelay = tcpNoDelay;
		m_channelBufferSize = channelBufferSize;
		m_channelFlushIntervalMs = channelFlushIntervalMs;
	}

	/**
	 * Disconnects any established connection, resets the state and initiates
	 * a new connection, optionally verifying it.
	 */
	protected void init(String hostName, int port, boolean verify) {
                // The old channel is closed before the counters are reset, so the DISCONNECTED
                // event and drop time it records are cleared on the next lines.
                disconnectChannel();
		m_events = 0;
		m_socketAddress = new InetSocketAddress(hostName, port);
		m_timeConnectionInitiated = 0;
		m_timeConnectionDropped = 0;
		m_pauseStartTime = 0;
		m_paused = false;
		m_state = State.INITIALIZED;

		synchronized (this) {
			try {
				openChannel();
				if (verify) {
					verifyChannel(true);
				}
			} catch (IOException ex) {
				// to avoid exception during initialization
				setPaused(true, null);
				disconnectChannel();
			}
		}
	}

	public final String getFullHostName() {
		return m_socketAddress.toString();
	}

        /**
         * Log an error when encountering an exception
         * @param e
         */
        public void logError(Exception e) {
            InternalCalLogger.log("Error accessing CAL Server", getFullHostName(),
                    ":", InternalCalLogger.toBuffer(new StringBuilder(200), e));
        }

	/**
	 * Returns false while in SIMULATED_DISCONNECT, while paused, or while the channel is missing
	 * or still connecting; a failed or short write throws instead.
	 */
	public final synchronized boolean sendBytes(ByteBuffer buffer)
			throws IOException {
		boolean result = false;
		if (getState() != BaseClient.State.SIMULATED_DISCONNECT) {
			result = sendBytesOverChannel(buffer);
		}
		return result;
	}

	private final boolean sendBytesOverChannel(ByteBuffer buffer) throws IOException {
		boolean success = false;
		BufferedWriteChannel channel = verifyChannelInt();
		if (channel != null) {
			sendBytesActual(buffer, channel);
			success = true;
		}
		return success;
	}

	/**
	 * Recovery path out of SIMULATED_DISCONNECT: only if the channel's flush succeeds is the
	 * buffer written and the state set back to CONNECTED.
	 */
	public final synchronized boolean sendBytesOverBrokenChannel(ByteBuffer buffer) throws IOException {
		boolean result = false;
		if (getState() == BaseClient.State.SIMULATED_DISCONNECT) {
			if (m_channel.flush()) {
				sendBytesOverChannel(buffer);
				transitionStateTo(BaseClient.State.CONNECTED);
				recordEvent(BaseClient.Event.CONNECTED);
				result = true;
			}
		}
		return result;
	}

	public final synchronized State getState() {
		return m_state;
	}

	public void disconnectChannel() {
		synchronized (this) {
			try {
				if (m_channel != null) {
					recordEvent(Event.DISCONNECTED);
					long curTime = System.currentTimeMillis();
					// Example: previous drop at 900000 ms, now 1000000 ms, gap 100000 < 240000, so
					// a still-connected channel is hard-closed.
					if (m_timeConnectionDropped != 0) {
						long delayBetweenDrops = curTime - m_timeConnectionDropped;
						try {
							if (delayBetweenDrops < MIN_DELAY_BETWEEN_DROPS_MS) {
								// We disconnected recently, and implicitly
								// reconnected, so enable hard close in order
								// to prevent running out of ephemeral ports
								if(isConnected()) {
								enableTcpHardClose(delayBetweenDrops);
								}
							}
						} catch (Exception e) {
							logError(e);
						}
					}
					
					// The drop time is updated only when a channel actually existed.
					m_timeConnectionDropped = curTime;
				}

				try {
					if ( m_channel!= null) {
					   m_channel.close();
					}
				} catch (Exception ignored) {}
			} finally {
				// The finally block leaves the client channel-less and DISCONNECTED even if event
				// recording or closing throws.
				m_channel=null;
				m_reportedGoodConnect = false;
				transitionStateTo(BaseClient.State.DISCONNECTED);
			}
		}
	}

	public final boolean didEventOccur(Event event) {
		// Example: events 0x3 (CONNECTING|CONNECTED) checked for DISCONNECTED 0x8 gives 0, so
		// false.
		return (event.getMaskValue() & getEvents()) > 0;
	}

	protected final synchronized int getEvents() {
		return m_events;
	}

	protected final void recordEvent(Event event) {
		synchronized (this) {
			m_events |= event.getMaskValue();
		}
		if (InternalCalLogger.isDebugEnabled()) {
			String eventName;
			switch (event) {
			case CONNECTING:
				eventName = "Connecting";
				break;
			case CONNECTED:
				eventName = "Connected";
				break;
			case CONNECTION_TIMEOUT:
				eventName = "ConnectionTimeout";
				break;
			case DISCONNECTED:
				eventName = "Disconnected";
				break;
			case PAUSE:
				eventName = "Pause";
				break;
			case UNPAUSE:
				eventName = "Unpause";
				break;
			case SIMULATED_DISCONNECT:
				eventName = "Simulated Disconnect";
				break;
			default:
				eventName = event.name();
			}
			InternalCalLogger.debug("CAL", "conection event = <" + eventName + ">");
		}
	}

	protected void transitionStateTo(BaseClient.State state) {
		m_state = state;
	}

	private void sendBytesActual(ByteBuffer buffer,
			BufferedWriteChannel channel) throws IOException {
		if (!buffer.hasRemaining()) {
			throw new IllegalArgumentException("Unexpected error, cannot send empty buffer");
		}

		int bytesToWrite = buffer.remaining();
		int bytesWritten;
		try {
			// On a write error the channel is dropped before rethrowing, so later verification
			// finds no channel until one is reopened.
			bytesWritten = channel.write(buffer);
		} catch (IOException ex) {
			disconnectChannel();
			throw ex;
		}
		// Example: 100 bytes remaining but only 60 written; the client enters SIMULATED_DISCONNECT
		// and throws, and sendBytes refuses further data until the broken-channel path flushes.
		if (bytesWritten != bytesToWrite) {
			NetworkBufferOverflowException exception = new NetworkBufferOverflowException(
					"Channel could not accept complete message, expect to "
					+ "write " + bytesToWrite + " bytes, but wrote only "
					+ bytesWritten + " bytes");
			recordEvent(Event.SIMULATED_DISCONNECT);
			transitionStateTo(State.SIMULATED_DISCONNECT);
			throw exception;
		} else if (buffer.hasRemaining()) {
			InternalCalLogger.error("there are remaining bytes in the buffer",
					"expected to write", Integer.toString(bytesToWrite),
					"but wrote only", Integer.toString(bytesWritten),
					"bytes");
			throw new InternalChannelException("Channel could not accept complete message"
					+ ", expect to write " + bytesToWrite + " bytes, but wrote only "
					+ bytesWritten + " bytes");
		}
	}

        public synchronized boolean isPaused() {
           return !shouldUseSocket();
        }

        public synchronized void unpause() {
           setPaused(false, null);
        }

	/**
	 * The pause ends lazily when checked: paused at t=0, a check at 14999 ms stays paused and one
	 * at 15000 ms unpauses.
	 */
	private final boolean shouldUseSocket() {
		if (m_paused) {
			long now = System.currentTimeMillis();
			if (now - m_pauseStartTime >= PAUSE_ON_ERROR_DURATION_MS) {
				setPaused(false, null);
			}
		}
		return !m_paused;
	}

	private void setPaused(boolean paused, BufferedWriteChannel channel) {
		// Don't pause something that is no longer be in use.
		if ((channel != null) && (channel != m_channel)) {
			return;
		}
		// Only real transitions record events and call causePause, so repeated pauses keep the
		// original start time.
		if (paused && !m_paused) {
			recordEvent(Event.PAUSE);
			causePause();
			m_pauseStartTime = System.currentTimeMillis();
		} else if (!paused && m_paused) {
			recordEvent(Event.UNPAUSE);
			m_pauseStartTime = 0;
		}
		m_paused = paused;
	}

	/*
	 * Subclasses should take whatever action is appropriate to when they need
	 * to pause reconnect attempts to the CAL server.
	 */
	protected abstract void causePause();

	public long connectionNumber() {
		// -1 signals that no channel is currently held.
		if (m_channel == null) {
			return -1;
		} else {
			return m_channel.connectionNumber();
		}
	}

	/**
	 * Check the CAL connection, finishing a pending connect and cleaning up
	 * a broken connection. Will pause reconnect attempts for a few seconds
	 * if there is an error.
	 *
	 * @param logErrors
	 *            If true log errors that occur. Errors matter operations, they
	 *            just do not prevent CAL from working.
	 */
	private final void verifyChannel(boolean logErrors) {
		try {
			verifyChannelInt();
		} catch (Exception ex) {
			setPaused(true, m_channel);
			disconnectChannel();
			if (logErrors) {
                            logError(ex);
			}
		}
	}

	/**
	 * Returns a channel usable right now or null; it finishes pending connects but never opens a
	 * new channel.
	 */
	private BufferedWriteChannel verifyChannelInt() throws IOException {
		if (!shouldUseSocket()) {
			return null;
		}
		// Is connected?
		if (isConnected()) {
			return m_channel;
		}

		if (m_channel != null) {
			if (isConnectionPending()) {
				if (finishConnect()) {
					return m_channel;
				} else {
					return null;
				}
			} else {
				// A channel that is neither connected nor pending is dropped, and null is
				// returned.
				InternalCalLogger.log(Thread.currentThread().getId()
						+ " Unexpected condition in", m_serviceName,
						": a connection object is not connected and not pending");
				disconnectChannel();
			}
		}
		return null;
	}

	/**
	 * Unlike verifyChannelInt, this opens a new channel when none is held; it returns false while
	 * paused or if the connect does not finish immediately.
	 */
	public synchronized boolean verifyConnection() throws IOException {
		if (!shouldUseSocket()) {
			return false;
		}
		try {
			// Is connected?
			if (isConnected()) {
				return m_channel != null;
			}

			if ((m_channel != null) && isConnectionPending()) {
				if (finishConnect()) {
					return m_channel != null;
				} else {
					return false;
				}
			}

			if (m_channel != null) {
				InternalCalLogger.log("Unexpected condition in", m_serviceName,
						": a connection object is not connected and not pending");
				disconnectChannel();
			}

			// Open a new channel.
			if (m_state == State.DISCONNECTED) {
				m_socketAddress = new InetSocketAddress(
					m_socketAddress.getHostName(), m_socketAddress.getPort());
			}
			openChannel();
			if (!finishConnectLowLevel()) {
				return false;
			} else {
				return m_channel != null;
			}
		} catch (IOException ex) {
			// Any IOException pauses sending and drops the channel before being rethrown to the
			// caller.
			setPaused(true, m_channel);
			disconnectChannel();
			throw ex;
		}
	}

	private boolean finishConnect() throws IOException {
		if (finishConnectLowLevel()) {
			return true;
		}
		// Example: timeout 5000 ms, connect started at 1000, now 7000; 6000 > 5000, so it times
		// out, otherwise false is returned and the channel stays pending.
		long currentTime = System.currentTimeMillis();
		// A timeout is recorded and logged, the pending channel is closed and sending pauses, and
		// false is returned.
		if ((currentTime - m_timeConnectionInitiated) > m_connectionTimeoutMs) {
			recordEvent(Event.CONNECTION_TIMEOUT);
			InternalCalLogger.log(m_serviceName, "timed out connecting to ",
					getFullHostName());
			setPaused(true, m_channel);
			disconnectChannel();
		}
		return false;
	}

	private boolean finishConnectLowLevel() throws IOException {
		boolean success = m_channel.finishConnect();
		if (success) {
			handleGoodConnect(true);
			return true;
		}
		return false;
	}

	private boolean isConnected() throws IOException {
		if (m_channel == null) {
			return false;
		}
		boolean success = m_channel.isConnected();
		if (success) {
			handleGoodConnect(false);
			return true;
		} else {
			return false;
		}
	}

	private void handleGoodConnect(boolean isOnFinishConnect)
			throws IOException {
		// Have we already processed this event? If so go away.
		if (m_reportedGoodConnect) {
			return;
		}
		// Ensure we connect with our desired send buffer size.
		adjustTcpSendBufferSize();
		adjustTcpNoDelay();
		recordEvent(Event.CONNECTED);
		transitionStateTo(State.CONNECTED);

		// The establishment message is logged only on the finishConnect path, not when a connected
		// channel is merely observed.
		if (isOnFinishConnect) {
			boolean isConnected;
			isConnected = m_channel.isConnected();
			if (!isConnected) {
				InternalCalLogger.log("SocketChannel reports that",
						m_serviceName,
						"connect has finished, but isConnected==false");
			}
			InternalCalLogger.log("Established", m_serviceName, "connection to",
					getFullHostName());
		}
		m_reportedGoodConnect = true;
	}

	private void adjustTcpNoDelay() throws SocketException {
		m_channel.setTcpNoDelay(m_tcpNoDelay);
	}

	private boolean isConnectionPending() {
		return m_channel.isConnectionPending();
	}

	public final int getSendBufferSize() {
		return m_tcpSendBufferSize;
	}

	private void openChannel() throws IOException {
		InternalCalLogger.log("Initiating", m_serviceName,
				"connection to", this.getFullHostName());
		m_reportedGoodConnect = false;
		recordEvent(Event.CONNECTING);
		m_channel = new BufferedWriteChannel(m_socketAddress,
				m_channelBufferSize, m_channelFlushIntervalMs);

		transitionStateTo(State.CONNECTION_PENDING);
		m_timeConnectionInitiated = System.currentTimeMillis();
	}

	/**
	 * Make sure TCP transport uses the buffer size specified by our
	 * configuration settings. We check this whenever we connect.
	 */
	private void adjustTcpSendBufferSize() throws SocketException {
		int newBufferSize = m_channel
				.setTcpSendBufferSize(m_tcpSendBufferSize);
		// The transport may grant a different size; storing the returned value keeps
		// getSendBufferSize and later reconnects in line with the actual setting.
		if (m_tcpSendBufferSize != newBufferSize) {
			InternalCalLogger.log("Adjusted", m_serviceName,
					"send buffer size from",
					Integer.toString(m_tcpSendBufferSize), "to",
					Integer.toString(newBufferSize));
			m_tcpSendBufferSize = newBufferSize;
		}
	}

	private void enableTcpHardClose(long delayBetweenDrops)
			throws SocketException {
		int lingerTimeout;
		InternalCalLogger.log("Will hard-close", m_serviceName, "connection to",
				getFullHostName(), "as the previous"
				+ "disconnection was", Long.toString(delayBetweenDrops) + "ms ago");
		lingerTimeout = m_channel.enableTcpHardClose();
		if (InternalCalLogger.isDebugEnabled()) {
			InternalCalLogger.log(m_serviceName, " Client " +
				"LingerTimeout = " +  lingerTimeout);
		}
	}
}
