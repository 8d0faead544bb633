/*
 * Same thread-to-connection spreading as MultiConnectionCal, but over RawCalClient instances, each
 * of which opens its own socket as it is built. A thread keeps using one client, chosen by its id
 * modulo the connection count, and disconnect closes every client.
 */
package com.ebay.kernel.cal.java;

import com.ebay.kernel.cal.ICalHighResTimer;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;

/**
 * This class spreads CAL traffic across multiple raw CAL connections.
 * 
 */

public class RawMultiConnectionCal implements ICalService {
    final ICalService[] m_connections;

    public RawMultiConnectionCal(final CalClientConfigBean configBean, final int numConnections) {
        // If any client fails to connect, its RuntimeException leaves the constructor and no
        // instance is returned.
        m_connections = new RawCalClient[numConnections];

        for (int i = 0; i < numConnections; i++) {
            m_connections[i] = new RawCalClient(configBean);
        }
    }

    /**
     * This method will sync a thread to a single service instance
     */
    private final ICalService getCalService() {
        // here we are just trying to balance across CAL connections
        int index = (int)(Thread.currentThread().getId() % m_connections.length);
        // With 4 connections, thread ids 2 and 6 both land on client 2 and share its socket.
        return m_connections[index];
    }

    @Override
    public void disconnect() {
        for (int i = 0; i < m_connections.length; i++) {
            m_connections[i].disconnect();
        }

    }

    @Override
    public int getCalThreadId() {
        return getCalService().getCalThreadId();
    }

    @Override
    public ICalHighResTimer getTimer() {
        return getCalService().getTimer();
    }

    @Override
    public long hashSqlStatement(String sql) {
        return getCalService().hashSqlStatement(sql);
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public void updateXslLabel(String value) {
        getCalService().updateXslLabel(value);
    }

    @Override
    public boolean write(ICalMessage message) {
        return getCalService().write(message);
    }

}
