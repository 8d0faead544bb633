package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.ICalMessage;

/**
 * Used to handle requests for a single thread. It is used with the assumption
 * that only one thread will write the messages of a transaction. Critical
 * messages are handed to the QoS message buffer; all other messages are
 * dropped.
 * 
 * With regards to capacity, this class is thread safe as it only updates the
 * active buffer that is owned exclusively by the current thread.
 * 
 */
public class CalMessageBufferHandler implements ICalMessageHandler {
    private final CalQosMessageBuffer m_messageBuffer;
    private final ICalQosConnection m_calConnection;

    public CalMessageBufferHandler(ICalQosConnection calConnection,
            CalQosMessageBuffer messageBuffer) {
        m_messageBuffer = messageBuffer;
        m_calConnection = calConnection;
    }

    /**
     * Returns false both when the buffer rejects a critical message and when a non-critical
     * message is dropped, so callers cannot tell the two cases apart.
     */
    public boolean writeMessage(ICalMessage message) {
        boolean result = true;
        // Only critical messages get buffer space; everything else is dropped at once instead of
        // taking capacity away from critical ones.
        if (shouldBuffer(message)) {
            // buffer
            if (!m_messageBuffer.addMessage(message)) {
                // the buffer could not take the message; it has already
                // dropped it and emptied the thread local buffer.
                result = false;
            }
        } else {
            // just let the error handling deal with
            // the extraneous messages
            m_calConnection.dropNonCriticalMessage(message);
            result = false;
        }
        return result;
    }

    /**
     * 
     * @param message
     * @return true only if the connection considers the message critical
     */
    private boolean shouldBuffer(ICalMessage message) {
        return m_calConnection.isMessageCritical(message);
    }

    /**
     * Called by the state engine when the thread leaves or enters buffer mode, so messages from a
     * half-finished transaction do not leak into the next one.
     */
    void cleanLocalBuffer(boolean logIfNotEmpty) {
        m_messageBuffer.cleanLocalBuffer(logIfNotEmpty);
    }
}
