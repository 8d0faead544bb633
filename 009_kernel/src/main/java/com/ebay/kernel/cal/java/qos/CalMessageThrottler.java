/*
 * Discards every message instead of writing it, reporting each one to the connection as a dropped
 * critical or non-critical message, as decided by the connection's own criticality test.
 */
package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.ICalMessage;

/**
 * Used to throttle requests into the Cal Connection.
 */
public class CalMessageThrottler implements ICalMessageHandler {
    private final ICalQosConnection m_calConnection;

    public CalMessageThrottler(ICalQosConnection calConnection) {
        m_calConnection = calConnection;
    }

    public boolean writeMessage(ICalMessage message) {
        if (m_calConnection.isMessageCritical(message)) {
            m_calConnection.dropCriticalMessage(message);
        } else {
            m_calConnection.dropNonCriticalMessage(message);
        }
        // Always false, so callers treat every message passed here as not written.
        return false;
    }

}
