/*
 * Steps through a list of messages by index. Its blocking getter polls every 100 ms, for up to
 * m_numMillisToWait ms (15000 by default), for another message to appear, and gives up with null.
 * Each message returned that way must end with "\r\n" or the JUnit assertion fails.
 * getNextMesageForThread uses that getter to skip past messages from other threads.
 */
package com.ebay.kernel.cal.java.test.server;

import com.ebay.testcase.TestUtils;

import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public class CalNetworkMessageIterator implements Iterator<CalNetworkMessage> {
    final List<CalNetworkMessage> m_messageList;
    int m_index = 0;
    private long m_numMillisToWait = 15000;
    private boolean m_echo = true;

    public CalNetworkMessageIterator(List<CalNetworkMessage> messageList) {
        m_messageList = messageList;
    }

    /**
     * Size is read on each call, so messages added to the list after construction become visible.
     */
    public boolean hasNext() {
        return m_index < m_messageList.size();
    }

    public CalNetworkMessage next() {
        return m_messageList.get(m_index++);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public CalNetworkMessage getNextCalNetworkMessage() {
        final long startTime = System.currentTimeMillis();
        final long endTime = startTime + m_numMillisToWait;
        while(!hasNext() && System.currentTimeMillis() < endTime) {
            TestUtils.sleep(100);
        }
        if(hasNext()) {
            final CalNetworkMessage message = next();
            final String messageString = message.getMessageString();
            Assert.assertTrue("message should end with '\r\n', message='" + messageString + "'", messageString.endsWith("\r\n"));
            return message;
        }
        else {
            System.out.println("message not available after waiting " + m_numMillisToWait + " ms, start=" + startTime + ", end=" + endTime);
            // Returning null on timeout leaves the index where it was, so a later call can still
            // pick up a late message.
            return null;
        }
    }

    /**
     * Roll through messages until you get a thread ID match
     */
    public CalNetworkMessage getNextMesageForThread(final long threadId) {
        if(m_echo)
            System.out.println("looking for message for thread ID " + threadId);
        CalNetworkMessage message = getNextCalNetworkMessage();
        // Skipped messages are consumed: the index has moved past them and they will not be
        // returned again.
        while(message.getThreadId() != threadId) {
            if(m_echo)
                System.out.println("rejecting message for thread Id " + message.getThreadId());
            message = getNextCalNetworkMessage();
        }
        if(m_echo)
            System.out.println("got message for thread ID " + threadId);
        return message;
    }

    public List<CalNetworkMessage> getAllCalNetworkMessages() {
        return m_messageList;
    }

    public long getNumMillisToWait() {
        return m_numMillisToWait;
    }

    public void setNumMillisToWait(long numMillisToWait) {
        m_numMillisToWait = numMillisToWait;
    }

    public boolean isEcho() {
        return m_echo;
    }

    public void setEcho(boolean echo) {
        m_echo = echo;
    }
}
