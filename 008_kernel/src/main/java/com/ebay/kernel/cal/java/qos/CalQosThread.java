/*
 * Runs a background thread that handles connection loss, reacting to disconnect,
 * simulated-disconnect and connect events delivered through eventFired by other threads. Those
 * threads record the latest event in m_event, flip isConAvailable to false and release the
 * semaphore, which wakes run. For a simulated disconnect, run polls for recovery until the backoff
 * time expires and then escalates to a hard disconnect. For a real disconnect, it polls until a
 * connection is established. On success it fires a CONNECT event and flushes the message buffer,
 * and shutDown stops the loop by clearing m_beAlive and waking the thread.
 */
package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.java.InternalCalLogger;
import com.ebay.kernel.cal.java.qos.CalQosEvent.CalQosEventType;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * QoS implementation to Emit log data to buffers when remote daemon is not available
 */
public class CalQosThread extends Thread implements ICalQosEventListener {

    public static final String QOS_THREAD_RUNTIME_MESSAGE = "QOS thread could have died due to";

    /**
     * Starts with no permits, so run blocks until eventFired or shutDown releases one.
     */
    private Semaphore m_eventsToProcessSemaphore = new Semaphore(0);
    /**
     * True while the connection is usable. The getAndSet(false) calls in eventFired let only the
     * first disconnect of an outage wake the thread.
     */
    private AtomicBoolean isConAvailable = new AtomicBoolean(true);
    private final long m_qosConnectionRecoverTime;
    private final long m_transactionTimeoutMs;
    private final long m_connectionPollTimeMs;
    /**
     * Last event recorded by eventFired. run reads it only while the connection is unavailable,
     * and eventFired always stores an event before clearing the flag.
     */
    private CalQosEvent m_event;
    private boolean m_beAlive = true;
    private final ICalQosConnection m_calConnection;
    private final CalQosMessageBuffer m_messageBuffer;
    private final CalQosStateEngine m_stateEngine;
    private final CalQosNotificationHandler m_notificationHandler;

    /**
     * Shared across instances to make thread names unique, for example instanceNumber 2 with
     * counter 0 gives "CalQosThread-2-0".
     */
    private static int s_internalInstanceNumber = 0;

    public CalQosThread(ICalQosConnection calConnection, long qosBackoffTimeMs, long connectionPollTimeMs,
                        CalQosNotificationHandler notificationHandler, CalQosStateEngine stateEngine,
                        CalQosMessageBuffer messageBuffer, int instanceNumber) {
        super("CalQosThread-" + instanceNumber + "-" + (s_internalInstanceNumber++));
        m_calConnection = calConnection;
        m_qosConnectionRecoverTime = qosBackoffTimeMs;
        m_transactionTimeoutMs = qosBackoffTimeMs;
        m_connectionPollTimeMs = connectionPollTimeMs;
        m_messageBuffer = messageBuffer;
        m_stateEngine = stateEngine;
        m_notificationHandler = notificationHandler;
        notificationHandler.registerListner(this, CalQosEvent.CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT);
        notificationHandler.registerListner(this, CalQosEvent.CalQosEventType.CAL_INT_EVENT_CON_SIMULATE_DISCONNECT);
        notificationHandler.registerListner(this, CalQosEvent.CalQosEventType.CAL_INT_EVENT_CON_CONNECT);
    }

    @Override
    public void run() {
        while (m_beAlive) {
            try {
                //wait for a state change event
                try {
                    // Blocks only while the connection is available. If a recovery pass ends with
                    // the connection still down, the loop runs again at once and re-dispatches on
                    // the current m_event.
                    if (isConAvailable.get()) {
                        m_eventsToProcessSemaphore.acquire();
                    }
                } catch (InterruptedException e) {
                }
                // The m_beAlive check lets the semaphore release in shutDown end the loop without
                // starting recovery work.
                if (m_beAlive && !isConAvailable.get()) {
                    // When the state engine reports no buffer, any held messages are discarded and
                    // listeners are told a buffer is available again.
                    if (!m_stateEngine.isBufferAvailable()) {
                        if (m_messageBuffer.getCurrentCapacity() > 0) {
                            throttleBuffer();
                        }
                        m_notificationHandler.eventFired(new CalQosEvent(this, CalQosEventType.CAL_INT_EVENT_QOS_BUFFER_AVAILABLE));
                    }
                    //its a state based event, then check for current state
                    if (m_event.getId() == CalQosEventType.CAL_INT_EVENT_CON_SIMULATE_DISCONNECT) {
                        checkConnectionHealth();
                    }
                    //else its a trigger to reconnect the channel
                    else if (m_event.getId() == CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT) {
                        reconnectCon(m_event);
                    }
                }
            } catch (Throwable e) {
                // Catching Throwable keeps the loop running after any failure, including the
                // RuntimeException thrown by sureSleep when interrupted.
                InternalCalLogger.error(QOS_THREAD_RUNTIME_MESSAGE, InternalCalLogger.toBuffer(new StringBuilder(200), e));
            }
        }
        InternalCalLogger.log("Cal QoS Thread: Exiting Run");
    }


    @Override
    public void eventFired(CalQosEvent event) {
        CalQosEventType id = event.getId();
        switch (id) {
            case CAL_INT_EVENT_CON_DISCONNECT:
                // getAndSet returns the previous value, so only the transition from available to
                // unavailable stores the event and adds a permit. Repeated disconnects add no
                // extra wake-ups.
                if (isConAvailable.getAndSet(false)) {
                    m_event = event;
                    m_eventsToProcessSemaphore.release();
                } else if (m_event.getId() != event.getId()) {
                    m_event = event;// This means the simulate disconnect/connect is hanging around
                }
                break;
            case CAL_INT_EVENT_CON_SIMULATE_DISCONNECT:
                if (isConAvailable.getAndSet(false)) {
                    m_event = event;
                    m_eventsToProcessSemaphore.release();
                }
                break;
            // No permit is released here. The recovery loops in checkConnectionHealth and
            // reconnectCon stop because they poll isConAvailable.
            case CAL_INT_EVENT_CON_CONNECT:
                m_event = event;
                isConAvailable.set(true);
                break;
        }
    }

    private void throttleBuffer() {
        m_messageBuffer.dropAllMessages();
    }

    private void sendBufferedMessages() {
        // A true result from sendMessages triggers a wait of one transaction timeout, then exactly
        // one more send attempt if the thread is still alive.
        if (emptyBuffer()) {// is there a problem sending the message?
            sureSleep(m_transactionTimeoutMs);//sleep to receive the response
            if (m_beAlive) {//re-empty the buffer
                emptyBuffer();
            }
        }
    }

    /**
     * Interruption is not swallowed here, unlike the polling loops. It escapes as a
     * RuntimeException to run's catch block.
     */
    private void sureSleep(long sleepTimeMs) {
        long startTime = System.currentTimeMillis();
        long timeLeft = sleepTimeMs;
        while (true) {// retry the sleep for the remaining time
            try {
                Thread.sleep(timeLeft);
            } catch (InterruptedException e) {
                throw new RuntimeException(e); //QOS Thread will get restarted
            }
            long endTime = System.currentTimeMillis();
            timeLeft -= (endTime - startTime);
            if (timeLeft <= 0) {
                break;
            }
        }
    }

    private boolean emptyBuffer() {
        return m_messageBuffer.sendMessages();
    }

    /**
     * Polls every m_connectionPollTimeMs. For example, with a 500 ms poll and a 5000 ms backoff,
     * about ten recovery attempts are made before a hard DISCONNECT carrying an exception is fired
     * and the channel is closed.
     */
    private void checkConnectionHealth() {
        long startTime = System.currentTimeMillis();
        while ((isConAvailable.get() == false) && m_beAlive) {
            try {
                Thread.sleep(m_connectionPollTimeMs);
            } catch (InterruptedException e) {
            }
            if (m_calConnection.recoverSimulateDisconnect()) {//try to recover the connection and exit this loop
                InternalCalLogger.log("Recovered connection from simulate disconnect");
                m_notificationHandler.eventFired(new CalQosEvent(this, CalQosEventType.CAL_INT_EVENT_CON_CONNECT));
                sendBufferedMessages();
                break;
            } else {//nope
                if (System.currentTimeMillis() - startTime > m_qosConnectionRecoverTime) {//see if the wait time for recovery has expired
                    CalQosEvent calClientIntEvent = new CalQosEvent(this, CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT);
                    calClientIntEvent.setException(new Exception("Unable to recover from Simulate Disconnect"));
                    m_notificationHandler.eventFired(calClientIntEvent);//let the state engine know of this hard work
                    m_calConnection.disconnectChannel();//If we exit the loop we need to disconnect the channel.
                    break;
                }
            }
        }
    }

    /**
     * Retries establishConnection every poll interval and ignores IOException. The loop also ends
     * if a CONNECT event sets isConAvailable, or if shutDown clears m_beAlive.
     */
    private void reconnectCon(CalQosEvent event) {
        while ((isConAvailable.get() == false) && m_beAlive) {
            try {
                Thread.sleep(m_connectionPollTimeMs);
            } catch (InterruptedException e) {
            }
            try {
                if (m_calConnection.establishConnection()) {
                    break;
                }
            } catch (IOException e) {
                //keep trying until the connection comes back
            }
        }
        if (m_beAlive) {//We are out of the loop because we have a connection.
            // The event's exception text and timestamp go into the reconnect message. A
            // placeholder exception is used when the event carried none.
            Exception exception = event.getException();
            if (exception == null) {// no reported exception
                exception = new Exception("No Reported Exception");
            }

            m_calConnection.sendReconnectMessage(event.getTimeStamp(), exception.toString());

            InternalCalLogger.log("A new connection established");
            m_notificationHandler.eventFired(new CalQosEvent(this, CalQosEventType.CAL_INT_EVENT_CON_CONNECT));
            sendBufferedMessages();

        }
    }

    /**
     * Releasing the semaphore after clearing the flag wakes a thread blocked in acquire so it can
     * observe m_beAlive and exit.
     */
    public synchronized void shutDown() {
        m_beAlive = false;
        m_notificationHandler.deRegisterListener(this);
        m_eventsToProcessSemaphore.release();
    }

}
