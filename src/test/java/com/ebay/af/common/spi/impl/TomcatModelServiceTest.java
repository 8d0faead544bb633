/*
 * Registers attribute-map MBeans under Tomcat-style object names in a new MBeanServer: one for a
 * service, one for a thread pool and one for a global request processor. discoverTomcatServices
 * should find the service and attach the pool and the processor to it by connector name. The
 * thread pool is then refreshed three times while the test changes its busy count. This checks
 * that the pool keeps the current value and the low and high water marks across refreshes.
 */
package com.ebay.af.common.spi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * The Tomcat model that the SPI thread-pool and request reports read: services, thread pools and
 * request processors found through Tomcat's MBeans, and their statistics kept across refreshes.
 */
public class TomcatModelServiceTest
{
    @Test
    public void discoversTomcatMBeansAndKeepsThreadPoolRange() throws Exception
    {
        // Each thread pool asks for the container type, whose detection looks in the platform
        // MBeanServer (default domain "DefaultDomain").
        ManagementFactory.getPlatformMBeanServer();
        // A server apart from the platform one, so that only the beans registered below are found.
        MBeanServer server = MBeanServerFactory.newMBeanServer("TomcatModelServiceTest");
        // The service bean needs no attributes. Its name, Catalina, appears both as the domain and
        // as the serviceName key.
        server.registerMBean(new Attributes(), new ObjectName("Catalina:type=Service,serviceName=Catalina"));
        Attributes pool = new Attributes();
        pool.m_values.put("currentThreadsBusy", Integer.valueOf(3));
        pool.m_values.put("currentThreadCount", Integer.valueOf(10));
        // Tomcat quotes connector names in its object names.
        server.registerMBean(pool, new ObjectName("Catalina:type=ThreadPool,name=\"http-nio-8080\""));
        Attributes requests = new Attributes();
        requests.m_values.put("requestCount", Integer.valueOf(4));
        server.registerMBean(requests, new ObjectName("Catalina:type=GlobalRequestProcessor,name=\"http-nio-8080\""));

        TomcatModelService[] services = TomcatModelService.discoverTomcatServices(server);
        assertEquals(1, services.length);
        assertEquals("Catalina", services[0].getName());
        // The connector is looked up by its unquoted name, although the object name holds it in
        // quotes.
        TomcatModelThreadPool threadPool = services[0].getThreadPool("http-nio-8080");
        assertNotNull(threadPool);
        assertNotNull(services[0].getGlobalRequestProcessor("http-nio-8080"));

        // The busy count goes 3, then 7, then 5. The last value is the current one, 3 is the low
        // water mark and 7 is the high one.
        threadPool.refresh();
        pool.m_values.put("currentThreadsBusy", Integer.valueOf(7));
        threadPool.refresh();
        pool.m_values.put("currentThreadsBusy", Integer.valueOf(5));
        threadPool.refresh();

        assertEquals(5, threadPool.getCurrentThreadsBusy().getCurrent());
        assertEquals(3, threadPool.getCurrentThreadsBusy().getLowWaterMark());
        assertEquals(7, threadPool.getCurrentThreadsBusy().getHighWaterMark());
        // The thread count stays at 10 because the test never changes it.
        assertEquals(10, threadPool.getThreadCount().getCurrent());
    }

    /** An MBean whose attributes are whatever the test puts in the map. */
    public static class Attributes implements DynamicMBean
    {
        /**
         * Package-private so the test can change attribute values between refreshes.
         */
        final Map<String, Object> m_values = new HashMap<String, Object>();

        /**
         * A missing attribute throws AttributeNotFoundException rather than returning null.
         */
        public Object getAttribute(String attribute) throws AttributeNotFoundException
        {
            if (!m_values.containsKey(attribute))
            {
                throw new AttributeNotFoundException(attribute);
            }
            return m_values.get(attribute);
        }

        public void setAttribute(Attribute attribute)
        {
            m_values.put(attribute.getName(), attribute.getValue());
        }

        /**
         * The bulk getters and setters answer with empty lists, and invoke does nothing.
         */
        public AttributeList getAttributes(String[] attributes)
        {
            return new AttributeList();
        }

        public AttributeList setAttributes(AttributeList attributes)
        {
            return new AttributeList();
        }

        public Object invoke(String actionName, Object[] params, String[] signature)
        {
            return null;
        }

        public MBeanInfo getMBeanInfo()
        {
            // No attributes, constructors, operations or notifications are described. The server
            // needs only a non-null info to register the bean.
            return new MBeanInfo(Attributes.class.getName(), "test attributes", null, null, null, null);
        }
    }
}
