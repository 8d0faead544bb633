/*
 * Accepts TCP connections on a port and hands each one to a pooled SocketHandler, which copies
 * every byte it reads from the socket into its own file, cal-<n>.log. The n counts connections
 * from zero in accept order. The accept loop in runServer runs forever on the calling thread. Each
 * handler runs until its client closes the connection or a read fails, then closes the socket and
 * flushes the file.
 */
package com.ebay.kernel.cal.java.test;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A simple server which writes the raw bytes received on each client
 * connection to its own log file, so tests can inspect what the client
 * actually generates.
 */
public class RawFileServer {
    static final Charset UTF8_CHARSET = Charset.forName("utf-8");

    public static void main(String[] args) throws Exception {
        long pausePerReadMs = -1;

        // The port comes from the system property "port" and defaults to 1118; a non-numeric value
        // makes parseInt throw before any socket is opened.
        String portStr = System.getProperty("port","1118");
        final int port = Integer.parseInt(portStr);

        final InetSocketAddress socketAddress = new InetSocketAddress(port);
        // The pool keeps 20 threads and grows toward 40 only when the 100-slot queue is full,
        // letting extra threads idle for 10000 seconds. Beyond that, execute rejects the handler
        // and the accept loop prints the exception.
        final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(20, 40, 10000, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100));
        runServer(socketAddress, threadPool, pausePerReadMs);
    }

    /**
     * Run a server for files
     */
    public static void runServer(
            final InetSocketAddress socketAddress,
            final ThreadPoolExecutor threadPool,
            final long pausePerReadMs
    ) throws IOException {
        final ServerSocketChannel serverChannel = ServerSocketChannel.open();
        serverChannel.configureBlocking(false);
        final ServerSocket serverSocket = serverChannel.socket();
        serverSocket.bind(socketAddress);
        // Blocking mode is set before the loop so accept waits for a client instead of returning
        // null.
        serverChannel.configureBlocking(true);

        int instance = 0;
        while(true) {
            try {
                SocketChannel channel = serverChannel.accept();
                // Only this thread touches instance, so each connection gets a distinct file
                // number.
                final SocketHandler socketHandler = new SocketHandler(channel, pausePerReadMs, instance++);
                threadPool.execute(socketHandler);
            }
            catch(Exception e) {
                e.printStackTrace();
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

            String filename = "cal-" + m_instance +  ".log";
            final FileOutputStream outputStream;
            try {
                outputStream = new FileOutputStream(filename);
            }
            catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
            final BufferedOutputStream out = new BufferedOutputStream(outputStream, 10240);
            System.out.println("opened output CAL log:  " + filename);
            final ByteBuffer buffer = ByteBuffer.allocate(4096);
            try {
                m_channel.configureBlocking(true);
                while(true) {
                    // Calling clear and then flip limits the buffer to the bytes just read.
                    // Because a heap buffer's array starts at position 0, the slice from 0 to
                    // remaining is exactly that data; for example, a 300-byte read writes 300
                    // bytes.
                    buffer.clear();
                    int bytesRead = m_channel.read(buffer);
                    // End of stream is turned into an exception so that control leaves the loop
                    // through the catch, which prints it, and then through the finally block.
                    if(bytesRead < 0) {
                        throw new RuntimeException("read(buffer)=" + bytesRead + ", channel must be closed");
                    }
                    buffer.flip();
                    out.write(buffer.array(),0,buffer.remaining());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    m_channel.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                // Flushing the 10240-byte buffered stream before closing pushes any bytes still
                // held in memory into the file.
                try {
                    out.flush();
                    out.close();
                    outputStream.flush();
                    outputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("done serving client socket");
        }
    }
}
