package com.ebay.kernel.cal.java;

import com.ebay.kernel.cal.ICalHighResTimer;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;

/**
 * The MultiConnectionCal ensures that each thread sending CAL messages uses the same TCP/IP socket,
 * but multiple threads results in multiple connections.
 * 
 *
 */
public class MultiConnectionCal implements ICalService {

    /**
     * Each entry is a separate JavaCalService with its own connection, threads and status row.
     */
    final ICalService[] m_connections;

    private final CalClientConfigBean m_configBean;

    private final ICalTransactionLevel m_transactionLevel;

    /**
     * Creates numConnections CAL services; each calling thread is mapped onto one of them by its thread ID.
     * @param configBean machine/server/env/host/pool/etc
     * @param transactionLevel The caller's transaction level integer holder. 
     * @param numConnections number of CAL services to create
     */
    public MultiConnectionCal(CalClientConfigBean configBean, ICalTransactionLevel transactionLevel,
                              int numConnections) {

        m_configBean = configBean;
        m_transactionLevel = transactionLevel;
        // numConnections must be at least 1. With 0, getCalService divides by zero.
        m_connections = new ICalService[numConnections];
        for (int i = 0; i < numConnections; i++) {
            m_connections[i] = createConnection();
        }

    }

    /**
     * Creates one of the connections; the constructor calls it for each of them.
     * @return a new JavaCalService on the config bean and transaction level given to the constructor
     */
    protected ICalService createConnection() {
        // The bean is shared, so every service adds its own listeners to it, and each address
        // change reconnects all of them.
        JavaCalService javaCalService = new JavaCalService(m_configBean, m_transactionLevel);
        return javaCalService;
    }

    /**
     * Selects a cal service off of the caller's current thread ID.
     * @return the cal service for the current thread
     */
    private final ICalService getCalService() {
        // Thread ids are not negative, so the modulo gives a valid index. A thread always maps to
        // the same service.
        int index = (int) (Thread.currentThread().getId() % m_connections.length);
        return m_connections[index];
    }

    /**
     * Invokes CalService.disconnect() on each managed ICalService
     */
    @Override
    public void disconnect() {
        // If one disconnect throws, the remaining services stay connected.
        for (int i = 0; i < m_connections.length; i++) {
            m_connections[i].disconnect();
        }
    }

    /**
     * Selects a cal service off of the caller's current thread ID.
     * @see com.ebay.kernel.cal.java.JavaCalService#getCalThreadId()
     */

    @Override
    public int getCalThreadId() {
        return getCalService().getCalThreadId();
    }

    /**
     * Selects a cal service off of the caller's current thread ID.
     * @see com.ebay.kernel.cal.java.JavaCalService#getTimer()
     */

    @Override
    public ICalHighResTimer getTimer() {
        return getCalService().getTimer();
    }

    /**
     * Selects a cal service off of the caller's current thread ID.
     * @see com.ebay.kernel.cal.java.JavaCalService#hashSqlStatement(java.lang.String)
     */
    @Override
    public long hashSqlStatement(String sql) {
        return getCalService().hashSqlStatement(sql);
    }

    /**
     * Always true.
     * @see com.ebay.kernel.cal.java.JavaCalService#isLoaded()
     */

    @Override
    public boolean isLoaded() {
        // This answers without asking any service, to match JavaCalService, which always returns
        // true.
        return true;
    }

    /**
     * Selects a cal service off of the caller's current thread ID.
     * @see com.ebay.kernel.cal.java.JavaCalService#updateXslLabel(java.lang.String)
     */

    @Override
    public void updateXslLabel(String value) {
        // Only the service of the calling thread clears its cached header. The bean is shared, so
        // the other services pick up the label when they next rebuild their headers.
        getCalService().updateXslLabel(value);
    }

    /**
     * Selects a cal service off of the caller's current thread ID.
     * @see com.ebay.kernel.cal.java.JavaCalService#write(com.ebay.kernel.cal.ICalMessage)
     */

    @Override
    public boolean write(ICalMessage message) {
        return getCalService().write(message);
    }
}
