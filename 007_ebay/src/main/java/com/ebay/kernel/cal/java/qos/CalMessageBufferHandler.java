/*
 * Sends each message down one of two paths, based on the connection's criticality check. Critical
 * messages are added to the shared CalQosMessageBuffer, and all others are handed to the
 * connection's drop method. As a result, writeMessage returns true only when a critical message
 * was accepted by the buffer.
 */
package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.ICalMessage;

public class CalMessageBufferHandler implements ICalMessageHandler
{
  private final CalQosMessageBuffer m_messageBuffer;
  private final ICalQosConnection m_calConnection;
  public CalMessageBufferHandler(ICalQosConnection calConnection, CalQosMessageBuffer messageBuffer)
  {
    m_messageBuffer = messageBuffer;
    m_calConnection = calConnection;
  }
  //Critical messages are buffered, all others are dropped.
  public boolean writeMessage(ICalMessage message)
  {
    boolean result = true;
    if(shouldBuffer(message))
    {
      if(!m_messageBuffer.addMessage(message))
      {
        result = false;
      }
    }
    else
    {
      m_calConnection.dropNonCriticalMessage(message);
      result = false;
    }
    return result;
  }

  private boolean shouldBuffer(ICalMessage message)
  {
    return m_calConnection.isMessageCritical(message);
  }

  /**
   * Passes the flag straight to the buffer.
   */
  void cleanLocalBuffer(boolean logIfNotEmpty)
  {
    m_messageBuffer.cleanLocalBuffer(logIfNotEmpty);
  }
}
