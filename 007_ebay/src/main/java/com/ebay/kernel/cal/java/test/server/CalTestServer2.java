/*
 * Runs a TCP test server that collects framed messages sent by clients so tests can inspect them.
 * runServer binds a non-blocking server channel, retrying until maxWaitTime runs out, then loops
 * on a Selector. The loop accepts connections and, for each readable client, reads a 12-byte
 * header of three big-endian ints (thread id, start time, body length) and then the body. Each
 * decoded CalNetworkMessage goes through the current IMessageFilter into a synchronized list.
 * shutdown stops the loop by setting m_shutdown and opening a loopback connection that sends a "Q"
 * message, which wakes the blocked select.
 */
package com.ebay.kernel.cal.java.test.server;

import com.ebay.testcase.TestUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Assert;

/**
 * This is a test harness used to read messages sent over the network.
 */
public class CalTestServer2 {
	
	/**
	 * Deadline in milliseconds for the bind retry loop; runServerInDaemonThread waits twice this
	 * long (240000 ms) for startup.
	 */
	static long maxWaitTime = 120000;
	
	public static void main(String[] args) throws Exception {
		// runServer blocks the calling thread until a shutdown message arrives.
		final CalTestServer2 server = new CalTestServer2(1118);
		server.runServer();
	}
	
	/**
	 * Shared between the selector thread, which appends through the filter, and test threads,
	 * which read it.
	 */
	private final List<CalNetworkMessage> m_messagesReceived = 
		Collections.synchronizedList(new ArrayList<CalNetworkMessage>(10));
	
	// flag used to indicate the server should halt, checked during loop of runServer()
	private boolean m_shutdown = false;
	/**
	 * While false, ready accept events are ignored and pending connections stay queued.
	 */
	private boolean m_acceptConnections = true;
	private final InetSocketAddress m_bindAddress;
	
	/**
	 * Gate on reading client data; readData(false) makes the selector thread block before its next
	 * read, and readData(true) releases it.
	 */
	private AtomicBoolean mReadData = new AtomicBoolean(true); 
	
	/**
	 * Non-null only while runServer is set up and looping; isServerRunning reports on it.
	 */
	private Selector m_selector = null;
	/**
	 * Recorded by runServer so that shutdown can join the thread that runs the loop.
	 */
	private Thread m_serverThread = null;
	private Writer m_writer = new PrintWriter(System.out);
	/**
	 * When true, each decoded message is printed to System.err.
	 */
	private boolean m_echo = true;
	
	private IMessageFilter m_messageFilter = DEFAULT_MESSAGE_FILTER;
	
	/**
	 * Keeps every message by appending it unchanged.
	 */
	private static final IMessageFilter DEFAULT_MESSAGE_FILTER = new IMessageFilter() {
		
		public void filter(CalNetworkMessage message, List<CalNetworkMessage> messages) {
			messages.add(message);
		}
	};
	
	public CalTestServer2(int port) {
		this(new InetSocketAddress(port));
	}
	
	public CalTestServer2(InetSocketAddress bindAddress) {
		m_bindAddress = bindAddress;
	}
	
	public void setMessageFilter (IMessageFilter messageFilter) {
		// Passing null restores the default keep-everything filter, so m_messageFilter is never
		// null.
		if (messageFilter == null) {
			m_messageFilter = DEFAULT_MESSAGE_FILTER;
			return;
		}
		m_messageFilter = messageFilter;
	}
	
	public IMessageFilter getMessageFilter() {
		return m_messageFilter;
	}
	
	public int getPort() {
		return m_bindAddress.getPort();
	}
	
	public void setOut(Writer writer) {
		m_writer = writer;
	}
	
	public synchronized void acceptConnections() {
		setAcceptConnections(true);
	}
	
	/**
	 * The value is set before notifyAll so that a waiting selector thread re-checks the flag and
	 * sees the new value when it wakes.
	 */
	public void readData(boolean readData) {
		this.mReadData.getAndSet(readData);
		synchronized (mReadData) {
			this.mReadData.notifyAll();
		}
	}
	
	public synchronized void setAcceptConnections(boolean acceptConnections) {
		m_acceptConnections = acceptConnections;
	}
	
	/**
	 * spawn server in new daemon thread.
	 * will not return until server is started and listening on a socket, or the wait times out.
	 */
	CountDownLatch m_serverRunningLatch = new CountDownLatch (1);
	
	/**
	 * Returns once the latch is counted down, which happens when the selector is registered or
	 * when runServer exits; otherwise it returns after the timeout.
	 */
	public synchronized void runServerInDaemonThread() {
		Thread thread = new Thread("CalTestServer") {
			
			@Override
			public void run () {
				try {
					runServer();
				} catch (IOException e) {
					e.printStackTrace(System.err);
					throw new RuntimeException(e);
				}
			}
		};
		
		// Daemon, so a server that is never shut down does not keep the JVM alive.
		thread.setDaemon(true);
		
		thread.start();
		
		// wait for the server to enter the run loop
		try {
			m_serverRunningLatch.await(2*maxWaitTime, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * run the server.  will not return until server is stopped.
	 * 
	 * @throws IOException
	 */
	public void runServer () throws IOException {
		
		// Set before binding so that a shutdown call during startup can still join this thread.
		m_serverThread = Thread.currentThread();
		m_shutdown = false;
		ServerSocketChannel serverChannel = ServerSocketChannel.open();
		try {
		    try {
		    	serverChannel.configureBlocking(false);
				
				/** Retry binding to socket for at most maxWaitTime (2 min).
				 */
				 boolean success = false;
				 // Each failed attempt sleeps 2 s, so binding is retried roughly 60 times within
				 // the 120000 ms deadline.
				 long endTime = System.currentTimeMillis() + maxWaitTime;
				 Exception ex = null;
				 while (!success ) {
					 if(endTime <= System.currentTimeMillis())
						 break;
					 try {
						 serverChannel.socket().setReuseAddress(true);
						 /**
						  * Setting SO_TIMEOUT to 1 millisecond as we save the chance of waiting on accept() for 1 millisecond.
						  */
						 serverChannel.socket().setSoTimeout(1);
						 serverChannel.socket().bind(m_bindAddress);
						 System.out.println("BIND successful to port # " +m_bindAddress.getPort());
						 success = true; 		            
					 }
					 catch(BindException bEx) {
						 System.out.println("Unable to BIND. java.net.BindException is thrown.");
						 System.out.println("BIND Failed to port # " +m_bindAddress.getPort());
						 bEx.printStackTrace();
						 success = false;
						 ex = bEx;
						 // After the pause the socket is checked again, and a bound socket counts
						 // as success despite the exception.
						 TestUtils.sleep(2 * 1000);
						 if(serverChannel.socket().isBound()) {
							 System.out.println("In BindException: BIND successful to port # " +m_bindAddress.getPort());
							 success = true;
						 }  
					 }
					 catch(Exception bEx) {
						 System.out.println("Exception while binding to the address ");
						 success = false;
						 ex = bEx;
						 TestUtils.sleep(2 * 1000);
						 serverChannel.socket().setReuseAddress(true);
					 }
				}
				// Rethrows the last failure to the handler below once the deadline passes without
				// a bind.
				if(!success)
					throw ex;
		    } catch (Exception e) {
		    	System.err.println("unable to bind to " + m_bindAddress);
		    	e.printStackTrace();
		    	// Assert.fail throws an AssertionError, which escapes this handler, so the finally
		    	// block closes the channel and releases the latch.
		    	Assert.fail(e.getMessage());
		    }
		    Selector selector = Selector.open();
		    m_selector = selector;
		    // Only this key is compared by identity below; every other key belongs to a client
		    // channel.
		    SelectionKey acceptSelectorKey = serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		    
		    System.err.println("starting server on " + m_bindAddress);
		    
		    // Signals runServerInDaemonThread that the server is listening.
		    m_serverRunningLatch.countDown();
		    
		    while (! m_shutdown) {
		    	// A timeout of 0 blocks until a key is ready, so m_shutdown alone cannot end the
		    	// loop; the loopback connection from sendQuitMessage wakes it.
		    	int numKeys = selector.select(0);
		    	
		    	if (numKeys <= 0) {
		    		continue;
		    	}
		    	
		    	Set<SelectionKey> selectedKeys = selector.selectedKeys();
		    	int numSelectedKeys = selectedKeys.size();
		    	
		    	if (numSelectedKeys < 0) {
		    		throw new RuntimeException("number of selction keys is " + numSelectedKeys);
		    	}
		    	
		    	Iterator<SelectionKey> itr = selectedKeys.iterator();
		    	while (itr.hasNext()) {
		    		SelectionKey selectionKey = itr.next();
		    		// The selector never clears its selected-key set, so without removal the same
		    		// key would be handled again on the next pass.
		    		itr.remove();
		    		
		    		if (! selectionKey.isValid()) {
		    			continue;
		    		}
		    		
		    		if (selectionKey == acceptSelectorKey) {
		    			acceptConnection(serverChannel, selector, selectionKey);
		    		} else {
		    			// The fast check avoids locking in the common case; the lock is taken only
		    			// when reading is paused.
		    			if (! mReadData.get()) {
		    				synchronized(mReadData) {
			    				try {
			    					// Checked again under the lock, so a readData(true) made
			    					// after the check above is not missed.
			    					while (! mReadData.get()) {
										mReadData.wait();
			    					}
								} catch (InterruptedException ie) {
									// An interrupt while paused skips this key; its data stays
									// unread and the key is selected again later.
									continue;
								}
		    				}
		    			}
		    			handleClientPacket(selectionKey);
		    		}
		    	}
		    }
		} finally {
			System.err.println("closing down in runServer in CalTestServer2.runServer()");
			try {
				// Closing the selector also deregisters the client keys, but the client channels
				// themselves stay open until closeClientConnections runs.
				serverChannel.close();
				System.err.println("closed serverChannel");
				if (m_selector != null) {
					m_selector.close();
					System.err.println("closed m_selector");
				}
			} finally {
				m_selector = null;
				System.err.println("CAL Test Server shutting down");
				// Also counts down here, so a waiter is released if startup fails before the
				// earlier countDown.
				m_serverRunningLatch.countDown();
			}
			System.err.println("exiting runServer()");
		}
	}
	
	public boolean isServerRunning() {
		return m_selector != null;
	}
	
	public synchronized void shutdown () {
		System.err.println("shutting down CalTestServer");
		m_shutdown = true;  // signal server to halt
		// Wakes the blocked select; an IOException is swallowed because the server may already be
		// gone.
		sendQuitMessage();
		if (m_serverThread != null) {
			System.err.println("waiting for server thread to die");
			try {
				// Waits at most 3000 ms; if the thread is still alive, shutdown continues anyway.
				m_serverThread.join(3000);
				m_serverThread = null;
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			System.err.println("server thread is dead");
		}
		// Runs after the loop has stopped, so no new clients are being added to the set.
		closeClientConnections();
	}
	
	private void sendQuitMessage() {
		// The frame matches what handleClientPacketInternal expects: thread id, start time and
		// length as ints, then the body. The 32-byte buffer leaves 20 bytes for the body.
		CalNetworkMessage message = CalNetworkMessage.createMesage(0, 0, "Q");
		ByteBuffer buffer = ByteBuffer.allocateDirect(32);
		buffer.putInt(message.getThreadId());
		buffer.putInt(message.getStartTime());
		buffer.putInt(message.getMessageLength());
		buffer.put(message.getMessageBytes());
		buffer.flip();
		
		// Connects over loopback to the bound port, whatever interface the server was bound to.
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", m_bindAddress.getPort());
		try {
			SocketChannel channel = SocketChannel.open(address);
			channel.configureBlocking(true);
			channel.write(buffer);
			channel.close();
		} catch (IOException y) {
			// the server may already be gone, this is fine
		}
	}
	
	/**
	 * Tracks client channels so they can be force-closed on shutdown; a channel is added on accept
	 * and again on each header, and removed when its connection closes.
	 */
	private final Set<SocketChannel> m_clientConnections = Collections.synchronizedSet(new HashSet<SocketChannel>());
	
	public int numberOfConnections () {
		return m_clientConnections.size();
	}

	public synchronized void closeClientConnections() {
		System.err.printf("There are %d client connections to close\n", m_clientConnections.size());
		for (SocketChannel channel : m_clientConnections) {
			System.err.println("closing client connection " + channel);
			Socket socket = channel.socket();
			try {
				// A linger time of zero makes close reset the TCP connection at once instead of
				// sending a normal FIN.
				socket.setSoLinger(true, 0);
				channel.close();
			} catch (IOException y) {
				System.err.println("problem closing client connection:");
				y.printStackTrace(System.err);
			}
		}
		m_clientConnections.clear();
	}
	
	/**
	 * Wraps the internal read: any IOException or a true result removes the channel, cancels its
	 * key and closes it, so the selector stops reporting it.
	 */
	protected void handleClientPacket(SelectionKey selectionKey) {

		SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
		boolean close = false;
		try {
			close = handleClientPacketInternal(socketChannel);
		} catch (IOException y) {
			y.printStackTrace(System.err);
			close = true;
		}
		if (close) {
			m_clientConnections.remove(socketChannel);
			selectionKey.cancel();
			try {
				socketChannel.close();
			} catch (IOException y) {
				y.printStackTrace(System.err);
			}
		}
	}

	/**
	 * @param socketChannel
	 * @return true if the connection should be closed
	 * @throws java.io.IOException
	 */
	protected boolean handleClientPacketInternal(SocketChannel socketChannel) throws IOException {
		// Extract 3 integers from the message header
		ByteBuffer headerBuffer = ByteBuffer.allocate(12);
		// End of stream before a full header means the client has closed, so the connection is
		// closed too.
		if (readUntilBufferFull(socketChannel, headerBuffer)) {
			return true;
		}
		
		// Adding the same channel again has no effect because the set is a HashSet.
		m_clientConnections.add(socketChannel);
		
		// Flips the buffer so the three ints are read from the start; ByteBuffer is big-endian by
		// default.
		headerBuffer.flip();
		int threadId = headerBuffer.getInt();
		int startTime = headerBuffer.getInt();
		int msgLen = headerBuffer.getInt();
		
		// A negative length cannot frame a body, so the connection is dropped; a length of 0
		// yields an empty body.
		if (msgLen < 0) {
			System.err.println("invalid message length " + msgLen);
			return true;
		}
		
		// Now extract the messageBuffer
		byte[] bytes = readMessageBytes(socketChannel, msgLen);
		
		if (bytes == null) {
			return true;
		}
		
		CalNetworkMessage message = new CalNetworkMessage(threadId, startTime, msgLen, bytes);
		if (m_echo) {
			System.err.println(message);
		}
		
		// The quit message stops the loop and closes this connection instead of being passed to
		// the filter.
		if ("Q".equals(message.getMessageString())) {
			m_shutdown = true;
			System.err.println("received the shutdown message");
			return true;
		}
		
		// The filter decides what enters the shared list and may drop or change messages.
		m_messageFilter.filter(message, m_messagesReceived);
		return false;
	}

	
	/**
	 * Returns the live synchronized list; a caller that iterates it must synchronize on the list.
	 */
	public List<CalNetworkMessage> getMessagesReceived() {
		return m_messagesReceived;
	}
	
	/**
	 * Returns a new list. The int thread id of each message is widened to long for the comparison.
	 */
	public List<CalNetworkMessage> getMessagesReceivedForThreadId(long threadId) {
		List<CalNetworkMessage> messages = new ArrayList<CalNetworkMessage>(m_messagesReceived.size());
		for (int i = 0; i < m_messagesReceived.size(); i++) {
			CalNetworkMessage message = m_messagesReceived.get(i);
			if (message.getThreadId() == threadId) {
				messages.add(message);
			}
		}
		return messages;
	}

	protected void acceptConnection(ServerSocketChannel serverChannel, Selector selector, SelectionKey selectionKey) {
		// Returning without accept leaves the connection pending, so the accept key stays ready.
		if (! m_acceptConnections) {
			return;
		}
		
	    selectionKey.readyOps();
	    if (! selectionKey.isAcceptable()) {
	    	// not times to accept connections yet
	    	return;
	    }
	    
	    SocketChannel socketChannel;
	    try {
	        // On a non-blocking channel accept returns null when no connection is pending, which
	        // the next check handles.
	        socketChannel = serverChannel.accept();
	    } catch (IOException y) {
	    	y.printStackTrace(System.err);
	    	return;
	    }
	    
	    // handle the situation where accept is called but no connection exists.
	    if (socketChannel == null) {
	    	System.err.println("socket channel for accept is null");
	    	return;
	    }
	    
	    // Tracked before setup completes, so a channel that fails configuration is still closed by
	    // closeClientConnections.
	    m_clientConnections.add(socketChannel);
	    
	    System.err.println("accept client connection " + socketChannel.toString());
	    System.err.flush();
	    
	    try {
			socketChannel.configureBlocking(false);
		} catch (IOException e) {
			e.printStackTrace(System.err);
			return;
		}
	    try { 
	    	// From now on the selector reports this client when data is readable, and
	    	// handleClientPacket processes it.
	    	socketChannel.register(selector, SelectionKey.OP_READ); 
	    } catch (ClosedChannelException y) {
	    	System.err.println("channel closed");
	    	y.printStackTrace(System.err);
	    }
	}
	
	/**
	 * Reads a message body of the given length, growing the array as data arrives.
	 * 
	 * @return the message bytes, or null if the channel reached end of stream
	 */
	private byte[] readMessageBytes(ReadableByteChannel channel, int length) throws IOException {
		// Memory grows only as data arrives, so a large claimed length is not allocated all at
		// once. For a length of 20000, the array starts at 8192, grows to 16384 and then to
		// min(20000, 32768) = 20000.
		byte[] bytes = new byte[Math.min(length, 8192)];
		int filled = 0;
		while (filled < length) {
			if (filled == bytes.length) {
				// The 2L keeps the doubling in long so that it cannot overflow int before min caps
				// it at length.
				bytes = Arrays.copyOf(bytes, (int) Math.min(length, 2L * bytes.length));
			}
			ByteBuffer buffer = ByteBuffer.wrap(bytes, filled, bytes.length - filled);
			if (readUntilBufferFull(channel, buffer)) {
				return null;
			}
			// Succeeding means the wrapped region up to the end of the array is now full.
			filled = bytes.length;
		}
		return bytes;
	}
	
	/**
	 * Reads from the channel until the buffer is full.
	 * 
	 * @param socketChannel
	 * @param buffer
	 * @return true if the channel reached end of stream
	 * @throws IOException
	 */
	private boolean readUntilBufferFull(ReadableByteChannel socketChannel,
			ByteBuffer buffer) throws IOException {
		// The channel is non-blocking, so read returns 0 when nothing is waiting and this loop
		// spins until the data arrives or the stream ends.
		while (true) {
			// keep reading until the buffer is full or the channel gets closed
			int bytesRead = socketChannel.read(buffer);
			if (bytesRead < 0) {
				return true;
			}
			// A wrapped slice keeps the whole array as its capacity, so position reaching capacity
			// means the array is full up to its end.
			if (buffer.position() >= buffer.capacity()) {
				return false;
			}
		}
	}

	// debugging methods
	public boolean isEcho() {
		return m_echo;
	}
	public void setEcho(boolean echo) {
		m_echo = echo;
	}
	
	/**
	 * Called on the selector thread with each decoded non-quit message and the shared list to add
	 * to.
	 */
	public interface IMessageFilter {
		void filter(CalNetworkMessage message, List<CalNetworkMessage> messages);
	}
	
}
