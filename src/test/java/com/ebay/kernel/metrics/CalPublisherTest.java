/*
 * Hands CalPublisher four metric values in two buckets and checks the CAL heartbeats that
 * RecordingCalService captures. A "perfmon."-prefixed metric is sent under type PerfMon with its
 * short name and plain keys. Any other metric is sent under its domain, with a resolution and
 * prefixed tags and values.
 */
package com.ebay.kernel.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.RecordingCalService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;
import org.ebaysf.metrics.core.Identifiable;
import org.ebaysf.metrics.core.Metric;
import org.ebaysf.metrics.core.Type;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * M1 (metrics framework): how CalPublisher turns the metrics due for publication into CAL
 * heartbeats, one per bucket of metric name, frequency and tags.
 */
public class CalPublisherTest {

    /**
     * Matches the hh:mm:ss.cc timestamp that follows the record letter in every captured line.
     */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d\\.\\d\\d";

    /** One value of a metric, as the metrics registry hands it over. */
    static class Value implements Metric<Object> {
        private final String m_name;
        private final String m_valueName;
        private final Object m_value;
        private final Type m_type;

        Value(String name, String valueName, Object value, Type type) {
            m_name = name;
            m_valueName = valueName;
            m_value = value;
            m_type = type;
        }

        public Domain getDomain() {
            return Domain.KERNEL;
        }

        public String getName() {
            return m_name;
        }

        public Frequency getFrequency() {
            // Every value reports one minute, which the expected line shows as m:resSecs=60.
            return Frequency.ONE_MINUTE;
        }

        public String getValueName() {
            return m_valueName;
        }

        public Type getType() {
            return m_type;
        }

        public Object getValue() {
            return m_value;
        }
    }

    private final RecordingCalService m_service = new RecordingCalService();

    @Before
    public void setUp() {
        // Each test gets its own recorder, and tearDown sets the service back to null so that no
        // later test writes into this one.
        CalServiceFactory.setCalService(m_service);
    }

    @After
    public void tearDown() {
        CalServiceFactory.setCalService(null);
    }

    @Test
    public void legacyPerfmonNamesKeepTheirHeartbeatTypeOthersGetFrequencyAndPrefixes() {
        Map<String, String> osTags = new LinkedHashMap<String, String>();
        osTags.put("osName", "Linux");
        Map<String, String> poolTags = Collections.singletonMap("pool", "r1search");

        Map<Identifiable, Map<String, String>> due = new LinkedHashMap<Identifiable, Map<String, String>>();
        due.put(new Value("perfmon.OS", "cpuUsage", 12L, Type.GAUGE), osTags);
        // A null value; the expected PerfMon line has no jvmMemAvail, so it is left out.
        due.put(new Value("perfmon.OS", "jvmMemAvail", null, Type.GAUGE), osTags);
        due.put(new Value("svc.calls", "calls", 5L, Type.COUNTER), poolTags);
        due.put(new Value("svc.calls", "latency", 7.5d, Type.GAUGE), poolTags);
        new CalPublisher().publish(due);

        List<String> lines = new ArrayList<String>(m_service.m_lines);
        Collections.sort(lines, new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                // "H" plus the 11-character timestamp plus a tab is 13 characters, so lines are
                // ordered from the type column on; "KERNEL" sorts before "PerfMon" because 'K' <
                // 'P', whatever the times.
                return a.substring(13).compareTo(b.substring(13));
            }
        });
        // Four values make two heartbeats, one per name-and-tags bucket.
        assertEquals(lines.toString(), 2, lines.size());
        // The counter takes the "cc:" prefix, the gauge "g:" and the tag "t:"; 7.5 is kept as a
        // decimal.
        assertTrue(lines.get(0), lines.get(0).matches("H" + TIME + "\tKERNEL\tsvc\\.calls\t0\t"
            + "m:resSecs=60&t:pool=r1search&cc:calls=5&g:latency=7\\.5"));
        // the value that is null is left out
        assertTrue(lines.get(1), lines.get(1).matches("H" + TIME + "\tPerfMon\tOS\t0\tcpuUsage=12&osName=Linux"));
    }
}
