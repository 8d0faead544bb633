package com.ebay.kernel.cal.java;

/**
 * Creates the network transports of a {@link JavaCalService}, one each time it connects to a
 * CAL server.
 */
public interface ICalNetworkTransportFactory {

    /**
     * @param hostname the CAL server host
     * @param port the CAL server port
     * @param verifyChannel true to check the connection at once
     * @return the transport
     */
    public ICalNetworkTransport createNetworkTransport(String hostname, int port, boolean verifyChannel);
}
