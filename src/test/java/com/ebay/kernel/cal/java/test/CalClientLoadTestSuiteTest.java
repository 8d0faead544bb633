/*
 * Runs the load-test tool's main with two repeats, 100-size messages and no sleep, captures its
 * printed report, and checks that both tests passed and no CAL service is left loaded.
 */
package com.ebay.kernel.cal.java.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.cal.CalServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * K5: the CAL client load-test tool runs its suite against its own test server and stops them.
 */
public class CalClientLoadTestSuiteTest {

    @Test
    public void mainRunsTheRepeatedWriteTestAndStops() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is redirected so the report can be searched; the finally puts System.out back
        // even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            CalClientLoadTestSuite.main(new String[] {"-repeat=2", "-size=100", "-sleep=0"});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("OK (2 tests)"));
        assertFalse(CalServiceFactory.isLoaded());
    }
}
