/*
 * A single JUnit test that writes one generated test message through the CAL service to the test
 * server started by CalTestSupport.
 */
package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.StringMessage;

public class CalClientLoadTest extends CalTestSupport
{

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The server must accept connections before the test writes, or the write has no peer.
        m_calServer.setVerbosity(1);
        m_calServer.acceptConnections();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testWrite() {
        System.out.println("CalClientLoadTest.testWrite()");
        boolean success = false;
        try {
            // An exception is printed and leaves success false, so the assertion below reports the
            // failure.
            success = getCalServiceImpl().write(new StringMessage(TestMessage.getTestMessage()));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        assertTrue("Write did not complete.", success);
    }

}
