package com.ebay.kernel.cal.java;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The connection that carries encoded CAL messages to a CAL server.
 */
public interface ICalNetworkTransport {

    /**
     * Send the bytes of one or more encoded messages.
     *
     * @return true if the bytes were taken by the connection
     */
    public boolean sendBytes(ByteBuffer buffer) throws IOException;

    /**
     * Send bytes over a channel that has been declared broken, such as the disconnect message
     * sent while recovering from a simulated disconnect.
     *
     * @return true if the bytes were taken by the connection
     */
    public boolean sendBytesOverBrokenChannel(ByteBuffer buffer) throws IOException;

    /**
     * @return the state of the connection
     */
    public BaseClient.State getState();

    /**
     * @return a number that changes each time a new connection is made
     */
    public long connectionNumber();

    /**
     * Close the connection.
     */
    public void disconnectChannel();

    /**
     * Check the connection, connecting it if needed.
     *
     * @return true if the connection is up
     */
    public boolean verifyConnection() throws IOException;

    /**
     * Report an error of this connection.
     */
    public void logError(Exception e);

    /**
     * @return the TCP send buffer size of the connection
     */
    public int getSendBufferSize();
}
