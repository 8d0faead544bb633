/*
 * Owns a non-blocking UDP DatagramChannel that is bound to a locally chosen port and registered
 * with a Selector for reads, and exchanges datagrams with one remote address. The constructor
 * opens the channel at once. If opening fails, both fields stay null, isChannelEstablished reports
 * false, and makeSureConnectionIsEstablished retries. sendBytes reports most problems by returning
 * false rather than throwing. recvBytes waits on the selector until the buffer is full or the
 * timeout passes. disconnect and every close path go through closeAndClearChannel, which nulls
 * both fields.
 */
package com.ebay.kernel.cal.java.trafficlimiter;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

class NetworkTransport {

    /**
     * m_channel and m_selector are set together and cleared together.
     */
    private DatagramChannel m_channel;
    private Selector m_selector;
    private InetSocketAddress m_remoteAddress;

    // Lazy-initialized Logger object
    private static Logger s_logger = null;

    private static Logger getLogger() {
        if (s_logger == null) {
            s_logger = Logger.getInstance(JavaTrafficLimiterServiceImpl.class);
        }
        return s_logger;
    }

    /**
     * Create a new <code>NetworkTransport</code>.
     * @param remoteAddress The remote address to connect to.
     */
    public NetworkTransport (InetSocketAddress remoteAddress) {
        this.m_remoteAddress = remoteAddress;
        openChannel();
    }

    /**
     * The fields are assigned only after every step succeeds, so a half-configured pair is never
     * stored.
     */
    private synchronized void openChannel() {
        Selector selector = null;
        DatagramChannel channel = null;
        try {
            selector= Selector.open();
            channel = selector.provider().openDatagramChannel();
            // Binds to a port found by briefly opening a TCP ServerSocket, as done in
            // findFreePort.
            channel.socket().bind(new InetSocketAddress(findFreePort()));
            channel.configureBlocking(false);
            channel.register(selector, SelectionKey.OP_READ);
            
            m_channel = channel;
            m_selector = selector;
        } catch (IOException e) {
            //close the any channel if opened partially
            closeAndClearChannelInternal(channel, selector);
            // This also clears any earlier pair, so a failed reopen leaves isChannelEstablished
            // false.
            closeAndClearChannel();
        }
    }
    
    private int findFreePort() throws IOException {
        // Port 0 makes the OS pick a free ephemeral port. The socket is closed before returning so
        // the channel can bind that port number.
        ServerSocket server= new ServerSocket(0);
        int port= server.getLocalPort();
        server.close();
        getLogger().log(LogLevel.INFO,"Port selected to open UDP network transport : "+port);
        return port;
    }

    /**
     * After this runs, sendBytes sees a null channel and returns false, and recvBytes does the
     * same.
     */
    private synchronized void closeAndClearChannel() {
        DatagramChannel     channel;
        Selector            selector;
        
        channel  = m_channel;
        selector = m_selector;
        
        synchronized(this) {
            m_channel  = null;
            m_selector = null;
        }
        
        closeAndClearChannelInternal(channel, selector);

    }
    
    /**
     * Attempts to close the channel and selector associated with this
     * <b>NetworkTransport</b>.
     */
    private static void closeAndClearChannelInternal(DatagramChannel    channel,
                                                     Selector           selector) {
        // Failures while closing are only logged, so closing the channel is still attempted after
        // a failed selector close.
        if (selector != null) {
            try {
                selector.close();
            } catch (ClosedSelectorException e) {
                // this is already closed
                getLogger().log(LogLevel.INFO, "Exception while attempting to close the selector.", e);
            } catch (IOException e) {
                getLogger().log(LogLevel.INFO, "I/O exception while attempting to close the selector.", e);
            }
        }
        
        if (channel != null) {
            try {
                channel.close();
            } catch (ClosedChannelException e) {
                // this is already closed
                getLogger().log(LogLevel.INFO, "Exception while attempting to close the channel.", e);               
            } catch (IOException e) {
                getLogger().log(LogLevel.INFO, "I/O Exception while attempting to close the channel.", e);
            }
        }
    }
    
    /**
     * Both fields must be non-null and open. A channel closed elsewhere counts as not established.
     */
    public boolean isChannelEstablished() {
        // both the channel and the selector have to be set and open
        if (m_channel == null || m_selector == null) {
            return false;
        }
        return m_channel.isOpen() && m_selector.isOpen();
    }
    
    /**
     * The check and the reopen happen under the same monitor that openChannel and
     * closeAndClearChannel use. Concurrent callers therefore open at most one new pair.
     */
    public synchronized void makeSureConnectionIsEstablished() {
        if (!isChannelEstablished()) {
            openChannel();
        }
    }
    
    public void disconnect() {
        closeAndClearChannel();
    }

    public boolean sendBytes(ByteBuffer buffer)
    throws IOException {   
        //todo:  add better retry scheme
        if (m_remoteAddress.isUnresolved())
        {
        	InetSocketAddress address2 = new InetSocketAddress(m_remoteAddress.getHostName(),m_remoteAddress.getPort());
        	if (address2.isUnresolved())
        	{
        		getLogger().log(LogLevel.ERROR, "unable to resolve traffic limiter remote address '" + m_remoteAddress.toString() + "'");
        		return false;	
        	}
        	m_remoteAddress = address2;
        }
    	
        int     size;        
        DatagramChannel     channel;
            	
        // A local copy keeps a concurrent close from nulling the reference partway through this
        // method.
        channel = m_channel;
        
        // Return right away whenever we can't immediately send data on the channel.
    	//  (i.e., the channel has not been set up or was forcefully closed for some reason)
        if (channel == null || !channel.isOpen()) {
        	return false;
        } 
        else
        {
	        size = buffer.remaining();
	        int numBytesWritten = 0;
	
	        try {
	            // In non-blocking mode, send returns 0 when there is no room. For example, a
	            // 64-byte buffer with 0 bytes written yields false.
	            numBytesWritten = channel.send(buffer, m_remoteAddress);
	        } catch (ClosedChannelException e) {
	            // After a ClosedChannelException, numBytesWritten stays 0, so the method returns
	            // false. Other IOExceptions clear the channel and propagate to the caller.
	            closeAndClearChannel();
	            getLogger().log(LogLevel.WARN, "Channel closed unexpectedly while sending data.", e);

	        } catch (IOException e) {
	            closeAndClearChannel();
	            throw e;
	        }
	        
	        return (numBytesWritten == size && buffer.remaining() == 0);
        }
    }
    
    /* 
     * This method returns true only if the specified ByteBuffer has been filled
     * within the given timeout.
     */
    public boolean recvBytes(ByteBuffer buffer, long timeoutMs)
    throws IOException {
        // Uses the current fields. After a close they are null, so the method returns false.
        return recvBytesInternal(m_channel, m_selector, buffer, timeoutMs);       
    }

    /**
     * Waits on the selector and receives from the channel until the buffer is full
     * or the timeout has passed.
     */
    protected static boolean recvBytesInternal(DatagramChannel  channel,
                                               Selector         selector,
                                               ByteBuffer       buffer,
                                               long             timeoutMs)
    throws IOException {
        if (selector == null || channel == null) {
            return false;        
        } 
        
        long startTime = System.currentTimeMillis();
        // The deadline is fixed once, and remainingTime is recomputed after each pass.
        long endTime = startTime + timeoutMs;
        long remainingTime = timeoutMs;
        try {
            do {
                // select(0) blocks with no limit until a key is ready, so a timeoutMs of 0 waits
                // indefinitely for the first datagram.
                int numKeys = selector.select(remainingTime);
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                // Clearing the selected keys lets the next select report the channel as ready
                // again.
                selectedKeys.clear();
                
                try {
                    // A non-blocking receive copies at most one pending datagram and appends it at
                    // the buffer's position. A short datagram leaves room, so the loop keeps
                    // waiting and the next datagram lands after it.
                    channel.receive(buffer);
                } catch (IOException e) {
                    throw e;
                }

                if (buffer.hasRemaining() == false) {
                    if (getLogger().isLogEnabled(LogLevel.FINEST)) {
                        getLogger().log(LogLevel.FINEST, "Done reading data from channel.");
                    }
                    return true;
                } else if (numKeys > 0 && buffer.position() == 0) {
                    getLogger().log(LogLevel.WARN, "Data available to be read, but nothing received on channel.");
                }

                long now = System.currentTimeMillis();
                remainingTime = endTime - now;
            } while (remainingTime > 0);
         } catch (ClosedSelectorException e) {
             getLogger().log(LogLevel.INFO, "Selector closed unexpectedly while receiving data.", e);
         } catch (ClosedChannelException e) {
             getLogger().log(LogLevel.INFO, "Channel closed unexpectedly while receiving data.", e);
         }
         // Reached on timeout. Partial data may sit in the buffer, but the caller ignores it
         // because the method returns false.
         return false;
    }
}
