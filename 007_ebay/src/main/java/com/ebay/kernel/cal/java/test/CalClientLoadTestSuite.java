/*
 * Runs CalClientLoadTest repeatedly as a small load test, driven by a static option map. parseArgs
 * fills the map from the command line over the defaults. suite() then reads the name, repeat, size
 * and sizeLimit options and builds a RepeatedTest around one shared test instance. After the run,
 * main waits for the sleep option and then shuts down. It stops that instance's client and server
 * when no -host was given, and otherwise only disconnects the CAL service.
 */
package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.java.JavaCalService;

import java.util.HashMap;
import java.util.Map;

import junit.extensions.RepeatedTest;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class CalClientLoadTestSuite extends TestCase
{
    /**
     * Shared option map; defaults are set below and command-line values from parseArgs replace
     * them by key.
     */
    private static Map<String, String> config = new HashMap<String, String>();
    /**
     * Set by suite() and used by main afterwards, so suite() must run before main stops the client
     * and server.
     */
    private static CalClientLoadTest calClientLoadTest = null;

    static
    {
        // Default config values
        config.put("name", "testWrite");
        config.put("time", "100");
        config.put("repeat", "50");
        config.put("users", "2");
        config.put("delay", "50");
        config.put("size", "-1");
        // 128 * 1000 gives a limit of 128000 bytes.
        config.put("sizeLimit", String.valueOf(128 * 1000));
        config.put("rate", "400");
        config.put("port", "9999");
        config.put("sleep", "1000");
    }

    protected static JavaCalService getCalServiceImpl() {
        return (JavaCalService)CalServiceFactory.getCalService();
    }

    /**
     * The test named by -name of one CalClientLoadTest, run -repeat times with test messages of
     * -size (-sizeLimit) bytes; main stops that instance's client and server at the end.
     */
    public static TestSuite suite() throws Exception {
        TestMessage.setMessageSize(Integer.parseInt(config.get("size")));
        TestMessage.setMessageSizeLimit(Integer.parseInt(config.get("sizeLimit")));
        calClientLoadTest = new CalClientLoadTest();
        calClientLoadTest.setName(config.get("name"));
        TestSuite suite = new TestSuite();
        // RepeatedTest runs the same instance repeat times; with the defaults, that is 50 runs of
        // testWrite.
        suite.addTest(new RepeatedTest(calClientLoadTest, Integer.parseInt(config.get("repeat"))));
        return suite;
    }

    public static void main(String[] args) throws Exception {
        parseArgs(args);
        TestRunner.run(suite());
        // Non-numeric sleep text throws NumberFormatException here, after the tests have already
        // run.
        int sleep = Integer.parseInt(config.get("sleep"));
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
            // an interrupt only shortens the wait
        }
        // "host" has no default, so this branch is taken unless -host was passed.
        if (config.get("host") == null) {
            calClientLoadTest.stopClientAndServer();
        } else {
            getCalServiceImpl().disconnect();
        }
    }

    private static void parseArgs(String[] args) {
        for(int i = 0; args != null && i < args.length; i++) {
            String arg = args[i];
            if("--help".equals(arg) ||
               "-help".equals(arg) ||
               "-h".equals(arg) ||
               "-?".equals(arg) ||
               "--usage".equals(arg) ||
               "-usage".equals(arg) ||
               "/help".equals(arg) ||
               "/h".equals(arg)) {
                System.out.println(
                        "-help" + "\t\tThis message.\n" +
                        "-name=<value>" + "\t\tName of test to run.\n" +
                        "-time=<value>" + "\t\tMax elapsed time ms.\n" +
                        "-repeat=<value>" + "\t\tNumber of iterations.\n" +
                        "-users=<value>" + "\t\tNumber of users.\n" +
                        "-delay=<value>" + "\t\tStaggered start delay.\n" +
                        "-size=<value>" + "\t\tMessage size in bytes.\n" +
                        "-sizeLimit=<value>" + "\tMaximum message size in bytes.\n" +
                        "-rate=<value>" + "\t\tMessage rate in msg/sec.\n" +
                        "-sleep=<value>" + "\t\tSleep after complete.\n" +
                        "-host=<value>" + "\t\tCAL Server hostname.\n" +
                        "-port=<value>" + "\t\tCAL Server port.\n" +
                        "-quiet" + "\t\tSuppress printing of message to stdout.\n");
                System.out.flush();
                System.exit(0);
            }
            else {
                // substring(1) drops one leading character, so "-repeat=10" stores repeat=10 and
                // "-quiet" stores quiet=true. A value that itself contains '=' splits into more
                // than two parts, and its key is stored as "true".
                String[] pair = arg.substring(1).split("=");
                if (pair.length == 2) {
                    config.put(pair[0], pair[1]);
                    System.out.println("\t" + pair[0] + "=" + pair[1]);
                } else {
                    config.put(pair[0], "true");
                    System.out.println("\t" + pair[0]);
                }
            }
        }
    }
}
