/*
 * Runs an embedded test CAL server and gives subclasses assertions over the messages it receives.
 * setUp starts the server on port 1118 with a message filter and wraps the server's
 * received-message list in an iterator. Every lookup then goes through that iterator, keyed by the
 * CAL thread id the current CAL service reports. The equality and regex assertions require a
 * trailing CRLF and strip it before comparing. Subclasses supply the client config bean that
 * assertHeader checks against, and tearDown shuts the server down.
 */
package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.StringMessage;
import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.cal.java.test.server.CalNetworkMessage;
import com.ebay.kernel.cal.java.test.server.CalNetworkMessageIterator;
import com.ebay.kernel.cal.java.test.server.CalTestServer2;
import com.ebay.testcase.TestUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

public abstract class CalEmbeddedServerBaseTest
{   
    /**
     * Created anew by each startCalServer call and null until then, which is why
     * stopEmbeddedCalServer checks it before shutdown.
     */
    protected CalTestServer2 m_calServer;
    /**
     * Reads from the server's received-message list; every message lookup in this class goes
     * through this iterator.
     */
    protected CalNetworkMessageIterator m_messageIterator;
    
    @Before
    public void setUp()
    {
        // Persistent files are cleared both before the server starts and after it stops, so a test
        // begins without files left by another.
        TestUtils.deleteTemporaryPersistentFiles();
        startCalServer(1118);
    }

    @After
    public void tearDown()
    {
        stopEmbeddedCalServer();
        TestUtils.deleteTemporaryPersistentFiles();
    }
    
    protected void assertReceivedEquals(String expectedMessage)
    {
        assertReceivedEquals(null, expectedMessage);
    }

    /**
     * get the next message for the current thread and assert it equals the given expectations
     * the 'message' under test will not contain the trailing "\r\n"
     */
    protected void assertReceivedEquals(String errorMessage, String expectedMessage)
    {
        CalNetworkMessage message = getNextMesageForCurrentThread();
        String messageString = message.getMessageString();        
        Assert.assertTrue("message should end with '\\r\\n', message='" + messageString + "'", messageString.endsWith("\r\n"));
        // Drops the two-character CRLF checked just above, e.g. "A B\r\n" (5 chars) becomes
        // substring(0, 3) = "A B".
        String messageText = messageString.substring(0, messageString.length() - 2);
        Assert.assertEquals(errorMessage, expectedMessage, messageText);
    }
    
    protected CalNetworkMessage assertReceived()
    {
        return getNextMesageForCurrentThread();
    }

    protected void assertReceivedMatches(String regex)
    {
        assertReceivedMatches(null, regex);
    }
    
    /**
     * get the next message for the current thread and assert it matches a given expectation
     * the 'message' under test will not contain the trailing "\r\n"
     */
    protected void assertReceivedMatches(String errorMessage, String regex)
    {
        CalNetworkMessage message = getNextMesageForCurrentThread();
        String messageString = message.getMessageString();        
        Assert.assertTrue("message should end with '\\r\\n', message='" + messageString + "'", messageString.endsWith("\r\n"));
        String messageText = messageString.substring(0, messageString.length() - 2);
        CalAssert.assertMatchesRegexp(errorMessage, regex, messageText);
    }

    // get rid of the test specific code from CalServer
    static class TestMessageFilter implements CalTestServer2.IMessageFilter
    {
        public void filter(CalNetworkMessage message, List<CalNetworkMessage> messages)
        {
            // Any message containing this class name is not kept.
            int index = message.getMessageString().indexOf("com.ebay.kernel.schedulednotification.CommandRunnerNotifier"); 
            if (index < 0)
            {
                messages.add(message);
            }
            else
            {
                // A matching message also removes the last kept message when that message came
                // from the same thread, so the pair is dropped together; only one earlier message
                // is removed.
                CalNetworkMessage previous = messages.get(messages.size() - 1);
                
                if (previous.getThreadId() == message.getThreadId())
                {
                    messages.remove(previous);
                }
            }
        }
    }
    /**
     * The filter has no fields, so this one shared instance can serve every server.
     */
    public static final CalTestServer2.IMessageFilter DEFAULT_MESASGE_FILTER = new TestMessageFilter();
    
    /**
     * this will also enable listening
     */
    protected void startCalServer(int listenPort)
	{
        m_calServer = new CalTestServer2(listenPort);
        m_calServer.setMessageFilter(DEFAULT_MESASGE_FILTER);
        
        m_calServer.setAcceptConnections(true);
        
        m_calServer.runServerInDaemonThread();
        m_messageIterator = new CalNetworkMessageIterator(m_calServer.getMessagesReceived());
        // The iterator's wait is set to 2000 ms for the lookups made through it.
        m_messageIterator.setNumMillisToWait(2000);
	}
    
    protected void stopEmbeddedCalServer()
    {
        if (m_calServer != null)
        {
            m_calServer.shutdown();
        }
    }
    
    protected void assertSendAndReceive(String line)
    {
        boolean success = false;
        try
        {
            // Any exception from the write is printed and rethrown unchecked, so the test fails
            // with the original cause attached.
            success = CalServiceFactory.getCalService().write(new StringMessage(line));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        Assert.assertTrue("Write did not complete.", success);
        // The same line must come back on this thread's stream, compared without its CRLF.
        assertReceivedEquals(line);
    }

    protected CalNetworkMessage getNextCalNetworkMessage()
    {
        return m_messageIterator.getNextCalNetworkMessage();
    }

    /**
     * get the next message for the current thread and assert no message exists for the current thread
     */
    protected void assertNoMessageReceivedForCurrentThread()
    {
        try
        {
            // Assert.fail throws an AssertionError, which the RuntimeException catch below does
            // not intercept; only a lookup that itself throws a RuntimeException counts as no
            // message.
            getNextMesageForCurrentThread();
            Assert.fail("there should be no more messages");
        }
        catch (RuntimeException e)
        {
            // do nothing
        }
    }

    protected CalNetworkMessage getNextMesageForCurrentThread()
    {
        // Keys on the CAL service's thread id, not the Java thread id.
        int threadId = CalServiceFactory.getCalService().getCalThreadId();
        return m_messageIterator.getNextMesageForThread(threadId);
    }
    
    /**
     * get the next message the from the given thread ID
     */
    protected CalNetworkMessage getNextMesageForThread(int threadId)
    {
        return m_messageIterator.getNextMesageForThread(threadId);
    }
    
    protected void assertHeader()
    {
        CalNetworkMessage message = getNextMesageForCurrentThread();
        CalAssert.assertHeader(message, getConfigBean());
    }
    
    protected abstract CalClientConfigBean getConfigBean();

    public List<CalNetworkMessage> getMessagesForCurrentThread(int numExpectedMessages,
                                                               long waitTimeMs)
    {
        long startTime = System.currentTimeMillis();
        long endTime = startTime + waitTimeMs;
        
        List<CalNetworkMessage> messages = new ArrayList<CalNetworkMessage>();
        
        // The do-while fetches before checking, so at least one message is requested even when
        // numExpectedMessages is zero. The loop ends once the count is reached or waitTimeMs has
        // passed, e.g. 3 expected within 5000 ms stops after the third message unless time runs
        // out first. Each fetch may wait on its own, so the total can exceed waitTimeMs.
        do
        {
            CalNetworkMessage message = getNextMesageForCurrentThread();
            messages.add(message);
        }
        while (System.currentTimeMillis() < endTime && messages.size() < numExpectedMessages);
        
        return messages;
    }

}
