/*
 * Maintains one outgoing connection to a server and sends byte buffers over it through a buffered
 * write channel, tracking a connection state, a bit-mask of past connection events and a timed
 * pause after errors. init resolves the address, opens the channel, can check it, and sends a
 * protocol header; verifyConnection reopens a dropped channel and re-resolves the host. Each send
 * first passes verifyChannelInt, which honours the pause, completes a pending connect or gives up
 * on timeout. A partial write moves the client to SIMULATED_DISCONNECT, where only
 * sendBytesOverBrokenChannel sends until the channel flushes. Shared fields are guarded by
 * synchronizing on this.
 */
package com.ebay.kernel.cal.java;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * Common base class for a CAL client.
 */
public abstract class BaseClient implements ICalNetworkTransport {
	
	/** States of the connection */
	public enum State { UNINITIALIZED, INITIALIZED, CONNECTION_PENDING, CONNECTED, DISCONNECTED, SIMULATED_DISCONNECT }
	
	/** Events that can occur on a connection */
	public enum Event {
        /**
         * Each mask value is a distinct single bit, so m_events can hold several at once; for
         * example CONNECTING then DISCONNECTED leaves 0x1 | 0x8 = 0x9.
         */
        CONNECTING(0x1),
        CONNECTED(0x2),
        CONNECTION_TIMEOUT(0x4),
        DISCONNECTED(0x8),
        PAUSE(0x10),
        UNPAUSE(0x20),
        SIMULATED_DISCONNECT(0x40);
        
        private final int m_maskValue;
        Event(int maskValue) { m_maskValue = maskValue; }
        
        /** Mask value supporting use of this instance as a bit-mask */
        public int getMaskValue() { return m_maskValue; }
    }
	
	/** Publisher header version */
	public enum PubVersion {
		/**
		 * The version number is written as the first int of the protocol header; only VERSION_1
		 * causes a header to be sent at all.
		 */
		VERSION_0(0),
		VERSION_1(1);
		
		private final int m_version;
		PubVersion(int version) { m_version = version; }
		public int getVersion() { return m_version; }
    }
	
	/** Compression protocol */
	public enum Compression {
		/**
		 * The value is written as the second int of the VERSION_1 header: 100 when compression is
		 * on, 0 otherwise.
		 */
		UNCOMPRESSED(0),
		SNAPPY(100);
		
		private final int m_compressionValue;
		Compression(int compressionValue) { m_compressionValue = compressionValue; }
		public int getCompressionValue() { return m_compressionValue; }
    }
	
	/**
	 * Disconnections closer together than this cause the TCP session to be hard-closed.
	 */
	public static final int MIN_DELAY_BETWEEN_DROPS_MS = 1000 * 60 * 4;
	
	/**
	 * Each time we have a problem with a Java network socket, we will
	 * avoid sending data into it for a certain period of time.
	 */
	public static final int PAUSE_ON_ERROR_DURATION_MS = 15 * 1000;
	
	/**
	 * Used only as a label in log and debug messages.
	 */
	private final String m_serviceName = "CAL";
	
	/** the current state of the connection. */
	private volatile State m_state;

	/** Connection events that have occurred since this connection was created. */
	private int m_events;
	
	private final boolean m_tcpNoDelay;
	/**
	 * Starts as the requested size and is replaced by the size the channel reports after
	 * connecting.
	 */
	private int m_tcpSendBufferSize;
	
	/**
	 * Cleared by shouldUseSocket once PAUSE_ON_ERROR_DURATION_MS has passed since
	 * m_pauseStartTime.
	 */
	private boolean m_paused;
	
	/** time when the connection was last initiated */
	private long m_timeConnectionInitiated;
	/** time when the connection was last dropped */
	private long m_timeConnectionDropped;
	/** whether a successful connect has been reported for the current channel */
	private boolean m_reportedGoodConnect;
	/**
	 * Zero while not paused; set to the current time on entering a pause.
	 */
	private long m_pauseStartTime;

	/** timeout, in milliseconds, for establishing a connection to the server. */
	private final long m_connectionTimeoutMs;
    
	/**
	 * Replaced by a fresh instance built from the same host name and port after a disconnect, so
	 * the host is resolved again.
	 */
	private InetSocketAddress m_socketAddress;
    protected BufferedWriteChannel m_channel = null;
    
    private final int m_channelBufferSize;
	private final int m_channelFlushIntervalMs;
	

	/**
	 * Gets the current size of the TCP send buffer
	 *
	 * @return TCP send buffer size
	 */
	int getTcpSendBufferSize() {
		return m_tcpSendBufferSize;
	}
	
	int getChannelFlushIntervalMs() { return m_channelFlushIntervalMs; }

	/**
	 * Creates a client using publisher version 0 without compression.
	 * @param connectionTimeoutMs timeout, in milliseconds, for establishing a connection to the server.
	 */
	protected BaseClient(long connectionTimeoutMs, int tcpSendBufferSize, boolean tcpNoDelay,
    					 int channelBufferSize, int channelFlushIntervalMs) {
		
		// With version 0 no protocol header is sent, so compression is never enabled on the
		// channel.
		this(connectionTimeoutMs, tcpSendBufferSize, tcpNoDelay, channelBufferSize, channelFlushIntervalMs,
			PubVersion.VERSION_0.getVersion(), false);
	}

	/**
	 * Only equality of publisherVersion with VERSION_1 changes behaviour; other values act like
	 * version 0.
	 */
	protected BaseClient(long connectionTimeoutMs, int tcpSendBufferSize, boolean tcpNoDelay,
			 			 int channelBufferSize, int channelFlushIntervalMs,
			 			 int publisherVersion, boolean isCompressed) {
		
		m_state = State.UNINITIALIZED;
		m_connectionTimeoutMs = connectionTimeoutMs;
		m_tcpSendBufferSize = tcpSendBufferSize;
		m_tcpNoDelay = tcpNoDelay;
		m_channelBufferSize = channelBufferSize;
		m_channelFlushIntervalMs = channelFlushIntervalMs;
		m_publisherVersion = publisherVersion;
		m_compressed = isCompressed;
	}

	protected void init(String hostName, int port, boolean verifyChannel)
	{
		// Drops any earlier channel first; the DISCONNECTED event it records is then wiped by the
		// reset of m_events below.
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
	        	// verifyChannel and sendProtocolHeader handle their own errors, so this catch
	        	// reacts to a failure to open the channel; passing null to setPaused makes the
	        	// pause apply whatever channel is current.
	        	openChannel();
        		if (verifyChannel) {
        			verifyChannel(true);
                }
        		sendProtocolHeader();
        		
	        } catch (IOException ex) {
	            setPaused(true, null);
	            disconnectChannel();
	        }
	    }
	}
	
	/**
	 * Both are set once in the constructor and read by sendProtocolHeader.
	 */
	private int m_publisherVersion;
	private boolean m_compressed;
	
	private void sendProtocolHeader() {
		try {
			InternalCalLogger.log("Publisher Version:", "" + m_publisherVersion, "\tCompression:", "" + m_compressed);
			if (m_publisherVersion == PubVersion.VERSION_1.getVersion()) {
							
					// Returns null while paused or while the connect is still pending; the header
					// is then skipped and the channel keeps sending uncompressed data.
					BufferedWriteChannel channel = verifyChannelInt();
    				if (channel != null) {
    					// Twelve bytes hold three big-endian ints: version 1, the compression
    					// value, then 0; with compression on the bytes are 00000001 00000064
    					// 00000000.
    					ByteBuffer byteBuffer = ByteBuffer.allocate(12);
    					byteBuffer.putInt(PubVersion.VERSION_1.getVersion());
    					
    					if (m_compressed) {
    						byteBuffer.putInt(Compression.SNAPPY.getCompressionValue());

    					} else {
    						byteBuffer.putInt(Compression.UNCOMPRESSED.getCompressionValue());
    					}
    					byteBuffer.putInt(0);
    	
    					// Flip sets the limit to 12 and the position to 0 so the write sends
    					// exactly the three ints.
    					byteBuffer.flip();
    					//write version and compression protocol over socket. 
    				
    					channel.write(byteBuffer);
    					channel.flush();	//flush it such that Header Data is sent over socket immediately.
    					// Compression is switched on only after the header has been written and
    					// flushed.
    					channel.setCompression(m_compressed);

    				} else {
    					InternalCalLogger.log("Channel is not established yet, so can not send protocol header. So data will not be send as compressed even if compression is true.");
    				}
			}
		} catch (IOException ex) {
            // A failed header write pauses the client and drops the channel, as a failed connect
            // does.
            setPaused(true, null);
            disconnectChannel();
        }
	}
	
    
    /** the hostname and port that this connection points to. */
    public final String getFullHostName()
    {
        // Returns the string form of the address set by init or rebuilt by verifyConnection.
        return m_socketAddress.toString();
    }

    /**
	 * Emit diagnostics on connection errors.
	 *
	 * @param e the exception that occurred on the connection.
	 */
	@Override
	public void logError(Exception e) {
	    // The builder is handed to toBuffer to format the exception text.
	    StringBuilder sb = new StringBuilder(200);
	    InternalCalLogger.log("Error accessing CAL Server", getFullHostName(),
	                            ":", InternalCalLogger.toBuffer(sb, e));
	}

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.java.ICalNetworkTransport#sendBytes(java.nio.ByteBuffer)
     */
    @Override
    public final synchronized boolean sendBytes(ByteBuffer buffer) throws IOException {
    	// While a simulated disconnect is in force normal sends return false without touching the
    	// channel.
    	if (getState() != State.SIMULATED_DISCONNECT) {
    	    return sendBytesOverChannel(buffer);
    	} else {
    		return false;
    	}
    }

    /**
     * Returns false when verifyChannelInt yields no usable channel (paused, still connecting, or
     * dropped); write failures propagate as exceptions rather than false.
     */
    private final boolean sendBytesOverChannel(ByteBuffer buffer) throws IOException {
    	boolean success = false;
        BufferedWriteChannel channel = verifyChannelInt();
        if(channel != null) {
            sendBytesActual(buffer, channel);
            success = true;
        }
    	
    	return success;
    }

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.java.ICalNetworkTransport#sendBytesOverBrokenChannel(java.nio.ByteBuffer)
     */
    @Override
    public final synchronized boolean sendBytesOverBrokenChannel(ByteBuffer buffer) throws IOException {
    	boolean result = false;
    	if(getState() == State.SIMULATED_DISCONNECT) {
    	    // The channel must report a successful flush of its buffered data before the new
    	    // buffer is sent; otherwise the state stays SIMULATED_DISCONNECT and false is
    	    // returned.
    	    if(m_channel.flush()) {
    	        sendBytesOverChannel(buffer);
                
                // if we got here then the message was sent successfully
                transitionStateTo(State.CONNECTED);
                // A write that throws never reaches this point, so the state stays
                // SIMULATED_DISCONNECT.
                recordEvent(Event.CONNECTED);
                result = true;
    	    }
    	}
    	return result;
    }
    
    @Override
	public final synchronized State getState() {
		return m_state;
	}
	
	@Override
	public void disconnectChannel() {
		synchronized(this) {
			try {
			    if (m_channel != null) {
        			recordEvent(Event.DISCONNECTED);
                    
                    long curTime = System.currentTimeMillis();
                    // The delay is measured only from a previous drop. Example: a drop 60000 ms
                    // after the last one is under 240000 ms, so a still-connected channel is
                    // hard-closed.
                    if (m_timeConnectionDropped != 0) {
        				long delayBetweenDrops = curTime - m_timeConnectionDropped;
        				try {
        					if (delayBetweenDrops < MIN_DELAY_BETWEEN_DROPS_MS) {
        						if (isConnected()) {
        							enableTcpHardClose(delayBetweenDrops);
        						}
        					}
        				} catch (Exception e) {
        					logError(e);
        				}
        			}
            		// Records this drop so the next disconnect can measure the gap.
            		m_timeConnectionDropped = curTime;
    			}
                try {
                    if (m_channel != null) {
                    	m_channel.close();
                    }
                }
                catch (Exception e) { /*eat this exception*/ }
            }
			finally {
				// Runs even when there was no channel, so the state always ends as DISCONNECTED
				// and the next connect is reported afresh.
				m_channel = null;
				m_reportedGoodConnect = false;
				
				transitionStateTo(State.DISCONNECTED);
			}
		}
	}
	
	public final boolean didEventOccur(Event event) {
		// Comparing with > 0 works because every mask is a positive single bit.
		return (event.getMaskValue() & getEvents()) > 0;
	}
	
	protected final synchronized int getEvents() {
		return m_events;
	}
	
	protected final void recordEvent(Event event) {
    	synchronized (this) {
    		// Only the bit update is locked; the debug logging below runs outside the lock.
    		m_events |= event.getMaskValue();
		}

        if ( InternalCalLogger.isDebugEnabled() ) {
            String eventName;
            switch (event)
            {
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
            InternalCalLogger.debug(m_serviceName, "conection event = <" + eventName + ">");
        }
	}
	
	protected void transitionStateTo(State state) {
		// Not synchronized; visibility relies on m_state being volatile.
		m_state = state;
	}

	private void sendBytesActual(ByteBuffer buffer, BufferedWriteChannel channel) throws IOException {
		// An empty buffer is rejected before any write, so zero bytes written always means the
		// channel refused data.
		if (!buffer.hasRemaining()) {
			throw new IllegalArgumentException("Unexpected error, cannot send empty buffer");
		}

		int bytesToWrite = buffer.remaining();
		int bytesWritten;
		try
		{
			bytesWritten = channel.write(buffer);
		}
		catch(IOException ex)
		{
			// A write error drops the channel before rethrowing, so the next send starts a fresh
			// connect path.
			disconnectChannel();
			
			throw ex;
		}
		
		// Example: 100 bytes remaining but 60 written raises NetworkBufferOverflowException and
		// enters SIMULATED_DISCONNECT, so later sendBytes calls return false.
		if (bytesWritten != bytesToWrite) {
		
    		NetworkBufferOverflowException exception = new NetworkBufferOverflowException("Channel could not accept complete message, "+
    				"expect to write " + bytesToWrite + " bytes, but wrote only "+bytesWritten+" bytes");
    
    		recordEvent(Event.SIMULATED_DISCONNECT);
    		transitionStateTo(State.SIMULATED_DISCONNECT);
    		
    		throw exception;
    	}
		
		
		// Even when the counts match, leftover bytes in the buffer are treated as an internal
		// channel error.
		if (buffer.hasRemaining()) {
			InternalCalLogger.error("there are remaining bytes in the buffer", "expected to write",
        			Integer.toString(bytesToWrite), "but wrote only", Integer.toString(bytesWritten), "bytes");
			throw new InternalChannelException("Channel could not accept complete message, "+
							"expect to write " + bytesToWrite + " bytes, but wrote only "+bytesWritten+" bytes");
		}
	}

	/**
	 * Because shouldUseSocket can end an expired pause, asking whether paused may itself unpause.
	 */
	public synchronized boolean isPaused() { return ! shouldUseSocket(); }
	
	public synchronized void unpause() { setPaused(false, null); }

	/**
	 * Decide if we should use the socket or not, based on whether the CAL
	 * server has failed recently.
	 *
	 * Note that shouldUseSocket is a read-write operation, in that a side effect
	 * of calling this method is to flip <code>m_paused</code> to false after
	 * a certain amount of time has passed.
	 *
	 * @return true if we should use the socket
	 */
	private final boolean shouldUseSocket() {
		// Example: paused at time 0, a call at 15000 ms or later ends the pause; at 14999 ms it
		// stays paused.
		if (m_paused) {
			// If it's been long enough to retry, then unpause
			if ( (System.currentTimeMillis() - m_pauseStartTime) >= PAUSE_ON_ERROR_DURATION_MS ) {
				setPaused(false, null);
			}
		}

		return ( !m_paused );
	}

	private void setPaused(boolean paused, BufferedWriteChannel channel) {
	    // A non-null channel argument that is no longer the current channel is ignored, so a stale
	    // channel's failure cannot pause a newer connection.
	    if ( (channel == null) || (channel == m_channel) ) {
    	    // Events and causePause fire only on a real change of the paused flag, not on repeated
    	    // calls.
    	    if ( paused && !m_paused ) {
                recordEvent(Event.PAUSE);
                causePause();
        		m_pauseStartTime = System.currentTimeMillis();
    	    }
    	    else if ( !paused && m_paused ) {
                recordEvent(Event.UNPAUSE);
                m_pauseStartTime = 0;
            }
    	    m_paused = paused;
	    }
	}

	/**
	 * Hook invoked when the client enters the paused state.
	 */
    protected abstract void causePause();

    @Override
    public long connectionNumber() {
    	// Returns -1 when no channel exists.
    	if (m_channel == null) {
    		return -1;
    	}
    	else {
    		return m_channel.connectionNumber();
    	}
    }

	private final void verifyChannel(boolean logErrors)
	{
	    // Errors are swallowed here after pausing and dropping the channel; only logging depends
	    // on logErrors.
	    try {
	        verifyChannelInt();
	    } catch (Exception e) {
            setPaused(true, m_channel);
	        disconnectChannel();
	        if ( logErrors ) {
        	    logError(e);
	        }
	    }
	}
	
	private BufferedWriteChannel verifyChannelInt() throws IOException
	{
	    // The pause check comes first, so a paused client never touches the channel.
	    if ( !shouldUseSocket() ) {
	        return null;
	    }
    	if ( isConnected() ) {
    		return m_channel;
    	}
        if ( (m_channel != null) && isConnectionPending() ) {
    		if ( finishConnect() ) {
				return m_channel;
    		}
    		else {
        	    return null;
    		}
    	}
    	// A channel that is neither connected nor pending is dropped, and null is returned.
    	if (m_channel != null ) {
    		InternalCalLogger.log(Thread.currentThread().getId()+" Unexpected condition in",
    				m_serviceName, ": a connection object is not connected and not pending");
    		disconnectChannel();
    	}
	    return null;
	}
    
	@Override
	public synchronized boolean verifyConnection() throws IOException
	{
	    // Unlike verifyChannelInt, this method opens a new channel when none is usable.
	    if ( !shouldUseSocket() ) {
	        return false;
	    }
	    
	    try {
        	if ( isConnected() ) {
        		return (m_channel != null);
        	}
            if ( (m_channel != null) && isConnectionPending() ) {
        		if ( finishConnect() ) {
    				return (m_channel != null);
        		}
        		else {
            	    return false;
        		}
        	}
        	if (m_channel != null ) {
        		InternalCalLogger.log("Unexpected condition in",
        				m_serviceName, ": a connection object is not connected and not pending");
        		disconnectChannel();
        	}

        	// re-resolve the host after a disconnect
            if (m_state == State.DISCONNECTED) {
                // Building a new InetSocketAddress from the host name resolves the name again.
                m_socketAddress = new InetSocketAddress(m_socketAddress.getHostName(), m_socketAddress.getPort());
            }
            
        	openChannel();
        	
        	// Tries to complete the connect at once; if not finished the channel stays pending and
        	// later calls finish it through finishConnect with its timeout.
        	if ( !finishConnectLowLevel() ) {
    	        return false;
    	    }
        	//after connection - send any(version 1 currently) protocol header to Server.
        	if(m_channel != null ) {
        		sendProtocolHeader();
        	}
        	
        	return (m_channel != null);
	    }
	    catch (IOException e) {
	        // The exception is rethrown after the client is paused and the channel dropped.
	        setPaused(true, m_channel);
	        disconnectChannel();
	        throw e;
	    }
	}
    
    private boolean finishConnect() throws IOException
    {
	    // Example of the timeout below: initiated at 1000 ms with a 5000 ms timeout, a check at
	    // 6001 ms gives 5001 > 5000 and times out.
	    if ( finishConnectLowLevel() ) {
    		return true;
    	}
		else {
    		long currentTime = System.currentTimeMillis();
			// On timeout an event and log are produced and the pending channel is paused and
			// dropped, so a later check opens a fresh connection.
			if ( (currentTime - m_timeConnectionInitiated) > m_connectionTimeoutMs) {
                recordEvent(Event.CONNECTION_TIMEOUT);
    	    	InternalCalLogger.log(m_serviceName, "timed out connecting to ", getFullHostName());
    	    	setPaused(true, m_channel);
    	    	disconnectChannel();
    	    	return false; // Timed out
    		}
			return false;
	    }
    }

    /**
     * Callers ensure m_channel is non-null before this call.
     */
    private boolean finishConnectLowLevel() throws IOException
    {
        boolean success = m_channel.finishConnect();
        if (success) {
            handleGoodConnect(true);
            return true;
        } else {
            return false;
        }
    }
    
    private boolean isConnected() throws IOException {
        if (m_channel == null) {
            return false;
        }
		boolean success = false;
	    // The first time a channel reports connected, socket options are applied and CONNECTED is
	    // recorded.
	    success = m_channel.isConnected();
	    if ( success ) {
	        handleGoodConnect(false);
	        return true;
	    }
		return false;
    }
    
    private void handleGoodConnect(boolean isOnFinishConnect) throws IOException
    {
        // m_reportedGoodConnect is reset by openChannel and disconnectChannel, so this setup runs
        // once per channel.
        if (m_reportedGoodConnect) {
            return;
        }
        adjustTcpSendBufferSize();
		adjustTcpNoDelay();
		recordEvent(Event.CONNECTED);
		transitionStateTo(State.CONNECTED);

		// This flag only changes logging; the setup above runs for both callers.
		if ( isOnFinishConnect ) {
    		boolean isConnected = m_channel.isConnected();
    		if ( !isConnected) {
            	InternalCalLogger.log("SocketChannel reports that", m_serviceName,
            	        "connect has finished, but isConnected==false");
    		}
    		
      		InternalCalLogger.log("Established", m_serviceName, "connection to", getFullHostName());
        }
        m_reportedGoodConnect = true;
    }

    private void adjustTcpNoDelay() throws SocketException {
    	m_channel.setTcpNoDelay(m_tcpNoDelay);
    }

	private boolean isConnectionPending() {
	    return m_channel.isConnectionPending();
    }
	
	/**
	 * The current TCP buffer size.
	 */
	public final int getSendBufferSize() {
		return m_tcpSendBufferSize;
	}

	private void openChannel() throws IOException {
	    InternalCalLogger.log("Initiating", m_serviceName, "connection to", getFullHostName());
	    // Cleared before creating the channel so its first connect is reported.
	    m_reportedGoodConnect = false;
        recordEvent(Event.CONNECTING);
        m_channel = new BufferedWriteChannel(m_socketAddress, m_channelBufferSize, m_channelFlushIntervalMs);
		transitionStateTo(State.CONNECTION_PENDING);
		// Start time read by finishConnect to decide on a connect timeout.
		m_timeConnectionInitiated = System.currentTimeMillis();
    }

    private void adjustTcpSendBufferSize() throws SocketException {
    	// The channel returns the size actually in effect, which is kept so getSendBufferSize
    	// reports it.
    	int newBufferSize = m_channel.setTcpSendBufferSize(m_tcpSendBufferSize);
        if (m_tcpSendBufferSize != newBufferSize) {
        	InternalCalLogger.log("Adjusted", m_serviceName, "send buffer size from",
        			Integer.toString(m_tcpSendBufferSize), "to", Integer.toString(newBufferSize));
			
            m_tcpSendBufferSize = newBufferSize;
        }
    }
    
    private void enableTcpHardClose(long delayBetweenDrops) throws SocketException {
    	InternalCalLogger.log("Will hard-close", m_serviceName, "connection to", getFullHostName(),
				"as the previous"
        		+"disconnection was", Long.toString(delayBetweenDrops) + "ms ago");
    	// The linger timeout returned is logged only with debug enabled.
    	int lingerTimeout = m_channel.enableTcpHardClose();
    	if(InternalCalLogger.isDebugEnabled())
    	InternalCalLogger.log("CAL"," Client LingerTimeout = " + lingerTimeout);
	}
}
