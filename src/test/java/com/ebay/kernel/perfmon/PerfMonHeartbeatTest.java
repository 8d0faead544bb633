/*
 * Checks PerfMonInitializer and its configuration beans. With the NewMetricsFramework switch
 * turned off, the legacy monitor must send the OS, TPS, GC and THREAD heartbeats to CAL. Changing
 * the Java CPU time window must clear the per-URL counters. tearDown puts the frequencies and the
 * switch back to their defaults before stopping the monitor, so each test starts the same way.
 */
package com.ebay.kernel.perfmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.RecordingCalService;
import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ConfigurationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * M1: PerfMonInitializer starts the PerfMon monitor chosen by the NewMetricsFramework switch; the
 * legacy monitor writes the PerfMon OS, GC, THREAD and TPS heartbeats to CAL at the configured
 * frequency.
 */
public class PerfMonHeartbeatTest {

    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d\\.\\d\\d";

    private final RecordingCalService m_service = new RecordingCalService();

    /**
     * Goes through ConfigurationHelper, as an operator's change would, so the bean's change
     * listeners run.
     */
    private static void update(String category, String name, String value) throws Exception {
        ConfigurationAttributeList list = new ConfigurationAttributeList();
        list.add(new ConfigurationAttribute(name, value));
        ConfigurationHelper.getInstance().updateConfigurationAttributes(category, list);
    }

    @Before
    public void setUp() {
        CalServiceFactory.setCalService(m_service);
    }

    @After
    public void tearDown() throws Exception {
        // back to the defaults, then stop whichever monitor the switch started
        PerfMonConfigBean bean = PerfMonConfigBean.getBean();
        bean.setHighHeartbeatFreq(60);
        bean.setMediumHeartbeatFreq(300);
        bean.setLowHeartbeatFreq(1800);
        bean.setMonitorFrequency(1000);
        // The switch is turned back on before cleanup, so cleanup stops whichever monitor is then
        // running.
        update("ebay.kernel.perfmon", PerfMonConfigBean.PROP_METRICS_ENABLED, "true");
        PerfMonInitializer.cleanup();
        CalServiceFactory.setCalService(null);
    }

    /** Waits up to 10 s for a heartbeat of the given PerfMon name. */
    private String awaitHeartbeat(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The monitor thread adds lines while this loop reads them, so the list's lock is held
            // during the scan; the 50 ms sleep happens outside it.
            synchronized (m_service.m_lines) {
                for (String line : m_service.m_lines) {
                    if (line.matches("H" + TIME + "\tPerfMon\t" + name + "\t0\t.*")) {
                        return line;
                    }
                }
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("no PerfMon " + name + " heartbeat in " + m_service.m_lines);
        return null;
    }

    @Test
    public void switchToLegacyMonitorSendsPerfMonHeartbeatsAtTheConfiguredFrequency() throws Exception {
        PerfMonConfigBean bean = PerfMonConfigBean.getBean();
        assertTrue(bean.isMetrics());
        // starts the metrics-framework monitor, which publishes once a minute
        PerfMonInitializer.init();

        // Turning the switch off while running is expected to swap in the legacy monitor.
        update("ebay.kernel.perfmon", PerfMonConfigBean.PROP_METRICS_ENABLED, "false");
        assertFalse(bean.isMetrics());
        // the legacy monitor now runs: sample every 100 ms and send every band on each sample
        bean.setHighHeartbeatFreq(1);
        bean.setMediumHeartbeatFreq(1);
        bean.setLowHeartbeatFreq(1);
        bean.setMonitorFrequency(100);

        String os = awaitHeartbeat("OS");
        // CPU usage may be negative, so the pattern allows a minus sign; the keys must come in
        // this order.
        assertTrue(os, os.matches(".*\t0\tcpuUsage=-?\\d+&jvmCpuUsage=-?\\d+&jvmMemAvail=\\d+.*&jvmMemTotal=\\d+"
            + ".*&numProcessors=\\d+&avgSystemLoad=.*&serverUpHrs=\\d+"));
        String tps = awaitHeartbeat("TPS");
        // No request has run in the test, so the server invocation count is 0.
        assertTrue(tps, tps.contains("&oomErrorCount=") && tps.contains("&numSrvInv=0"));
        awaitHeartbeat("GC");
        awaitHeartbeat("THREAD");
    }

    @Test
    public void changedCpuTimeWindowClearsTheCounters() throws Exception {
        PerfMonInitializer.init();
        JavaCpuTimeCounters counters = JavaCpuTimeCounters.getInstance();
        counters.updateJavaCpuTime("/ViewItem", 20, 100);
        // The counters are a shared singleton; before the change, the update above gives map 0
        // exactly one URL.
        assertEquals(1, counters.getMap(0).size());

        int size = JavaCpuTimeConfigBean.getBean().getJctWindowSize();
        // Any value different from the current one counts as a change; the original is restored in
        // finally so other tests see the default.
        update("ebay.kernel.perfmon.JavaCpuTime", JavaCpuTimeConfigBean.PROP_JCT_WINDOW_SIZE, String.valueOf(size + 1));
        try {
            assertEquals(size + 1, JavaCpuTimeConfigBean.getBean().getJctWindowSize());
            assertTrue(counters.getMap(0).isEmpty());
        } finally {
            update("ebay.kernel.perfmon.JavaCpuTime", JavaCpuTimeConfigBean.PROP_JCT_WINDOW_SIZE, String.valueOf(size));
        }
    }
}
