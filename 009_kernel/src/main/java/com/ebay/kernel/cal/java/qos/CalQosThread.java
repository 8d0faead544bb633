package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.java.InternalCalLogger;
import com.ebay.kernel.cal.java.qos.CalQosEvent.CalQosEventType;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class handles the background work of sending buffered CAL messages.<br>
 * It handles the case when connection is lost to send a critical message.
 */
public class CalQosThread extends Thread implements ICalQosEventListener
{
	public static final String QOS_THREAD_RUNTIME_MESSAGE = "QOS thread could have died due to";
	
	/**
	 * Starts with no permits, so the thread blocks until a disconnect, a simulated disconnect or
	 * shutDown releases one; each of those releases at most one permit per transition to
	 * unavailable.
	 */
	private Semaphore       m_eventsToProcessSemaphore = new Semaphore(0);
	/**
	 * Written by the listener thread and read by this thread; getAndSet in eventFired lets only
	 * the first of several disconnect events wake the thread.
	 */
	private AtomicBoolean   isConAvailable             = new AtomicBoolean(true);

	private final long 		m_qosConnectionRecoverTime;
	private final long 		m_transactionTimeoutMs;
	private final long 		m_connectionPollTimeMs;
	private CalQosEvent 	m_event;
	/**
	 * Plain field read in the loop and written under a different lock in shutDown; the semaphore
	 * release in shutDown is what wakes the thread to see it.
	 */
	private boolean 		m_beAlive = true;

	private final ICalQosConnection m_calConnection;
	private final CalQosMessageBuffer m_messageBuffer;
	private final CalQosStateEngine m_stateEngine;
	private final CalQosNotificationHandler m_notificationHandler;
	/**
	 * Incremented without synchronization, so two threads constructing at once may produce the
	 * same thread name suffix.
	 */
	private static int s_internalInstanceNumber =0; 

	/**
	 * Constructor for the thread<br>
	 * Registers the event listener for
	 * CAL_INT_EVENT_CON_CONNECT, CAL_INT_EVENT_CON_DISCONNECT, CAL_INT_EVENT_CON_SIMULATE_DISCONNECT.
	 *
	 * @param calConnection
	 * 	  the connection that this QoS connection is monitoring and will try to reestablish
	 * @param qosBackoffTimeMs
	 * 	  The number of milliseconds to spend trying to recover from a disconnect
	 * @param connectionPollTimeMs
	 * 	  The number of milliseconds to wait between attemps to recover a connection
	 * @param notificationHandler
	 * 	 The {@link CalQosNotificationHandler} which dispatches events between threads
	 * @param stateEngine
	 *   The {@link CalQosStateEngine} which will index into the transactionBuffer
	 * @param messageBuffer
	 * 	  The {@link CalQosMessageBuffer} which will have the messages removed from it
	 * @param instanceNumber
	 * 	  The instance number used in the thread name
	 */
	public CalQosThread(ICalQosConnection calConnection,
			long qosBackoffTimeMs, long connectionPollTimeMs, CalQosNotificationHandler notificationHandler,
			CalQosStateEngine stateEngine, CalQosMessageBuffer messageBuffer, int instanceNumber) {
		// Name is the class name, the caller's instance number and a process-wide counter, for
		// example "CalQosThread-2-5".
		super(CalQosThread.class.getSimpleName()+ "-" + instanceNumber+"-"+ (s_internalInstanceNumber++));
		m_calConnection = calConnection;
		m_qosConnectionRecoverTime = qosBackoffTimeMs;
		// Both the recovery window and the wait before a second flush use qosBackoffTimeMs.
		m_transactionTimeoutMs = qosBackoffTimeMs;
		m_connectionPollTimeMs = connectionPollTimeMs;
		m_messageBuffer = messageBuffer;
		m_stateEngine = stateEngine;
		m_notificationHandler = notificationHandler;

		// Registering in the constructor publishes this listener before start(), so events may
		// arrive before run begins.
		notificationHandler.registerListner(this, CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT);
		notificationHandler.registerListner(this, CalQosEventType.CAL_INT_EVENT_CON_SIMULATE_DISCONNECT);
		notificationHandler.registerListner(this, CalQosEventType.CAL_INT_EVENT_CON_CONNECT);

	}
	
	public void run() {
		// Every Throwable is logged and the loop continues, so only shutDown ends the thread.
		while (m_beAlive) {
			try {
				if (!isConAvailable.get()) {
					// When the state engine reports no buffer, buffered messages are dropped first
					// and then the buffer-available event is fired.
					if (!m_stateEngine.isBufferAvailable()) {
						if (m_messageBuffer.getCurrentCapacity() > 0)					
						{
							throttleBuffer();	
						}
						
						// fire event to notify CAL client thread
						// that state engine is no longer available
						m_notificationHandler.eventFired(new CalQosEvent(this,
								CalQosEventType.CAL_INT_EVENT_QOS_BUFFER_AVAILABLE));					
					}

					// m_event is set before isConAvailable goes false in the disconnect paths, so
					// it is not null here unless a connect event raced in between.
					if (m_event.getId() == CalQosEventType.CAL_INT_EVENT_CON_SIMULATE_DISCONNECT) {
						checkConnectionHealth();					
					} else if (m_event.getId() == CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT) {
						reconnectCon(m_event);
					}
				} else {
					// Wait for this con to go down, but make sure it
					// didn't already go down
					try { 
						// Rechecked so a disconnect that arrived after the outer check is handled
						// on the next pass instead of waiting for a further permit.
						if (isConAvailable.get()){
		
							InternalCalLogger.log("Thread : " + Thread.currentThread()
									+ " is about to call acquire on m_eventsToProcessSemaphore: "
									+ m_eventsToProcessSemaphore.availablePermits());
							m_eventsToProcessSemaphore.acquire();
							InternalCalLogger.log("Thread : " + Thread.currentThread()
									+ " After acquire on m_eventsToProcessSemaphore: "
									+ m_eventsToProcessSemaphore.availablePermits());
							} 
					} catch (InterruptedException ex){
						// hmm, nothing to do...
					}
				}
			} catch(Throwable e) {
				InternalCalLogger.error(QOS_THREAD_RUNTIME_MESSAGE, InternalCalLogger.toBuffer(new StringBuilder(200), e));
			}
		}
		InternalCalLogger.log("Cal QoS Thread: Exiting Run");
	}
	
	public void eventFired(CalQosEvent event) {
		CalQosEventType id = event.getId();
		switch (id) {
			case CAL_INT_EVENT_CON_CONNECT:
			{
				// Stores the event but releases no permit; a thread blocked in acquire stays
				// blocked.
				m_event = event;
				isConAvailable.set(true);
				break;
			}
			case CAL_INT_EVENT_CON_DISCONNECT:
			{
				// mark the con as unavailable.  need both atomic ops so
				// do this together
				if (isConAvailable.getAndSet(false)) {
					// Wake up the thread to handle the broken connection
					m_event = event;
					InternalCalLogger.log("Thread : " + Thread.currentThread()
							+ " is about to call release CAL_INT_EVENT_CON_DISCONNECT event on m_eventsToProcessSemaphore: "
							+ m_eventsToProcessSemaphore.availablePermits());					
					m_eventsToProcessSemaphore.release();
					InternalCalLogger.log("Thread : " + Thread.currentThread()
							+ " released CAL_INT_EVENT_CON_DISCONNECT event on m_eventsToProcessSemaphore: "
							+ m_eventsToProcessSemaphore.availablePermits());
				}
				else{
					//If event is already disconnect event skip
					if(m_event.getId()==event.getId()){
						// A repeated disconnect while already disconnected leaves m_event
						// unchanged; a disconnect after a simulated disconnect replaces it without
						// a wake-up, so the loop switches to reconnectCon on its next pass.
						break;
					}
					m_event=event;
				}
				break;
			}
			case CAL_INT_EVENT_CON_SIMULATE_DISCONNECT:
			{
				// A simulated disconnect received while already unavailable is ignored, including
				// during a real disconnect.
				if (isConAvailable.getAndSet(false)) {			
					// Wake up the thread to handle the broken connection
					m_event = event;
					InternalCalLogger.log("Thread : " + Thread.currentThread()
							+ " is About to call release CAL_INT_EVENT_CON_SIMULATE_DISCONNECT event on m_eventsToProcessSemaphore: "
							+ m_eventsToProcessSemaphore.availablePermits());
					m_eventsToProcessSemaphore.release();
					InternalCalLogger.log("Thread : " + Thread.currentThread()
							+ " is has released CAL_INT_EVENT_CON_SIMULATE_DISCONNECT event on m_eventsToProcessSemaphore: "
							+ m_eventsToProcessSemaphore.availablePermits());
				}
				break;
			}
		}
	}

	/**
	 * Called when the message buffer is no longer available
	 * and needs to throttle messages incoming
	 * <br>
	 * Drops all messages from the buffer.
	 *
	 */
	private void throttleBuffer() {
		m_messageBuffer.dropAllMessages();
	}
	
	/**
	 * Called when connection reestablished and there are messages 
	 * in the buffer<br>
	 * 
	 * Will put thread to sleep for transactionTimeoutMs ms to allow for signifigant 
	 * number of calls to built up.  Upon awakening, it will start pushing out
	 * messages in the buffer unless a shutdown is in progress.<br>
	 *  
	 */
	private void sendBufferedMessages() {

		// Messages are sent twice only when the first send returns true, the second after sleeping
		// the backoff time, unless shutdown began meanwhile.
		if (emptyBuffer()) {
			sureSleep(m_transactionTimeoutMs);
			if (m_beAlive) {
				emptyBuffer();
			}
		}
	}
	
	/**
	 * Will keep sleeping until requests time has elapsed.
	 * @param sleepTimeMs the time in milliseconds to sleep
	 */
	private void sureSleep(long sleepTimeMs) {
		// Elapsed time is always measured from the original start, so an early wake-up only sleeps
		// the remainder.
		long startTime = System.currentTimeMillis();
		long timeLeft = sleepTimeMs;
		do {
			try {
				Thread.sleep(timeLeft);
			} catch (InterruptedException e) {
				// Interruption is rethrown as an unchecked exception
				throw new RuntimeException(e);
			}
			long endTime = System.currentTimeMillis();
			timeLeft -= (endTime - startTime);
		} while(timeLeft > 0);
	}
	/**
	 * Sends out the messages held in the buffer to the
	 * message sender
	 * @return the result reported by the message buffer
	 */
	private boolean emptyBuffer() {
		return m_messageBuffer.sendMessages();
	}

	/**
	 * This gets called when we have entered simulate_disonnect.
	 */
	private void checkConnectionHealth() {
		long startTime = System.currentTimeMillis();

		// Each pass waits one poll interval before asking the connection to recover, so recovery
		// takes at least m_connectionPollTimeMs.
		while (!isConAvailable.get() && m_beAlive) {
			//Wait until a poll
			try { Thread.sleep(m_connectionPollTimeMs); } catch (InterruptedException ex){}

			//See if the connection is back up
			if (m_calConnection.recoverSimulateDisconnect()) {
				//recover from simulate disconnect - treat it like a reconnect
				//Alert everything that we are good now
				InternalCalLogger.log("Recovered connection from simulate disconnect");
				m_notificationHandler.eventFired(new CalQosEvent(this, CalQosEventType.CAL_INT_EVENT_CON_CONNECT));
				sendBufferedMessages();
				return;
        	}

			//See if we should give up and try to reconnect
			if (System.currentTimeMillis() - startTime > m_qosConnectionRecoverTime) {
				CalQosEvent calClientIntEvent = new CalQosEvent(this, CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT);
				
				calClientIntEvent.setException(new Exception("Unable to recover from Simulate Disconnect"));
				m_notificationHandler.eventFired(calClientIntEvent);
				// Channel is closed after the event so the next loop pass sees a disconnect event
				// and starts reconnecting.
				m_calConnection.disconnectChannel();
				return;
			}
		}
	}

	/**
	 * This gets called when we have entered disonnect.
	 */
	private void reconnectCon(CalQosEvent event) {
		// Retries forever while alive; both a false result and an IOException just wait one more
		// poll interval.
		while (!isConAvailable.get() && m_beAlive) {			
			//Sleep before waking up to attempt a reconnect
			try { Thread.sleep(m_connectionPollTimeMs); } catch (InterruptedException ex){}

			//Attempt to establish a connection
			try {
	            if (m_calConnection.establishConnection() == false)
	                {
	                    continue;
	                }
			} catch (IOException e) {
				continue;
			}

			//A new connection was just esablished, we just need send the reconnect message and alert to a new con
			break;
		}
		
		// Skipped on shutdown so no reconnect message or connect event is emitted while stopping.
		if(m_beAlive){
			Exception exception = event.getException();
			if (exception == null)
			{
				exception = new Exception("No Reported Exception");
			}
			// The reconnect message carries the original disconnect time and cause, with a
			// placeholder when no exception was attached.
			m_calConnection.sendReconnectMessage(event.getTimeStamp(), exception.toString());
			InternalCalLogger.log("A new connection established");
			m_notificationHandler.eventFired(new CalQosEvent(this, CalQosEventType.CAL_INT_EVENT_CON_CONNECT));	
			sendBufferedMessages();
		}			
	}

	/**
	 * Stops the thread, deregisters it from the notification handler
	 * and wakes it up so it can exit.
	 *
	 */
	public synchronized void shutDown() {
		// Order matters: stop the loop, stop receiving events, then release a permit so a blocked
		// acquire returns and the loop exits.
		m_beAlive = false;
		m_notificationHandler.deRegisterListener(this);
		InternalCalLogger.log("Thread : " + Thread.currentThread()
				+ " is about to call release in shutdown method on m_eventsToProcessSemaphore: "
				+ m_eventsToProcessSemaphore.availablePermits());		
		m_eventsToProcessSemaphore.release();
		InternalCalLogger.log("Thread : " + Thread.currentThread()
				+ " has released in shutdown method on m_eventsToProcessSemaphore: "
				+ m_eventsToProcessSemaphore.availablePermits());
	}
}
