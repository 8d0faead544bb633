/*
 * Accepts TCP connections and records each one's CAL frames to its own log file. runServer blocks
 * in an accept loop and hands every accepted channel, with a running instance number, to a thread
 * pool as a SocketHandler. Each handler reads a 12-byte header of three ints, the last being the
 * payload length, then that many payload bytes through readUntilBufferFull. It appends header and
 * payload unchanged to cal-<instance>.log until the peer closes or an error occurs.
 */
package com.ebay.kernel.cal.java.test;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileCalServer {

	static final Charset UTF8_CHARSET = Charset.forName("utf-8");
	
	public static void main(String[] args) throws Exception {
		long pausePerReadMs = -1;
		// The port comes from the "port" system property, 1118 when unset; a non-numeric value
		// makes parseInt throw before anything is bound.
		String portStr = System.getProperty("port", "1118");
		int port = Integer.parseInt(portStr);
		InetSocketAddress socketAddress = new InetSocketAddress(port);
		
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
				20,	// coreThreadSize
                40, // maximumPoolSize
                10000L, // keepAliveTime
                TimeUnit.SECONDS, // unit
                new ArrayBlockingQueue<Runnable>(100) // workQueue
				);
		
		
		runServer(socketAddress, threadPool, pausePerReadMs);
	}
	
	/**
	 * runs the server in the current thread.
	 * 
	 * @param socketAddress
	 * @throws IOException
	 */
	public static void runServer(InetSocketAddress socketAddress, ThreadPoolExecutor threadPool, long pausePerReadMs) throws IOException {
		
		ServerSocketChannel serverChannel = ServerSocketChannel.open();
        serverChannel.configureBlocking(false);
        ServerSocket serverSocket = serverChannel.socket();
        serverSocket.bind(socketAddress);
        // The channel is blocking from here, so accept() waits for the next client.
        serverChannel.configureBlocking(true);
        
        int instance = 0;
        while ( true ) {
            try {
            	SocketChannel channel = serverChannel.accept();
            	
            	// instance++ gives each connection a distinct number, so the first client writes
            	// cal-0.log and the next cal-1.log.
            	SocketHandler socketHandler = new SocketHandler(channel, pausePerReadMs, instance++);
            	
            	// Forty handlers can run at once and 100 more can wait in the queue; a further
            	// connection makes execute throw, and the loop prints that exception before
            	// accepting again.
            	threadPool.execute(socketHandler);
            	
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
	}
	
	public static class SocketHandler implements Runnable {

		final SocketChannel m_channel;
		final long m_pausePerReadMs;
		final int m_instance;
		
		public SocketHandler(SocketChannel channel, long pausePerReadMs, int instance) {
			m_channel = channel;
			m_pausePerReadMs = pausePerReadMs;
			m_instance = instance;
		}
		
		public void run() {
			
			System.out.println("starting to serve client socket");
			
			String filename =  "cal-" + m_instance + ".log";
			FileOutputStream outputStream;
			try {
				// The file is opened without append, so an existing file of that name is
				// truncated.
				outputStream = new FileOutputStream(filename);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
			BufferedOutputStream out = new BufferedOutputStream(outputStream, 10240);
			
			System.out.println("opened output CAL log:  " + filename);
			
			ByteBuffer headerBuffer = ByteBuffer.allocate(12);
			ByteBuffer dataBuffer = ByteBuffer.allocate(4096);
			CharBuffer messageBuffer = CharBuffer.allocate(4096);
	        CharsetDecoder decoder = UTF8_CHARSET.newDecoder();
	        
			
			try {
				
				m_channel.configureBlocking(true);
				
				while ( true ) {
					
					if ( m_pausePerReadMs > 0 ) {
						Thread.sleep(m_pausePerReadMs);
					}
					
	                headerBuffer.clear();
	                readUntilBufferFull(m_channel, headerBuffer);
					
	                int threadId = headerBuffer.getInt();
	                int cmdid = headerBuffer.getInt();
	                int msglen = headerBuffer.getInt();
	                // The payload is read into the tail of the 4096-byte buffer so that
	                // readUntilBufferFull, which stops at capacity, reads exactly msglen bytes:
	                // for msglen 100 the offset is 3996 and bytes land at 3996..4095. A msglen
	                // above 4096 gives a negative offset, position() throws, and the handler ends.
	                int offset = 4096 - msglen;
	                
	                dataBuffer.clear();
	                dataBuffer.position(offset);
	                readUntilBufferFull(m_channel, dataBuffer);
	                
	                messageBuffer.clear();
	                // The flip in readUntilBufferFull moved position to 0; resetting it to offset
	                // limits decoding to the payload bytes.
	                dataBuffer.position(offset);
	                decoder.reset();
	                decoder.decode(dataBuffer, messageBuffer, true);
	                decoder.flush(messageBuffer);
	                messageBuffer.flip();
	                String message = messageBuffer.toString();
				
	                // The header array still holds the 12 bytes as received, so the file gets each
	                // frame byte for byte.
	                out.write(headerBuffer.array(), 0, 12);
	                out.write(dataBuffer.array(), offset, msglen);
				}
				
			} catch (Exception e) {
                // The peer closing the connection arrives here as the RuntimeException from
                // readUntilBufferFull, which ends the loop and leads to the finally block.
                e.printStackTrace();
			} finally {
				try {
					out.flush();
					out.close();
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					m_channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println("done serving client socket");
		}
	}
	
	/**
	 * Repeatedly calls {@code read()} until the specified buffer is full.
	 * Throws RuntimeException if {@code read()} returned negative value.
	 * Typically you pass a blocking socket in, and the call is guaranteed 
	 * to return only when the buffer is full.
	 * 
	 * @param readChannel
	 * @param buffer
	 * @throws IOException
	 */
	private static void readUntilBufferFull(ReadableByteChannel readChannel, ByteBuffer buffer) throws IOException {
		// The loop stops only when position reaches capacity, so a caller sets position first to
		// read fewer bytes; a -1 read means the peer closed, and the final flip makes the filled
		// region readable from index 0.
		do {
			int bytesRead = readChannel.read(buffer);
			if ( bytesRead < 0 )
				throw new RuntimeException("read(buffer)=" + bytesRead + ", channel must be closed");
		}
		while(buffer.position() < buffer.capacity());
		buffer.flip();
	}
}
