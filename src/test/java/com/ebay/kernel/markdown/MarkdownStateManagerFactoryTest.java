/*
 * Registers one four-host PoolManager with MarkdownStateManagerFactory and checks three things.
 * Its states are mirrored into the configuration bean. An operator's update of that bean reaches
 * the manager, and a state the manager does not accept is vetoed. The markdown status page lists
 * only the hosts in alert. The pool is a single static instance, so state set by one test is still
 * there in the next.
 */
package com.ebay.kernel.markdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.configuration.ConfigurationHelper;
import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.util.xml.IIndenter;
import com.ebay.kernel.util.xml.XmlStreamWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job M6: a markdown state manager registered with MarkdownStateManagerFactory has its states
 * mirrored into the dynamic config bean "com.ebay.kernel.Markdown" ("&lt;manager&gt;.&lt;id&gt;"),
 * an operator's change of that bean marks the resource up or down in the manager (unknown
 * states are vetoed), and the markdown status page lists the alerts.
 */
public class MarkdownStateManagerFactoryTest {

    /**
     * Attributes in this category are named "<manager name>.<host>", for example "testpool.hostA".
     */
    private static final String CATEGORY = "com.ebay.kernel.Markdown";

    private static PoolManager s_pool;

    @BeforeClass
    public static void register() {
        s_pool = new PoolManager("hostA", "hostB", "hostC", "hostD");
        // Done once before all tests; the name "testpool" becomes the attribute prefix and the
        // subsystem name on the status page.
        MarkdownStateManagerFactory.registerManager(s_pool, "testpool");
    }

    private static Object configValue(String host) throws ConfigurationException {
        return ConfigurationManager.getInstance().getAttributeValue(CATEGORY, "testpool." + host);
    }

    @Test
    public void stateChangeIsMirroredIntoConfigBean() throws Exception {
        // No host has been marked down yet, so the bean still holds the "Up" that the constructor
        // gave every host.
        assertEquals("Up", configValue("hostA"));

        // This goes through set(), which notifies the listeners; the test expects the mirrored
        // value to change right away and for hostA alone.
        s_pool.markDownManually(new HostId("hostA"));

        assertEquals("Down", configValue("hostA"));
        assertEquals("Up", configValue("hostB"));
    }

    @Test
    public void operatorChangeOfConfigBeanDrivesManager() throws Exception {
        // The value has spaces and is in lower case, yet the manager and the bean are both
        // expected to end up holding "Down".
        ConfigurationHelper.getInstance().updateConfigurationAttributes(CATEGORY, attrs("testpool.hostB", " down "));

        assertEquals("Down", s_pool.m_states.get(new HostId("hostB")));
        assertEquals("Down", configValue("hostB"));

        try {
            // "Broken" is neither Up nor Down, and isAllowedState accepts only "Maintenance", so
            // the update must fail with a ConfigurationException.
            ConfigurationHelper.getInstance().updateConfigurationAttributes(CATEGORY, attrs("testpool.hostB", "Broken"));
            fail("a state the manager does not allow must be vetoed");
        } catch (ConfigurationException expected) {
            // vetoed
        }
        // The vetoed update leaves both the manager and the bean at the earlier value.
        assertEquals("Down", s_pool.m_states.get(new HostId("hostB")));
        assertEquals("Down", configValue("hostB"));
    }

    @Test
    public void statusPageListsAlerts() throws Exception {
        s_pool.markDownManually(new HostId("hostC"));

        // The status page is looked up in the component registry by the name "MarkdownStatus".
        IComponentStatusXml page = (IComponentStatusXml) Registration.getComponent("MarkdownStatus").getComponent();
        StringWriter out = new StringWriter();
        // The COMPACT indenter writes no whitespace between elements, so the contains checks below
        // can match tags that are joined together; with an empty parameter map the root is
        // expected to show display_mode "alerts".
        page.renderXml(new XmlStreamWriter(out, IIndenter.COMPACT), Collections.<String, String>emptyMap());
        String xml = out.toString();

        assertTrue(xml, xml.startsWith("<MarkdownState_Root display_mode=\"alerts\">"));
        assertTrue(xml, xml.contains("<MarkdownState_Subsystem name=\"testpool\"><displayName><![CDATA[Test pool]]></displayName>"));
        assertTrue(xml, xml.contains("<MarkdownState id=\"hostC\" alert=\"true\" config_id=\"" + CATEGORY + "\"><status><![CDATA[Down]]></status>"));
        // hostD is never changed from "Up", so its snapshot is not an alert and it must not appear
        // in the alerts view.
        assertFalse(xml, xml.contains("\"hostD\""));
    }

    private static ConfigurationAttributeList attrs(String name, String value) {
        ConfigurationAttributeList list = new ConfigurationAttributeList();
        list.add(new ConfigurationAttribute(name, value));
        return list;
    }

    /** Resource id: a host name; every host has an administrative state. */
    static final class HostId implements IMarkdownStateId {
        final String m_host;

        HostId(String host) {
            m_host = host;
        }

        public String getStringId() {
            return m_host;
        }

        public boolean isAdminState() {
            return true;
        }

        /**
         * Equality and the hash depend only on the host name, so a fresh HostId("hostB") finds the
         * entry stored in m_states.
         */
        public boolean equals(Object o) {
            return o instanceof HostId && ((HostId) o).m_host.equals(m_host);
        }

        public int hashCode() {
            return m_host.hashCode();
        }
    }

    /** A pool of hosts, each Up, Down or in "Maintenance"; anything not Up is an alert. */
    static final class PoolManager implements IMarkdownStateManager<HostId> {
        /**
         * Single calls on the synchronized wrapper are atomic, but iterating it needs the map's
         * lock, as states() takes; insertion order keeps the hosts in constructor order.
         */
        final Map<HostId, String> m_states = Collections.synchronizedMap(new LinkedHashMap<HostId, String>());
        /**
         * set() can loop over the listeners while another thread adds one, without a
         * ConcurrentModificationException.
         */
        private final List<IMarkdownStateListener> m_listeners = new CopyOnWriteArrayList<IMarkdownStateListener>();

        PoolManager(String... hosts) {
            for (String host : hosts) {
                m_states.put(new HostId(host), "Up");
            }
        }

        /**
         * The display name appears as "Test pool" on the status page; putAll replaces the
         * constructor's states with any values loaded from the configuration.
         */
        public void init(IMarkdownStateManagerInitCtx<HostId> ctx) {
            ctx.setDisplayName("Test pool");
            m_states.putAll(ctx.getLoadedConfigValues());
        }

        public void addListener(IMarkdownStateListener listener) {
            m_listeners.add(listener);
        }

        private List<MarkdownStateSnapshot> states(boolean alertsOnly) {
            List<MarkdownStateSnapshot> result = new ArrayList<MarkdownStateSnapshot>();
            synchronized (m_states) {
                for (Map.Entry<HostId, String> e : m_states.entrySet()) {
                    MarkdownStateSnapshot s = snapshot(e.getKey(), e.getValue());
                    if (!alertsOnly || s.isAlert()) {
                        result.add(s);
                    }
                }
            }
            return result;
        }

        private static MarkdownStateSnapshot snapshot(HostId id, String status) {
            // A host is an alert whenever its status is not exactly "Up", so both "Down" and
            // "Maintenance" count.
            return new MarkdownStateSnapshot(id, status, null, !"Up".equals(status), false, new HashMap<String, String>());
        }

        public Collection<MarkdownStateSnapshot> getAllKnownStates() {
            return states(false);
        }

        /**
         * This and getAdminAndAlertStates return every host, the same list as getAllKnownStates.
         */
        public Collection<MarkdownStateSnapshot> getAdminStates() {
            return states(false);
        }

        public Collection<MarkdownStateSnapshot> getAdminAndAlertStates() {
            return states(false);
        }

        public Collection<MarkdownStateSnapshot> getAlerts() {
            return states(true);
        }

        /**
         * Only hosts already in m_states are valid: "hostA" is, "hostE" is not. parseId, by
         * contrast, accepts any string.
         */
        public boolean isValidId(String id) {
            return m_states.containsKey(new HostId(id));
        }

        public HostId parseId(String id) {
            return new HostId(id);
        }

        /**
         * Only "Maintenance" returns true; "Up", "Down" and "Broken" all return false here.
         */
        public boolean isAllowedState(HostId id, String state) {
            return "Maintenance".equals(state);
        }

        public void markUpManually(HostId id) {
            set(id, "Up");
        }

        public void markDownManually(HostId id) {
            set(id, "Down");
        }

        public void changeState(HostId id, String state) {
            set(id, state);
        }

        private void set(HostId id, String status) {
            // The map is updated before the listeners are told, so a listener that reads the
            // manager sees the new state; each listener gets its own snapshot.
            m_states.put(id, status);
            for (IMarkdownStateListener l : m_listeners) {
                l.notifyOnStateChange(this, snapshot(id, status));
            }
        }
    }
}
