/*
 * Wires the QoS parts together: one notification handler, message buffer and state engine are
 * shared with a daemon CalQosThread, which is started before the QosService is returned.
 * QosService sends each write to the handler the state engine picks for the message's class. It
 * turns outside connection changes into events on the shared notification handler, which the QoS
 * thread listens to, and exposes the buffer's counters. Its shutdown stops the QoS thread and
 * waits for it to exit.
 */
package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.java.InternalCalLogger;
import com.ebay.kernel.cal.java.qos.CalQosEvent.CalQosEventType;

public class QosServiceFactory
{
    public static IQosService create(ICalQosConnection calConnection, int qosBufferSize, long qosBackOffTime, long connectionPollTimeMs, int instanceNumber)
    {
        // Created first because the buffer, the state engine and the thread all take it.
        CalQosNotificationHandler notificationHandler = new CalQosNotificationHandler();
        CalQosMessageBuffer messageBuffer = new CalQosMessageBuffer(calConnection, notificationHandler, qosBufferSize);
        CalQosStateEngine stateEngine = new CalQosStateEngine(calConnection, notificationHandler, messageBuffer);
        // The thread registers itself with the handler in its constructor, so it hears events from
        // the start.
        CalQosThread qosThread = new CalQosThread(calConnection, qosBackOffTime, connectionPollTimeMs, notificationHandler, stateEngine, messageBuffer, instanceNumber);

        // Must be set before start, since setDaemon throws IllegalThreadStateException on a
        // started thread.
        qosThread.setDaemon(true);
        InternalCalLogger.log("Starting Cal Client QoS Thread");
        qosThread.start();
        QosService service = new QosService(notificationHandler, messageBuffer, qosThread, stateEngine);
        return service;
    }

    public static class QosService implements IQosService
    {
        private final CalQosNotificationHandler m_notificationHandler;
        private final CalQosMessageBuffer m_messageBuffer;
        private final CalQosThread m_qosThread;
        private final CalQosStateEngine m_stateEngine;

        QosService(CalQosNotificationHandler notificationHandler,
                   CalQosMessageBuffer messageBuffer,
                   CalQosThread qosThread,
                   CalQosStateEngine stateEngine)
        {
            m_notificationHandler = notificationHandler;
            m_messageBuffer = messageBuffer;
            m_qosThread = qosThread;
            m_stateEngine = stateEngine;
        }

        /**
         * Signals the thread and waits for it to exit, which may take up to one poll or backoff
         * sleep. An interrupt while waiting is rethrown as a RuntimeException.
         */
        public void shutdown()
        {
            m_qosThread.shutDown();
            try
            {
                m_qosThread.join();
            }
            catch(InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }

        public boolean writeMessage(ICalMessage message)
        {
            String msgClass = message.messageClass();
            // The handler depends on the state engine's current state for this message class.
            ICalMessageHandler messageHandler = m_stateEngine.getCalMessageHandler(msgClass);
            return messageHandler.writeMessage(message);
        }

        /**
         * A buffer overrun is reported as a simulated disconnect, so the QoS thread polls for
         * recovery before escalating to a full reconnect.
         */
        public void fireBufferOverrunEvent(Object source, Exception cause)
        {
            CalQosEvent event = new CalQosEvent(source, CalQosEventType.CAL_INT_EVENT_CON_SIMULATE_DISCONNECT);
            event.setException(cause);
            m_notificationHandler.eventFired(event);
        }

        public void fireConnectionEvent(Object source)
        {
            m_notificationHandler.eventFired(new CalQosEvent(source, CalQosEventType.CAL_INT_EVENT_CON_CONNECT));
        }

        /**
         * The cause stored here becomes the exception text in the reconnect message once a new
         * connection is made.
         */
        public void fireDisconnectEvent(Object source, Exception cause)
        {
            CalQosEvent event = new CalQosEvent(source, CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT);
            event.setException(cause);
            m_notificationHandler.eventFired(event);
        }
        /**
         * Counts apply to the calling thread only.
         */
        public int numberOfMessageBufferedForCurrentThread()
        {
            return m_messageBuffer.numberOfMessageForCurrentThread();
        }

        public int lastAddTransactionLevelForCurrentThread()
        {
            return m_messageBuffer.lastAddTransactionLevelForCurrentThread();
        }

        public int numberOfRequestsBuffered()
        {
            return m_messageBuffer.numberOfRequestsBuffered();
        }
    }

}
