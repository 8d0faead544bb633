package com.ebay.kernel.cal.java.trafficlimiter;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

/** 
 * Network transport for the TrafficLimiter 
 * client.
 */
class NetworkTransport {

    /**
     * i-net address of the remote endpoint for the traffic limiter service.
     */
    private InetSocketAddress m_remoteAddress;

    /**
     * Datagram channel for communication over UDP to the traffic limiter service.
     */
    private DatagramChannel m_channel;

    /**
     * Selector for detecting I/O (read/write) events on the channel.
     */
    private Selector m_selector;

    private Logger s_logger = null;

    private Logger getLogger() {
        if(s_logger == null) {
            s_logger = Logger.getInstance(JavaTrafficLimiterServiceImpl.class);
        }
        return s_logger;
    }

    /**
     * Constructor for NetworkTransport.
     * @param remoteAddress  i-net address of remote endpoint for the traffic
     * limiter service.
     */
    public NetworkTransport(InetSocketAddress remoteAddress) {
        m_remoteAddress = remoteAddress;
        openChannel();
    }

    /**
     * Open the network channel, store it, and then clear it
     * if something goes wrong. The exception is not re-thrown,
     * since the caller has no way to handle it.
     */
    private synchronized void openChannel() {
        DatagramChannel channel = null;
        Selector selector = null;
        try {
            // The channel must be non-blocking before it can be registered with a selector;
            // registering a blocking channel throws.
            channel = DatagramChannel.open();
            channel.configureBlocking(false);
            selector = Selector.open();
            // Fields are assigned only after every step succeeds, so other threads never see a
            // channel without its selector.
            channel.register(selector, SelectionKey.OP_READ);
            m_channel = channel;
            m_selector = selector;
        } catch (IOException e) {
            // Closes the half-opened local channel and selector, then clears whatever fields were
            // set earlier.
            closeAndClearChannelInternal(channel, selector);
            closeAndClearChannel();
        }
    }
    
    /**
     * Close the network channel if necessary and clear
     * the channel reference so that it can be re-opened
     * by calling {@link #makeSureConnectionIsEstablished()}.
     */
    private synchronized void closeAndClearChannel() {
        // Fields are copied and nulled before closing, so concurrent senders see null and return
        // false instead of using a channel being closed.
        DatagramChannel channel = m_channel;
        Selector selector = m_selector;
        synchronized (this) {
            m_channel = null;
            m_selector = null;
        }
        closeAndClearChannelInternal(channel, selector);
    }

    /**
     * Selector is closed before the channel; close failures are swallowed because the goal is only
     * to release both.
     */
    private static void closeAndClearChannelInternal(DatagramChannel channel, Selector selector) {
        if (selector != null) {
            try {
                selector.close();
            } catch (ClosedSelectorException cse) {
            } catch (IOException ioe) {}
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (ClosedChannelException cce) {
            } catch (IOException ioe) {}
        }
    }

    /**
     * Method answers whether a valid connection to the traffic limiter service
     * has been successfully established.
     *
     * @return true if a valid UDP datagram channel has been established to the service endpoint.
     */
    public boolean isChannelEstablished() {
        // Read without locking; a caller may see an older channel and selector for a moment after
        // another thread clears them.
        if (m_channel == null || m_selector == null) {
            return false;
        }
        return m_channel.isOpen() && m_selector.isOpen();
    }

    /**
     * Ensure that a UDP datagram channel has been opened
     * for the traffic limiter service. This method
     * will attempt to open a channel if one has not
     * already been opened. If the attempt to open
     * a channel fails, the channel remains cleared.
     */
    public synchronized void makeSureConnectionIsEstablished() {
        // Holding the lock across the check and the open keeps two threads from both opening a
        // channel.
        if (!isChannelEstablished()) {
           openChannel();
        }
    }

    /**
     * Disconnect from the traffic limiter service.
     */
    public void disconnect() {
        closeAndClearChannel();
    }

    /**
     * Write the given byte buffer to the channel.
     *
     * @param buffer    Bytes to be written to the network.
     *
     * @throws IOException
     *      If an I/O error occurs.
     */
    public boolean sendBytes(ByteBuffer buffer) throws IOException {

        // An address unresolved at construction is looked up again on each send until it resolves,
        // then the resolved one is kept.
        if (m_remoteAddress.isUnresolved()) {
            InetSocketAddress address2 = new InetSocketAddress(m_remoteAddress.getHostName(),
                                                               m_remoteAddress.getPort());
            if (address2.isUnresolved()) {
                getLogger().log(LogLevel.ERROR,
                                new StringBuilder("unable to resolve traffic limiter remote address '").append(m_remoteAddress.toString()).append("'").toString());
                return false;
            } else {
                m_remoteAddress = address2;
            }
        }

        // get a local copy of the channel in case it gets cleared during this call.
        // of course, when it returns to null cleanly, its next call to
        // makeSureConnectionIsEstablished will re-establish it.
        DatagramChannel channel = m_channel;
        // A closed or cleared channel makes the send report failure; reopening is left to
        // makeSureConnectionIsEstablished.
        if ((channel == null) || (!channel.isOpen())) {
            return false;
        }

        int numBytesToWrite = buffer.remaining();
        int numBytesWritten = 0;

        try {
            // On a non-blocking datagram channel send writes the whole datagram or nothing, so 0
            // means no buffer space and the packet is dropped.
            numBytesWritten = channel.send(buffer, m_remoteAddress);
        } catch (ClosedChannelException cce) {
            // A closed channel is logged and reported as false; other I/O errors also clear the
            // channel but are rethrown.
            closeAndClearChannel();
            getLogger().log(LogLevel.WARN, cce);
        } catch (IOException ioe) {
            closeAndClearChannel();
            throw ioe;
        }

        // True only if the entire buffer went out as one datagram.
        return((numBytesWritten == numBytesToWrite) && (buffer.remaining() == 0));
    }

    /**
     * Block until the requested number of bytes are available to be read
     * or the timeout expires.
     */
    public boolean recvBytes(ByteBuffer buffer, long timeoutMs) throws IOException {
        // Fields are read once here so the loop below keeps using one channel and selector even if
        // they are cleared meanwhile.
        return recvBytesInternal(m_channel, m_selector, buffer, timeoutMs);
    }

    /**
     * Block until the requested number of bytes are available to be read
     * or the timeout expires.
     *
     * The channel and selector are passed in so that all calculations
     * are based on the ones that were current at the start of execution of the method.
     */
    protected static boolean recvBytesInternal(DatagramChannel channel, Selector selector, ByteBuffer buffer, long timeoutMs) throws IOException {

        // Also returns false with no wait when the transport is disconnected.
        if ((selector == null) || (channel == null)) {
            return false;
        }

        // get current time;
        long startTime = System.currentTimeMillis();

        // determine when we timeout if we continue below without
        // reading the full set of bytes.
        long endTime = startTime + timeoutMs;

        // A timeout of 0 would make select block with no limit, since select(0) means wait
        // indefinitely.
        long remainingTime = timeoutMs;

        try {
            do {
                // May return early with nothing ready; receive below then returns null and the
                // loop waits again with the time left.
                selector.select(remainingTime);

                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                // Keys are cleared so the next select can report the channel as ready again.
                selectedKeys.clear();
                try {
                    // Each receive takes one datagram; bytes beyond the buffer's remaining space
                    // are discarded.
                    channel.receive(buffer);
                } catch (IOException ioe) {
                    throw ioe;
                }

                // all bytes have been received
                if (buffer.hasRemaining() == false) {
                    return true;
                }

                // recalculate remaining time
                long now = System.currentTimeMillis();
                // Example: timeoutMs 1000 and 400 ms already spent leave 600 for the next select.
                remainingTime = endTime - now;

            } while (remainingTime > 0);

        } catch (ClosedSelectorException cse) {
        } catch (ClosedChannelException cce) {
        }

        // Timeout, or a channel or selector closed during the wait, both end here with false.
        return false;
    }
}
