package com.ebay.kernel.cal.java.test;

import junit.framework.TestCase;

/**
 * Test support class for CAL test cases. With this class, each test case begins
 * with a new instance of JavaCalClient on a new randomly assigned port.
 */
public class CalTestSupport extends CalTestSupportBase
{
    @Override
    protected void setUp() throws Exception
    {
        boolean running = false;

        System.out.println("----starting setUp----- {");

        // A random port keeps each test's server apart from servers left by other tests.
        int port = randomPort();
        startCalServer(port);

        // Waits up to 250 for the server to run before the client is set up; if it is not running
        // the test fails.
        running = isServerRunning(250);
        if (! running)
        {
            TestCase.fail("CalServer is NOT running.");
        }

        // Connections are accepted only after the server is up and before the client connects.
        m_calServer.acceptConnections();

        setupNewJavaCalClientInstance("127.0.0.1", port);

        System.out.println("----finished setUp----- }");
    }

    @Override
    protected void tearDown() throws Exception
    {
        System.out.println("----starting tearDown----- {");

        // Client and server are stopped before the superclass teardown runs.
        stopClientAndServer();
        
        super.tearDown();

        System.out.println("----finished tearDown----- }");
    }
}
