/*
 * Builds the QoS layer for one connection: a shared notification handler, a message buffer and
 * state engine that both use it, and a daemon CalQosThread that listens to it, wrapped in a
 * QosService. The service sends each written message to the handler the state engine picks, and
 * turns connect, disconnect and buffer-overrun calls into events fired through the shared handler,
 * which wake the thread.
 */
package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.java.InternalCalLogger;
import com.ebay.kernel.cal.java.qos.CalQosEvent.CalQosEventType;

public class QosServiceFactory {
	public static IQosService create(ICalQosConnection calConnection,
			int qosBufferSize, long qosBackOffTime, long connectionPollTimeMs,
			int instanceNumber) {

		CalQosNotificationHandler notificationHandler = new CalQosNotificationHandler();
		CalQosMessageBuffer messageBuffer = new CalQosMessageBuffer(
				calConnection, notificationHandler, qosBufferSize);
		CalQosStateEngine stateEngine = new CalQosStateEngine(calConnection, notificationHandler, messageBuffer);
		// The thread's constructor registers it with the notification handler, so it receives
		// connection events from this point on.
		CalQosThread qosThread = new CalQosThread(calConnection, qosBackOffTime,
				connectionPollTimeMs, notificationHandler, stateEngine,
				messageBuffer, instanceNumber);
		// A daemon thread does not keep the JVM running once all other threads have ended.
		qosThread.setDaemon(true);
		InternalCalLogger.log("Starting Cal Client QoS Thread");
		qosThread.start();
		IQosService qosService = new QosService(notificationHandler,
				messageBuffer, qosThread, stateEngine);
		return qosService;
	}

	public static class QosService implements IQosService {

		private final CalQosNotificationHandler m_notificationHandler;
		private final CalQosMessageBuffer m_messageBuffer;
		private final CalQosThread m_qosThread;
		private final CalQosStateEngine m_stateEngine;

		QosService(CalQosNotificationHandler notificationHandler,
				CalQosMessageBuffer messageBuffer, CalQosThread qosThread,
				CalQosStateEngine stateEngine) {
			super();
			m_notificationHandler = notificationHandler;
			m_messageBuffer = messageBuffer;
			m_qosThread = qosThread;
			m_stateEngine = stateEngine;
		}

		public void shutdown() {
			// shutDown clears the run flag and releases the semaphore, so a thread blocked waiting
			// for a disconnect wakes and leaves its loop.
			m_qosThread.shutDown();
			try {
				// Blocks until run returns, which can take up to a full poll or buffered-message
				// sleep if the thread is mid-recovery.
				m_qosThread.join();
			} catch (InterruptedException e) {
				// Interruption is rethrown as an unchecked exception
				throw new RuntimeException(e);
			}		
		}
		
		public boolean writeMessage(ICalMessage message) {
			String msgClass =message.messageClass();
			// The state engine picks the handler from the message class, so the same message may
			// be sent or buffered depending on current state.
			ICalMessageHandler messageHandler = m_stateEngine.getCalMessageHandler(msgClass);
			return messageHandler.writeMessage(message);	
		}

		public void fireBufferOverrunEvent(Object source,Exception cause) {
			// A buffer overrun is reported as a simulated disconnect; the thread then polls for
			// recovery and falls back to a real disconnect after the backoff time.
			CalQosEvent event = new CalQosEvent(source, CalQosEventType.CAL_INT_EVENT_CON_SIMULATE_DISCONNECT);
			event.setException(cause);
			m_notificationHandler.eventFired(event);
		}

		public void fireConnectionEvent(Object source) {
			m_notificationHandler.eventFired(new CalQosEvent(source,CalQosEventType.CAL_INT_EVENT_CON_CONNECT));
		}

		public void fireDisconnectEvent(Object source,Exception cause) {
			CalQosEvent event = new CalQosEvent(source, CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT);
			event.setException(cause);
			m_notificationHandler.eventFired(event);
		}
		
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
