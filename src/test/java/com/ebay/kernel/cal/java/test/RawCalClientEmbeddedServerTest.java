package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.StringMessage;
import com.ebay.kernel.cal.java.CalClientConfigBean;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * K5: a test on the embedded CAL test server (CalEmbeddedServerBaseTest, port 1118) receives what
 * the batching raw clients send, also when a single message is all there is.
 */
public class RawCalClientEmbeddedServerTest extends CalEmbeddedServerBaseTest
{
    /**
     * A complete atomic transaction line with zero time and duration, sent as it stands inside a
     * StringMessage.
     */
    private static final String LINE = "A00:00:00.00\tURL\tViewItem\t0\t0\titem=1";

    private CalClientConfigBean m_config;

    @Before
    public void setUpConfig()
    {
        m_config = new CalClientConfigBean(CalClientConfigBean.createDefaultBeanInfo(), false);
        m_config.setRemoteAddress("127.0.0.1:1118");
    }

    @After
    public void disconnect()
    {
        CalServiceFactory.getCalService().disconnect();
        CalServiceFactory.reset();
    }

    @Override
    protected CalClientConfigBean getConfigBean()
    {
        return m_config;
    }

    @Test
    public void rawCalClient5SendsALoneMessageWhileConnected()
    {
        CalServiceFactory.setCalService(new RawCalClient5(m_config));
        assertSendAndReceive(LINE);
    }

    @Test
    public void rawCalClient6SendsWhatItBuffersAtDisconnect()
    {
        CalServiceFactory.setCalService(new RawCalClient6(m_config));
        // write reports that it accepted the message; the disconnect that follows must deliver it
        // to the server.
        Assert.assertTrue(CalServiceFactory.getCalService().write(new StringMessage(LINE)));
        CalServiceFactory.getCalService().disconnect();
        assertReceivedEquals(LINE);
    }
}
