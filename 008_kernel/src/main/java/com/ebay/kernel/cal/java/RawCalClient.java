/*
 * Implements the CAL service by sending each encoded message straight over one blocking TCP
 * connection, with no queue or worker thread in between. The constructor parses the "host[:port]"
 * remote address and then connects at once, so a constructed instance is already connected.
 * write() encodes the message with the caller's thread id and the configured start time, and
 * disconnect() closes the channel.
 */
package com.ebay.kernel.cal.java;

import com.ebay.kernel.cal.ICalHighResTimer;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.JavaHighResTimer;
import com.ebay.kernel.initialization.InitializationException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class RawCalClient implements ICalService {
	
	private static final int DEFAULT_PORT = 1118;
	
	protected final CalClientConfigBean m_config;
	private InetSocketAddress m_socketAddress = null;
	protected SocketChannel m_channel = null;
	
	public RawCalClient(CalClientConfigBean config) {
		
		m_config = config;
		
		// The address must be parsed before connect() runs, because connect() reads
		// m_socketAddress. A failed connect surfaces from the constructor as a RuntimeException.
		m_socketAddress = getSocketAddress( config.getRemoteAddress() );
		
		connect();
	}
	
	protected InetSocketAddress getSocketAddress(String remoteAddress) {

		if ( remoteAddress == null || remoteAddress.length() <= 0 ) {
			throw new InitializationException("remote address cannot be null or zero length");
		} else {
			String hostname;
			int port;
			// "calhost:1120" splits at index 7 into host "calhost" and port 1120, while a bare
			// "calhost" gets DEFAULT_PORT. A non-numeric port makes parseInt throw
			// NumberFormatException.
			int index = remoteAddress.indexOf( ':' );
			if ( index < 0 ) {
				hostname = remoteAddress;
				port = DEFAULT_PORT;
			} else {
				hostname = remoteAddress.substring(0,index);
				port = Integer.parseInt( remoteAddress.substring(index+1) );
			}
			InetSocketAddress socketAddress = new InetSocketAddress(hostname, port);
			return socketAddress;
		}
	}
	
	protected void connect() {
		
		try {
			m_channel = SocketChannel.open();
			m_channel.configureBlocking(true);
						
			Socket socket = m_channel.socket();
			socket.setSendBufferSize( m_config.getTcpSendBufferSize() );
			socket.setSoTimeout( 1 );
			
			// A blocking connect, so the constructor waits until the connection is made or an
			// IOException is thrown.
			m_channel.connect( m_socketAddress );
			
			InternalCalLogger.log("connected to ", m_socketAddress.toString() );
		} catch (IOException ioEx) {
			throw new RuntimeException("unable to connect to '"+m_config.getRemoteAddress()+"'",ioEx);
		}
	}
	
	public void disconnect() {
		
		if ( m_channel != null ) {
			try {
				m_channel.close();
			} catch (IOException ioEx) {
				throw new RuntimeException( ioEx );
			}
		}
	}
	
	/**
	 * @see ICalService#getCalThreadId()
	 */
	public int getCalThreadId() {
		// Casting the long thread id to int wraps any id above Integer.MAX_VALUE.
		return (int)Thread.currentThread().getId();
	}

	/**
	 * @see ICalService#getTimer()
	 */
	public ICalHighResTimer getTimer() {
		return JavaHighResTimer.getInstance();
	}

	/**
	 * @see ICalService#hashSqlStatement(String)
	 */
	public long hashSqlStatement(String sql) {
		return -1;
	}
	
	/**
	 * @see ICalService#isLoaded()
	 */
	public boolean isLoaded() {
		return true;
	}
	

	/**
	 * @see ICalService#updateXslLabel(String)
	 */
	public void updateXslLabel( String value ) {}
	/**
	 * @see ICalService#write(com.ebay.kernel.cal.ICalMessage)
	 */
	public boolean write( ICalMessage msg ) {
		
		if ( msg == null ) {
			return false;
		}
		
		ByteBuffer bbuff = CalEncoder.buildMessage( msg, getCalThreadId(), m_config.getStartTime() );
		try {
			m_channel.write( bbuff );
		} catch (IOException ioEx) {
			throw new RuntimeException( ioEx );
		}
		
		// One write call on the blocking channel, and any bytes it left unsent are treated as a
		// failure rather than retried.
		if ( bbuff.hasRemaining() ) {
			throw new RuntimeException("unable to write entire buffer");
		}
		
		return true;
	}
	


}
