/*
 * Checks two perfmon features. OOMListener counts out-of-memory CAL error events.
 * JavaCpuTimeCounters, a shared singleton cleared before and after each test, keeps per-URL CPU
 * and elapsed times that the JavaCpuTimeStatus page renders.
 */
package com.ebay.kernel.perfmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalListenerRegister;
import com.ebay.kernel.util.xml.IIndenter;
import com.ebay.kernel.util.xml.XmlStreamWriter;

import java.io.StringWriter;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * M2: out-of-memory counting from CAL error events (OOMListener), and per-URL Java CPU time
 * (JavaCpuTimeCounters) as shown by the JavaCpuTimeStats status page (S7).
 */
public class OomAndJavaCpuTimeTest {

    @Before
    public void setUp() {
        // CAL events need a service to go to; NullCalService keeps them from being recorded
        // anywhere.
        CalServiceFactory.setCalService(new CalServiceFactory.NullCalService());
        JavaCpuTimeCounters.getInstance().clear();
    }

    @After
    public void tearDown() {
        CalServiceFactory.setCalService(null);
        JavaCpuTimeCounters.getInstance().clear();
    }

    @Test
    public void errorEventsNamingOutOfMemoryAreCounted() {
        CalListenerRegister.registerCalEventListeners(OOMListener.getInstance());
        // The count is global and may already be non-zero, so the test compares against the value
        // read here.
        int before = MonitoringContext.getInstance().fetchOutOfMemoryCount();

        CalEventFactory.create("Error", "java.lang.OutOfMemoryError", "1", "Java heap space").completed();
        // An Error event whose message names an unknown C++ exception is expected to count as out
        // of memory as well, giving 2 with the heap-space error.
        CalEventFactory.create("Error", "Crash", "1", "thread died: Unknown C++ exception").completed();
        // not an Error event, and an Error event about something else: not counted
        CalEventFactory.create("Warn", "java.lang.OutOfMemoryError", "1", "").completed();
        CalEventFactory.create("Error", "java.io.IOException", "1", "disk full").completed();

        assertEquals(2, MonitoringContext.getInstance().fetchOutOfMemoryCount() - before);
    }

    @Test
    public void cpuTimePerUrlIsShownOnTheStatusPage() {
        JavaCpuTimeCounters counters = JavaCpuTimeCounters.getInstance();
        // The arguments are CPU time then elapsed time: /ViewItem gets 20 and 40 CPU with 100 and
        // 300 elapsed, so the average CPU is 30 and the average elapsed is 200.
        counters.updateJavaCpuTime("/ViewItem", 20, 100);
        counters.updateJavaCpuTime("/ViewItem", 40, 300);
        counters.updateJavaCpuTime("/Search", 10, 50);

        StringWriter out = new StringWriter();
        new JavaCpuTimeStatus().renderXml(new XmlStreamWriter(out, IIndenter.COMPACT),
            Collections.<String, String>emptyMap());
        String xml = out.toString();

        assertTrue(xml, xml.contains("<TimePeriod>Now</TimePeriod>"));
        // For CPU times 20 and 40, each 10 away from their mean of 30, the page is expected to
        // show 10.
        assertTrue(xml, xml.contains("<Name>/ViewItem</Name><Count>2</Count><AvgCpuTime>30</AvgCpuTime>"
            + "<AvgElapsedTime>200</AvgElapsedTime><MaxCpuTime>40</MaxCpuTime><MaxElapsedTime>300</MaxElapsedTime>"
            + "<CpuTimeVariance>10</CpuTimeVariance>"));
        assertTrue(xml, xml.contains("<Name>/Search</Name><Count>1</Count><AvgCpuTime>10</AvgCpuTime>"));
        // Besides the current period, the page also has a period for five minutes ago.
        assertTrue(xml, xml.contains("<TimePeriod>5 Minutes Ago</TimePeriod>"));
    }
}
