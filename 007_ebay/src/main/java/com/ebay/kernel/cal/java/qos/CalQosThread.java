/*
 * A daemon thread that handles connection events sent by the notification handler. While the
 * connection is marked available it blocks on a semaphore. A disconnect or simulated-disconnect
 * event clears the availability flag, stores the event and releases the semaphore. The loop then
 * drops buffered messages if the state engine reports no buffer available, and fires a
 * buffer-available event. For a simulated disconnect it polls recoverSimulateDisconnect until
 * recovery or until the backoff expires, and expiry escalates to a real disconnect. For a real
 * disconnect it polls establishConnection until it succeeds. On recovery it fires a connect event,
 * which this thread is registered for, and then sends the buffered messages.
 */
package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.java.InternalCalLogger;
import com.ebay.kernel.cal.java.qos.CalQosEvent.CalQosEventType;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class CalQosThread extends Thread implements ICalQosEventListener
{
  /**
   * Prefix for the error logged when the run loop catches a Throwable.
   */
  public static final String QOS_THREAD_RUNTIME_MESSAGE = "QOS thread could have died due to";

  /**
   * Zero permits at start, so acquire blocks until a disconnect event or shutDown releases one.
   */
  private Semaphore m_eventsToProcessSemaphore = new Semaphore(0);

  /**
   * Starts true, so the thread's first action is to wait on the semaphore.
   */
  private AtomicBoolean isConAvailable = new AtomicBoolean(true);
  /**
   * Set from the same backoff value as the transaction timeout. It limits how long a simulated
   * disconnect may go unrecovered.
   */
  private final long m_qosConnectionRecoverTime;
  /**
   * Time to wait between the two sends in sendBufferedMessages.
   */
  private final long m_transactionTimeoutMs;
  private final long m_connectionPollTimeMs;
  /**
   * The last connection event stored by eventFired. It tells the backoff loop whether to poll for
   * recovery or to reconnect.
   */
  private CalQosEvent m_event;
  private boolean m_beAlive = true;
  private final ICalQosConnection m_calConnection;
  private final CalQosMessageBuffer m_messageBuffer;
  private final CalQosStateEngine m_stateEngine;
  private final CalQosNotificationHandler m_notificationHandler;
  private static int s_internalInstanceNumber = 0;

  public CalQosThread(ICalQosConnection calConnection, long qosBackoffTimeMs, long connectionPollTimeMs,
                      CalQosNotificationHandler notificationHandler,
                      CalQosStateEngine stateEngine, CalQosMessageBuffer messageBuffer, int instanceNumber)
  {
    super("CalQosThread-" + instanceNumber + "-" + s_internalInstanceNumber++);
    m_calConnection = calConnection;
    m_qosConnectionRecoverTime = qosBackoffTimeMs;
    m_transactionTimeoutMs = qosBackoffTimeMs;
    m_connectionPollTimeMs = connectionPollTimeMs;
    m_messageBuffer = messageBuffer;
    m_stateEngine = stateEngine;
    m_notificationHandler = notificationHandler;
    // Registration happens in the constructor, so the listener is in place before the thread
    // starts or any event is fired.
    notificationHandler.registerListner(this, CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT);
    notificationHandler.registerListner(this, CalQosEventType.CAL_INT_EVENT_CON_SIMULATE_DISCONNECT);
    notificationHandler.registerListner(this, CalQosEventType.CAL_INT_EVENT_CON_CONNECT);
  }

  public void run()
  {

    while (m_beAlive)
    {
      try
      {
        /* phase 1: await backoff event*/
        while (!isConAvailable.get() && m_beAlive)
        {
          // When the state engine reports no buffer available, all buffered messages are dropped,
          // and buffer-available is fired even if the buffer was already empty.
          if (!m_stateEngine.isBufferAvailable())
          {
            //if there are msgs to flush.
            if (m_messageBuffer.getCurrentCapacity() > 0)
              throttleBuffer();
            //fire the buffer available event.
            m_notificationHandler.eventFired(new CalQosEvent(this, CalQosEventType.CAL_INT_EVENT_QOS_BUFFER_AVAILABLE));
          }
          // backoff period
          if(m_event.getId() == CalQosEventType.CAL_INT_EVENT_CON_SIMULATE_DISCONNECT)
          {
            checkConnectionHealth();
            // Re-checks the loop condition. If the backoff expired, the escalation has replaced
            // the stored event with a disconnect, so the next pass calls reconnectCon.
            continue;
          }
          if (m_event.getId() == CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT)
            reconnectCon(m_event);
        }

        try
        {
          // Blocks only while connected. If the inner loop ended because of shutdown, the flag is
          // still false and the loop goes straight to the exit check.
          if (this.isConAvailable.get())
          {
            m_eventsToProcessSemaphore.acquire();
          }
        }
        catch (InterruptedException e)
        {
          //Do nothing.
        }
      }
      catch (Throwable e)
      {
        // Logged and then ignored, so the thread keeps running after unexpected errors, including
        // the RuntimeException from an interrupted sureSleep.
        InternalCalLogger.error(QOS_THREAD_RUNTIME_MESSAGE, InternalCalLogger.toBuffer(new StringBuilder(200), e));
      }
      if(!this.m_beAlive)
      {
        break;
      }
    }
    InternalCalLogger.log("Cal QoS Thread: Exiting Run");

  }

  public void eventFired(CalQosEvent event)
  {
    // Called from other threads.
    CalQosEventType id = event.getId();
    switch(id)
    {
      case CAL_INT_EVENT_CON_DISCONNECT:
          // Only the caller that changes availability from true to false stores the event and
          // wakes the thread. A later disconnect arriving during a simulated disconnect only
          // replaces the stored event, which is how escalation moves to reconnect.
          if(this.isConAvailable.getAndSet(false))
          {
            m_event = event;
            m_eventsToProcessSemaphore.release();
          }
          else if(this.m_event.getId() != event.getId())
          {
            m_event = event;
          }
          break;

      case CAL_INT_EVENT_CON_SIMULATE_DISCONNECT:
        // A simulated disconnect that arrives while the connection is already unavailable is
        // ignored, so it never overrides a stored real disconnect.
        if(this.isConAvailable.getAndSet(false))
        {
          m_event = event;
          m_eventsToProcessSemaphore.release();
        }
        break;
      case CAL_INT_EVENT_CON_CONNECT:
        // No permit is released, because the backoff loop sees the restored flag at its next check
        // and then blocks in acquire.
        m_event = event;
        isConAvailable.set(true);
        break;
    }      
  }

  /* absolute dropping of msgs currently */
  private void throttleBuffer()
  {
    m_messageBuffer.dropAllMessages();

  }

  /* sends the buffered messages, waits the transaction timeout and sends again */
  private void sendBufferedMessages()
  {

    if (emptyBuffer())
    {
      // The sleep and second send happen only when the first send returns true, and the second
      // send happens only if the thread is still alive.
      sureSleep(m_transactionTimeoutMs);

      if (m_beAlive && emptyBuffer())
      {
      }

    }

  }


  /* sleeps until the given time has passed */
  private void sureSleep(long sleepTimeMs)
  {
    // Example: for 1000 ms with 1003 ms measured after the sleep, timeLeft becomes -3 and the loop
    // ends.
    long startTime = System.currentTimeMillis();
    long timeLeft = sleepTimeMs;
    do
    {
      try
      {
        Thread.sleep(timeLeft);
      }
      catch (InterruptedException e)
      {
        // An interrupt becomes a RuntimeException, which the run loop catches and logs.
        throw new RuntimeException(e);
      }
      long endTime = System.currentTimeMillis();
      timeLeft -= endTime - startTime;
    }
    while (timeLeft > 0);
  }


  /* sends the buffered messages */
  private boolean emptyBuffer()
  {
    return m_messageBuffer.sendMessages();
  }

  /* connection health checker!*/
  private void checkConnectionHealth()
  {
    // Example: with a 5000 ms recover time and a 1000 ms poll interval, about five failed polls
    // pass before the disconnect is escalated.
    long startTime = System.currentTimeMillis();
    while(!isConAvailable.get() && m_beAlive)
    {

      try
      {
        // Interrupts are ignored, so shutdown is noticed only after the current sleep ends.
        Thread.sleep(m_connectionPollTimeMs);
      }
      catch(InterruptedException e)
      {
      }
      if(m_calConnection.recoverSimulateDisconnect())
      {
        InternalCalLogger.log("Recovered connection from simulate disconnect");
        m_notificationHandler.eventFired(new CalQosEvent(this, CalQosEventType.CAL_INT_EVENT_CON_CONNECT));
        sendBufferedMessages();
        break;
      }
      if(System.currentTimeMillis() - startTime > m_qosConnectionRecoverTime)
      {
        //Backoff expired: fire disconnect event.
        CalQosEvent calClientIntEvent = new CalQosEvent(this, CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT);
        calClientIntEvent.setException(new Exception("Unable to recover from Simulate Disconnect"));
        m_notificationHandler.eventFired(calClientIntEvent);
        // Follows the disconnect event so that reconnectCon starts from a closed channel.
        m_calConnection.disconnectChannel();
        break;
      }
    }

  }

  /* when connection is down - polls until a new connection is established, then reports the reconnect */
  private void reconnectCon(CalQosEvent event)
  {
    // Ends either with a live connection or because the thread is shutting down. A false result or
    // an IOException both lead to a retry after the next poll interval.
    while (!isConAvailable.get() && m_beAlive)
    {
      try
      {
        Thread.sleep(m_connectionPollTimeMs);
      }
      catch (InterruptedException e)
      {
      }
      /* try to connect */
      try
      {
        if (!m_calConnection.establishConnection())
        {
          continue;
        }
      }
      catch (IOException e)
      {
        continue;
      }

      // reach herein - connected
      break;
    }

    // Skipped on shutdown, so no reconnect report or connect event is sent.
    if (m_beAlive)
    {
      // reconnect
      Exception exception = event.getException();
      if (exception == null)
      {
        exception = new Exception("No Reported Exception");
      }

      // Reports the original event's timestamp and cause, and uses a placeholder exception when
      // none was recorded.
      m_calConnection.sendReconnectMessage(event.getTimeStamp(), exception.toString());

      InternalCalLogger.log("A new connection established");
      m_notificationHandler.eventFired(new CalQosEvent(this, CalQosEventType.CAL_INT_EVENT_CON_CONNECT));
      sendBufferedMessages();
     
    }
  }

  /**
   * The release wakes a blocked acquire. Backoff loops notice the cleared flag only after their
   * current sleep or poll ends.
   */
  public synchronized void shutDown()
  {
      m_beAlive = false;
      m_notificationHandler.deRegisterListener(this);
      m_eventsToProcessSemaphore.release();
  }
}
