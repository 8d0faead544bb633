/*
 * Spreads CAL calls over a fixed set of JavaCalService instances, each built from the same config
 * and transaction level. Each per-call method picks one instance from the calling thread's id, so
 * a given thread keeps talking to the same instance. disconnect reaches all of them.
 */
package com.ebay.kernel.cal.java;

import com.ebay.kernel.cal.ICalHighResTimer;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.mxbean.CalClientConfigMXBean;

/**
 * This class spreads Java CAL traffic across multiple connections to the remote CAL host.
 * 
 */

public class MultiConnectionCal implements ICalService {
    final ICalService[] m_connections;

    public MultiConnectionCal(final CalClientConfigMXBean configBean, final ICalTransactionLevel transactionLevel, final int numConnections) {
        m_connections = new ICalService[numConnections];

        for (int i = 0; i < numConnections; i++) {
            final JavaCalService javaCalService = new JavaCalService(configBean, transactionLevel);
            m_connections[i] = javaCalService;
        }
    }

    /**
     * This method will sync a thread to a single service instance
     */
    private final ICalService getCalService() {
        // here we are just trying to balance across CAL connections
        int index = (int)(Thread.currentThread().getId() % m_connections.length);
        // Thread id 7 with 3 connections gives index 7 % 3 = 1. A count of zero makes this modulo
        // throw ArithmeticException on the first call.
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
        // Answers true itself instead of asking any instance.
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
