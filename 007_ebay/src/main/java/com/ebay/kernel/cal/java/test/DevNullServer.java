/*
 * Accepts TCP connections on one port and reads each one on a pool thread until end of stream,
 * discarding the bytes and printing how many were read. An atomic counter rises when a connection
 * is handed to the pool and falls when its handler finishes, and waitForThreadsToComplete polls
 * that counter.
 */
package com.ebay.kernel.cal.java.test;

import com.ebay.testcase.TestUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads data from client sockets but doesn't do anything with it, other
 * than counting the bytes read.
 */
public class DevNullServer {

    public static void main(String[] args) throws Exception {
        // The port comes from the "port" system property and defaults to 1118.
        String portStr = System.getProperty("port", "1118");
        int port = Integer.parseInt(portStr);
        DevNullServer devNullServer = new DevNullServer(port);
        devNullServer.runServer();
    }

    private final AtomicInteger m_outstandingThreads;
    private final int m_port;

    public DevNullServer(int port) {
        m_outstandingThreads = new AtomicInteger(0);
        m_port = port;
    }

    public void waitForThreadsToComplete() {
        while (m_outstandingThreads.get() > 0) {
            TestUtils.sleep(30);
        }
    }

    /**
     * A pause of -1 means handlers never sleep between reads.
     */
    public void runServer() {
        long pausePerReadMs = -1;

        InetSocketAddress socketAddress = new InetSocketAddress(m_port);

        // Core of 20 threads; further tasks queue up to 100 before the pool grows toward 80
        // threads.
        ThreadPoolExecutor threadPool =
                new ThreadPoolExecutor(20, 80, 3600, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100));

        runServer(socketAddress, threadPool, pausePerReadMs);
    }

    public void runServer(InetSocketAddress socketAddress,
                          ThreadPoolExecutor threadPool,
                          long pausePerReadMs) {
        try {
            // The channel is put back into blocking mode after binding so that accept waits for a
            // client.
            ServerSocketChannel socketChannel = ServerSocketChannel.open();
            socketChannel.configureBlocking(false);

            ServerSocket serverSocket = socketChannel.socket();
            serverSocket.bind(socketAddress);

            socketChannel.configureBlocking(true);
            int instance = 0;
            
            // Loops forever; a failure on one accept or hand-off is printed and the next accept
            // proceeds.
            while (true) {
                try {
                	// this method will block until there is socket to accept
                	SocketChannel socketChannelAccepted = socketChannel.accept();
                    SocketHandler socketHandler =
                            new SocketHandler(socketChannelAccepted, pausePerReadMs, instance++);
                    // The counter goes up before execute so waitForThreadsToComplete cannot see
                    // zero while a handler is still pending.
                    m_outstandingThreads.addAndGet(1);

                    threadPool.execute(socketHandler);
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public class SocketHandler implements Runnable {
        final SocketChannel m_channel;
        final long m_pausePerReadMs;
        final int m_instance;

        public SocketHandler(SocketChannel channel, long pausePerReadMs, int instance) {
            m_channel = channel;
            m_pausePerReadMs = pausePerReadMs;
            m_instance = instance;
        }

        @Override
        public void run() {
            try {
                long numBytes = 0;
                System.out.println("starting to serve client socket " + m_instance);
                
                // One 1 MiB buffer per connection is reused, cleared before each read, since the
                // data itself is never looked at.
                ByteBuffer buffer = ByteBuffer.allocate(1_048_576);

                try {

                    m_channel.configureBlocking(true);

                    while (true) {
                        if (m_pausePerReadMs > 0) {
                            Thread.sleep(m_pausePerReadMs);
                        }

                        buffer.clear();
                        int bytesRead = m_channel.read(buffer);
                        // read returns -1 only when the client has closed its side, which ends
                        // this connection.
                        if (bytesRead < 0) {
                        	break;
                        } else {
                            numBytes += bytesRead;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                	try {
                        m_channel.close();
                	} catch (IOException e) {
                		e.printStackTrace();
                	}
                }

                System.out.println("done serving client socket " + m_instance + ", bytes read=" + numBytes);
            } finally {
                // Decremented in the outer finally so the count drops even if reading or closing
                // throws.
                m_outstandingThreads.addAndGet(-1);
            }
        }
    }
}
