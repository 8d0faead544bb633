/*
 * Checks that CalQosMessageBuffer, given a connection that calls every message critical and never
 * connects, buffers a completed request even when the calling thread is interrupted. The thread's
 * interrupt flag must still be set afterwards, and no message may be dropped.
 */
package com.ebay.kernel.cal.java.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.cal.CalTimeOfDay;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.StringMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * K1: QoS buffering of the CAL client keeps each thread's critical messages until a request
 * completes and then queues the request for sending.
 */
public class CalQosMessageBufferTest {

    /** A connection at transaction level 0 that records the messages it is told to drop. */
    static class Connection implements ICalQosConnection {
        /**
         * Both drop methods add here, so an empty list means nothing was dropped, critical or not.
         */
        final List<ICalMessage> m_dropped = new ArrayList<ICalMessage>();

        public int getTransactionLevel() { return 0; }
        public boolean recoverSimulateDisconnect() { return false; }
        public void disconnectChannel() { }
        public boolean establishConnection() { return false; }
        public void dropCriticalMessage(ICalMessage calMessage) { m_dropped.add(calMessage); }
        public void dropNonCriticalMessage(ICalMessage calMessage) { m_dropped.add(calMessage); }
        /**
         * Every message counts as critical, so the buffer keeps it for the thread's request.
         */
        public boolean isMessageCritical(ICalMessage calMessage) { return true; }
        public boolean writeMessage(ICalMessage msg) { return true; }
        public void sendReconnectMessage(CalTimeOfDay timestamp, String message) { }
    }

    @Test
    public void requestCompletedOnAnInterruptedThreadIsQueuedAndTheThreadStaysInterrupted() {
        Connection connection = new Connection();
        CalQosMessageBuffer buffer = new CalQosMessageBuffer(connection, new CalQosNotificationHandler(), 1000);

        // The flag is set before addMessage so any blocking step inside it sees the interrupt.
        Thread.currentThread().interrupt();
        try {
            // A line starting with A completes a request, so the buffer should queue it at once.
            assertTrue(buffer.addMessage(new StringMessage("A00:00:00.00\tCritical\tcheckout\t0\t1.00\t")));
            assertTrue(Thread.currentThread().isInterrupted());
        } finally {
            // Thread.interrupted clears the flag so it does not reach later tests on the same
            // thread.
            Thread.interrupted();
        }
        assertEquals(1, buffer.numberOfRequestsBuffered());
        assertTrue(connection.m_dropped.toString(), connection.m_dropped.isEmpty());
    }
}
