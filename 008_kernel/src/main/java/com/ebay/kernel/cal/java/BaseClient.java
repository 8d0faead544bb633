package com.ebay.kernel.cal.java;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * {@code BaseClient} is a abstract class that provides shared TCP/IP
 * connection functionality to CAL.
 */
public abstract class BaseClient implements ICalNetworkTransport {

    /**
     * Service name used in log messages.
     */
    private final String m_serviceName = "CAL";

    /**
     * After a connection error, sending is paused for this many
     * milliseconds before the socket is used again.
     */
    public final static int PAUSE_ON_ERROR_DURATION_MS = 15000;

    /**
     * If there are multiple lost connections in a certain amount of time, the
     * next connection will be closed with a {@link
     * java.net.Socket#setSoLinger(boolean, int) hard-close} rather than the traditional
     * graceful close.
     */
    public final static int MIN_DELAY_BETWEEN_DROPS_MS = 4 * 60 * 1000;

    protected BufferedWriteChannel m_channel = null;

    private final long m_connectionTimeoutMs;

    private long m_timeConnectionInitiated;

    private long m_timeConnectionDropped;

    /**
     * Should be using socket - false means the socket has errors, or another
     * problem
     */
    private boolean m_paused;

    private long m_pauseStartTime;

    public enum State {
        UNINITIALIZED,
        INITIALIZED,
        CONNECTION_PENDING,
        CONNECTED,
        DISCONNECTED,
        SIMULATED_DISCONNECT
    }

    /**
     * The field is volatile so unsynchronized readers see transitionStateTo writes. getState still
     * takes the lock.
     */
    private volatile State m_state = State.UNINITIALIZED;

    /** Bit mask of <code>Events</code> */
    private int m_events;

    private int m_tcpSendBufferSize;

    private final boolean m_tcpNoDelay;

    private boolean m_reportedGoodConnect;

    /**
     * Construct a base client.
     *
     * @param connectionTimeoutMs Connect timeout in MS.
     * @param tcpSendBufferSize
     * @param tcpNoDelay
     * @param channelBufferSize - the size of the channel buffer.
     * @param channelFlushIntervalMs - the frequency of flushing
     * regardless of whether the buffer is full.
     */
    BaseClient (
            final long connectionTimeoutMs,
            final int tcpSendBufferSize,
            final boolean tcpNoDelay,
            final int channelBufferSize,
            final int channelFlushIntervalMs) {

        m_connectionTimeoutMs = connectionTimeoutMs;
        m_tcpSendBufferSize = tcpSendBufferSize;
        m_tcpNoDelay = tcpNoDelay;
        m_channelBufferSize = channelBufferSize;
        m_channelFlushIntervalMs = channelFlushIntervalMs;
    }

    /**
     * Initialize the connection to the remote host.
     *
     * @param hostName host name of remote host
     * @param port port
     * @param verifyChannel true to verify the channel right after opening it, false not to verify.
     * Open the TCP/IP connection.
     */
    protected void init(
            final String hostName,
            final int port,
            final boolean verifyChannel) {

        // Closing any earlier channel first counts as a drop, so re-init within four minutes can
        // hard-close that earlier socket.
        disconnectChannel();
        m_events = 0;
        m_socketAddress = new InetSocketAddress(hostName, port);
        m_timeConnectionInitiated = 0L;
        m_timeConnectionDropped = 0L;
        m_pauseStartTime = 0;
        m_paused = false;
        m_state = State.INITIALIZED;
        synchronized (this) {
            try {
                openChannel();
                if (verifyChannel) {
                    verifyChannel(true);
                }
            } catch (IOException e) {
                // A failed open pauses sending for PAUSE_ON_ERROR_DURATION_MS before any retry.
                setPaused(true, null);
                disconnectChannel();
            }
        }
    }

    // Return host and run port
    public final String getFullHostName() {
        return m_socketAddress.toString();
    }

    /**
     * Subclasses can do logging or take some other action when exceptions occur.
     *
     * @param e Exceptioin
     */
    @Override
    public void logError(final Exception e) {
        InternalCalLogger.log(
                "Error accessing CAL Server",
                getFullHostName(),
                ":",
                InternalCalLogger.toBuffer(new StringBuilder(200), e));
    }

    /*
      * (non-Javadoc)
      *
      * @see com.ebay.kernel.cal.java.ICalNetworkTransport#sendBytes(java.nio.ByteBuffer)
    */
    @Override
    public final synchronized boolean sendBytes(final ByteBuffer buffer) throws IOException {
        // In SIMULATED_DISCONNECT normal sends return false without writing. Only
        // sendBytesOverBrokenChannel can leave that state.
        if (getState() != State.SIMULATED_DISCONNECT) {
            return sendBytesOverChannel(buffer);
        }

        // there was overflow while sending data on the socket (probably because
        // the network is too slow)
        // we do not send the real data (because it's lost), but instead we
        // attempt to check whether we can send data on the connection
        return false;
    }

    private final boolean sendBytesOverChannel(final ByteBuffer buffer) throws IOException {
        boolean success = false;

        final BufferedWriteChannel channel = verifyChannelInt();
        if (channel != null) {
            sendBytesActual(buffer, channel);
            success = true;
        }
        return success;
    }

    /*
      * (non-Javadoc)
      *
      * @see com.ebay.kernel.cal.java.ICalNetworkTransport#sendBytesOverBrokenChannel(java.nio.ByteBuffer)
    */
    @Override
    public final synchronized boolean sendBytesOverBrokenChannel(final ByteBuffer buffer) throws IOException {
        boolean result = false;

        if (getState() == State.SIMULATED_DISCONNECT) {
            // flush the remaining content from the old channel. We should make a
            // best effort to send partially sent data
            if (m_channel.flush()) {
                // The result is ignored. Success is still reported once the old data has drained.
                sendBytesOverChannel(buffer);
                transitionStateTo(State.CONNECTED);
                recordEvent(Event.CONNECTED);
                result = true;
            }
        }
        return result;
    }

    /*
      * (non-Javadoc)
      *
      * @see com.ebay.kernel.cal.java.ICalNetworkTransport#getState()
    */
    @Override
    public final synchronized State getState() {
        return m_state;
    }

    /**
     * <em>May</em> disconnect the channel.
     */
    @Override
    public void disconnectChannel() {

        synchronized (this) {
            try {
                if (m_channel != null) {
                    recordEvent(Event.DISCONNECTED);

                    final long curTime = System.currentTimeMillis();
                    // The first drop only records its time. Hard close needs two drops less than
                    // MIN_DELAY_BETWEEN_DROPS_MS apart, for example 60000 ms against 240000 ms.
                    if (m_timeConnectionDropped != 0L) {
                        final long delayBetweenDrops = curTime - m_timeConnectionDropped;

                        try {
                            // isConnected may also mark the connection good as a side effect, but
                            // the finally block below resets that.
                            if (delayBetweenDrops < MIN_DELAY_BETWEEN_DROPS_MS && isConnected()) {
                                // second and subsequent request to hard-close
                                // connection
                                enableTcpHardClose(delayBetweenDrops);
                            }
                        } catch (Exception e) {
                            logError(e);
                        }
                    }

                    /*
                      * {@code m_timeConnectionDropped} will be used in the next
                      * call to this method.
                    */
                    m_timeConnectionDropped = curTime;
                }
                try {
                    if (m_channel != null) {
                        m_channel.close();
                    }
                } catch (Exception e) {
                    // this exception can be safely swallowed
                }

            } finally {
                // These reset steps run even if close or logging throws, so the state always ends
                // DISCONNECTED with no channel.
                m_channel = null;
                m_reportedGoodConnect = false;
                transitionStateTo(State.DISCONNECTED);
            }
        }
    }

    /**
     * Was the event recorded.
     *
     * @param event The event to check for.
     *
     * @return {@code true} - event recorded, {@code false} otherwise.
     */
    public final boolean didEventOccur(final Event event) {
        // Events accumulate and are never cleared except in init, so this reports whether the
        // event happened at any point since then.
        if ((event.getMaskValue() & getEvents()) > 0) {
            return true;
        }
        return false;
    }

    protected final synchronized int getEvents() {
        return m_events;
    }

    /**
     * Events that occured.
     *
     * @param event The event to record.
     */
    protected final void recordEvent(final Event event) {
        // Only the mask update is locked. The debug logging runs outside the monitor.
        synchronized (this) {
            m_events |= event.getMaskValue();
        }

        // log a readable name for the event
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
                    break;
            }
            InternalCalLogger.debug(m_serviceName, "conection event = <" + eventName + ">");
        }
    }

    /**
     * Inidcates what the last, known state transition was.
     *
     * @param state The state to transition to.
     */
    protected void transitionStateTo(final State state) {
        m_state = state;
    }

    private void sendBytesActual(
            final ByteBuffer buffer,
            final BufferedWriteChannel channel) throws IOException {

        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Unexpected error, cannot send empty buffer");
        }
        int bytesToWrite = buffer.remaining();
        int bytesWritten;
        try {
            bytesWritten = channel.write(buffer);
        } catch (final IOException ex) {
            // Any write failure drops the channel before the exception reaches the caller.
            disconnectChannel();
            throw ex;
        }

        // A short write means the channel buffer is full. The unsent bytes are lost, and the
        // client moves to SIMULATED_DISCONNECT until a flush succeeds.
        if (bytesWritten != bytesToWrite) {
            final NetworkBufferOverflowException exception = new NetworkBufferOverflowException(
                    "Channel could not accept complete message, expect to write " +
                            bytesToWrite + " bytes, but wrote only " + bytesWritten + " bytes");
            /*
              * The channel did not take the whole buffer: treat it as a
              * simulated disconnect until the channel can be flushed.
            */
            recordEvent(Event.SIMULATED_DISCONNECT);
            transitionStateTo(State.SIMULATED_DISCONNECT);
            throw exception;
        }
        // This is reached only if the counts matched but the buffer still has bytes.
        if (buffer.hasRemaining()) {
            InternalCalLogger.error(
                    "there are remaining bytes in the buffer", "expected to write", Integer.toString(bytesToWrite),
                    "but wrote only",  Integer.toString(bytesWritten), "bytes");
            throw new InternalChannelException("Channel could not accept complete message, expect to write " +
                    bytesToWrite + " bytes, but wrote only " + bytesWritten + " bytes");
        }
    }

    public synchronized boolean isPaused() {
        return !shouldUseSocket();
    }

    public synchronized void unpause() {
        setPaused(false, null);
    }

    private final boolean shouldUseSocket() {
        // The pause ends on its own: the first check after 15000 ms clears it. No timer is
        // involved.
        if (m_paused && System.currentTimeMillis() - m_pauseStartTime >= PAUSE_ON_ERROR_DURATION_MS) {
            setPaused(false, null);
        }
        return !m_paused;
    }

    /**
     * Set paused.
     *
     * @param paused
     * @param channel
     * paused = true and channel = null ==> pause
     * paused = true and channel = m_channel ==> pause
     * paused = true and channel = previous m_channel ==> no change
     * paused = false and channel = null ==> unpause
     * paused = false and channel = m_channel ==> unpause
     * paused = false and channel = previous m_channel ==> no change
     */
    private void setPaused(final boolean paused, final BufferedWriteChannel channel) {
        // A failure reported against a channel that has since been replaced must not pause or
        // unpause the new one.
        if (channel != null && channel != m_channel) {
            return;
        }

        if (paused && !m_paused) {
            recordEvent(Event.PAUSE);
            causePause();
            // The start time is set only on a real transition, so repeated pause calls do not
            // extend the pause.
            m_pauseStartTime = System.currentTimeMillis();
        } else if (!paused && m_paused) {
            recordEvent(Event.UNPAUSE);
            m_pauseStartTime = 0;
        }
        m_paused = paused;
    }

    /**
     * Causes the implementing class to pause it's TCP/IP connection and any
     * timers associated with sending data.
     */
    protected abstract void causePause();

    /*
      * (non-Javadoc)
      *
      * @see com.ebay.kernel.cal.java.ICalNetworkTransport#connectionNumber()
    */
    @Override
    public long connectionNumber() {
        if (m_channel == null) {
            return -1;
        }
        return m_channel.connectionNumber();
    }

    private final void verifyChannel(final boolean logErrors) {
        try {
            verifyChannelInt();
        } catch (final Exception e) {
            setPaused(true, m_channel);
            disconnectChannel();
            if (logErrors) {
                logError(e);
            }
        }
    }

    private BufferedWriteChannel verifyChannelInt() throws IOException {
        // A null return means do not send now. It can mean paused, still pending, or a broken
        // connection that has been discarded.
        if (!shouldUseSocket()) {
            return null;
        } else if (isConnected()) {
            return m_channel;
        } else if (m_channel != null && isConnectionPending()) {
            // A pending connection past its timeout is closed, and sending pauses before the next
            // attempt.
            if (finishConnect()) {
                return m_channel;
            }
            return null;
        }
        if (m_channel != null) {
            InternalCalLogger.log(
                    Thread.currentThread().getId() + " Unexpected condition in", m_serviceName,
                    ": a connection object is not connected and not pending");
            disconnectChannel();
        }

        return null;
    }

    /**
     * This method is responsible for
     * <ul>
     * <li>creating new TCP/IP connections if they're not pending</li>
     * <li>completing pending connections</li>
     * <li>establishing the connect modes</li>
     * <li>determining when the connection has timed out</li>
     * </ul>
     *
     * @return <code>true</code> if a connection is open, returns
     * <code>false</code> --if there are outstanding TCP connections waiting
     * --if there was a timeout
     * @throws IOException
     */
    @Override
    public synchronized boolean verifyConnection() throws IOException {

        if (!shouldUseSocket()) {
            return false;
        }
        try {
            if (isConnected()) {
                return m_channel != null;
            } else if (m_channel != null && isConnectionPending()) {
                if (finishConnect()) {
                    return m_channel != null;
                }
                return false;
            }

            // this should never happen if we decouple disconnect and
            // reconnect operations
            if (m_channel != null) {
                // dead connection, log!
                InternalCalLogger.log("Unexpected condition in", m_serviceName,
                        ": a connection object is not connected and not pending");
                disconnectChannel();
            }

            // Resolving again after a disconnect picks up DNS changes. InetSocketAddress resolves
            // only when created.
            if (m_state == State.DISCONNECTED) {
                // need to create a new m_socketAddress and InetSocketAddress gets resolved
                // at the time of creation
                m_socketAddress = new InetSocketAddress(m_socketAddress.getHostName(), m_socketAddress.getPort());
            }
            // A fresh channel is opened on every call that finds none connected or pending.
            openChannel(); // get a new pending connection

            if (!finishConnectLowLevel()) {
                return false;
            }
            return m_channel != null;
        } catch (IOException e) {
            // The pause is tied to the current channel, so a failure on an already replaced
            // channel does not pause.
            setPaused(true, m_channel);
            disconnectChannel();
            throw e;
        }
    }

    private boolean finishConnect() throws IOException {

        if (finishConnectLowLevel()) {
            return true;
        }

        final long currentTime = System.currentTimeMillis();
        // A timeout is recorded and logged, the pending channel is closed and sending pauses,
        // and the call still returns false either way.
        if (currentTime - m_timeConnectionInitiated > m_connectionTimeoutMs) {
            recordEvent(Event.CONNECTION_TIMEOUT);
            InternalCalLogger.log("CAL", "timed out connecting to ", getFullHostName());
            setPaused(true, m_channel);
            disconnectChannel();
            return false;
        }
        return false;
    }

    private boolean finishConnectLowLevel() throws IOException {
        final boolean success = m_channel.finishConnect();
        if (success) {
            handleGoodConnect(true);
            return true;
        }
        return false;

    }

    /**
     * Is the channel connected?
     *
     * @return {@code true} if channel connected, {@code false} otherwise.
     *
     * @throws IOException Operating-system-specific exceptions.
     */
    private boolean isConnected() throws IOException {
        if (m_channel == null) {
            return false;
        }

        final boolean success = m_channel.isConnected();

        if (success) {
            handleGoodConnect(false);
            return true;
        }
        return false;

    }

    private void handleGoodConnect(final boolean isOnFinishConnect) throws IOException {

        // This guard makes the socket tuning and the CONNECTED event happen once per channel.
        // openChannel and disconnectChannel clear it.
        if (m_reportedGoodConnect) {
            // already handled this connect
            return;
        }

        adjustTcpSendBufferSize();
        adjustTcpNoDelay();
        recordEvent(Event.CONNECTED);
        transitionStateTo(State.CONNECTED);
        if (isOnFinishConnect) {
            // This runs only for connections completed through finishConnect. Later isConnected
            // checks skip the log.
            final boolean isConnected = m_channel.isConnected();
            if (!isConnected) {
                // should never happen
                InternalCalLogger.log("SocketChannel reports that", m_serviceName,
                        "connect has finished, but isConnected==false");
            }
            /*
              * Log only when this is called first time from finishConnect...
              * otherwise every sendBytes call will log this method
            */
            InternalCalLogger.log("Established", m_serviceName, "connection to", getFullHostName());
        }
        m_reportedGoodConnect = true;
    }

    private void adjustTcpNoDelay()  throws SocketException {
        m_channel.setTcpNoDelay(m_tcpNoDelay);
    }

    private boolean isConnectionPending() {
        return m_channel.isConnectionPending();
    }

    /**
     * Returns the current buffer size for socket. It may not be the same as
     * requested since the system may choose any other number.
     *
     * @return Returns the sendBufferSize in bytes.
     */
    public final int getSendBufferSize() {

        return m_tcpSendBufferSize;
    }

    // *** Member variables
    private final int m_channelBufferSize;

    private final int m_channelFlushIntervalMs;

    private InetSocketAddress m_socketAddress;

    private void openChannel() throws IOException {
        InternalCalLogger.log("Initiating", m_serviceName, "connection to", getFullHostName());
        // This is cleared before the new channel exists, so its first successful check applies the
        // socket settings.
        m_reportedGoodConnect = false;
        recordEvent(Event.CONNECTING);
        m_channel = new BufferedWriteChannel(
                m_socketAddress,
                m_channelBufferSize,
                m_channelFlushIntervalMs);

        // Timeouts are measured from here by finishConnect.
        transitionStateTo(State.CONNECTION_PENDING);
        /*
          * save the time this connection was initiated or verified. This will be used to
          * determine if a connection has timed out
        */
        m_timeConnectionInitiated = System.currentTimeMillis();
    }

    private void adjustTcpSendBufferSize() throws SocketException {
        final int newBufferSize = m_channel.setTcpSendBufferSize(m_tcpSendBufferSize);
        if (m_tcpSendBufferSize != newBufferSize) {
            InternalCalLogger.log(
                    "Adjusted",
                    m_serviceName,
                    "send buffer size from",
                    Integer.toString(m_tcpSendBufferSize),
                    "to",
                    Integer.toString(newBufferSize));
            // Later channels request the size the system granted, not the size first configured.
            m_tcpSendBufferSize = newBufferSize;
        }
    }

    private void enableTcpHardClose(
            final long delayBetweenDrops)  throws SocketException {

        InternalCalLogger.log(
                "Will hard-close",
                m_serviceName,
                "connection to",
                getFullHostName(),
                "as the previous" +
                        "disconnection" + " was",
                Long.toString(delayBetweenDrops) + "ms ago");
        final int lingerTimeout = m_channel.enableTcpHardClose();
        if (InternalCalLogger.isDebugEnabled()) {
            InternalCalLogger.log(m_serviceName, " Client LingerTimeout = " + lingerTimeout);
        }
    }

    /**
     * Connection events, recorded as bit flags.
     */
    public  enum Event {
        /**
         * The values are distinct single bits so events can be OR-ed into one int mask.
         */
        CONNECTING(1),
        CONNECTED(2),
        CONNECTION_TIMEOUT(4),
        DISCONNECTED(8),
        PAUSE(16),
        UNPAUSE(32),
        SIMULATED_DISCONNECT(64);

        private final int m_maskValue;

        private Event(final int maskValue) {
            m_maskValue = maskValue;
        }

        public int getMaskValue() {
            return m_maskValue;
        }
    }
}
