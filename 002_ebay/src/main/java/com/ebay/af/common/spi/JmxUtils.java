/*
 * Locates JMX MBean servers registered with the platform MBeanServerFactory and reads numeric
 * attributes from them, turning JMX failures into the package's SPI exceptions. getMBeanServer
 * selects a server by its default domain and memoizes it in a static map, and
 * getDefaultMBeanServer wraps it to return null instead of throwing. findMBeanServer and
 * isDomainAvailable instead scan every domain a server reports, so they can match a server whose
 * default domain differs. The attribute getters take a server and an ObjectName, which
 * newObjectName can build, and cast the value to the boxed type they return.
 */
package com.ebay.af.common.spi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JmxUtils {

    /**
     * MBean Server name where thread pool information is available in GBeans.
     */
    public static final String G3_THREAD_PAYLOAD_GBEAN = "geronimo:J2EEServer=geronimo,ServiceModule=org.apache.geronimo.framework/rmi-naming/3.*,name=DefaultThreadPool,*";
    public static final String G3_MIN_POOL_SIZE_ATTR = "minPoolSize";
    public static final String G3_MAX_POOL_SIZE_ATTR = "maxPoolSize";

    /**
     * Keyed by the requested default domain and filled only on a successful lookup, so a domain
     * that was not found is searched again on each call.
     */
    private static Map<String,MBeanServer> s_cachedServersByDomain = new HashMap<String,MBeanServer>();

    /**
     * Returns an MBeanServer that has the specified default domain.
     * @param withDefaultDomain
     * @return MBeanServer with the specified default domain.
     */
    public static MBeanServer getMBeanServer(String withDefaultDomain) throws SpiRuntimeException {
        // A cache hit skips the scan entirely, so a server found once keeps being returned for
        // that domain from then on.
        MBeanServer cached = s_cachedServersByDomain.get(withDefaultDomain);
        if (cached==null) { //not already cached
            // Passing null asks the factory for every registered server regardless of agent id;
            // the loop does not break, so if several servers share the default domain the last one
            // listed wins.
            List servers = MBeanServerFactory.findMBeanServer(null);
            for (Iterator it=servers.iterator();it.hasNext();) {
                MBeanServer server = (MBeanServer)it.next();
                String defaultDomain = server.getDefaultDomain();
                if (defaultDomain.equals(withDefaultDomain)) {
                    cached = server;
                }
            }
        }
        if (cached==null) {
            throw new SpiRuntimeException("MBeanServer with domain='" + withDefaultDomain + "' could not be located.");
        }
        // Put again on every successful call, including cache hits, where it stores the same
        // server it just read.
        s_cachedServersByDomain.put(withDefaultDomain, cached);
        return cached;
    }

    /**
     * Same as above, except doesnt throw.
     * @param forDomain
     * @return MBeanServer with the specified default domain, or null if none is found.
     */
    public static MBeanServer getDefaultMBeanServer(String forDomain) {
        MBeanServer server = null;
        try {
            // Any SpiRuntimeException, including the not-found case, is swallowed and leaves
            // server null.
            server = getMBeanServer(forDomain);
        } catch (SpiRuntimeException e) {
        }
        return server;
    }

    public static MBeanServer findMBeanServer(String domainName)
    {
        List<MBeanServer> servers = (List<MBeanServer>) MBeanServerFactory.findMBeanServer(null);

        if (servers != null && !servers.isEmpty())
        {
            for (MBeanServer server : servers)
            {
                // getDomains lists the domains of the MBeans currently registered in the server,
                // so a domain matches only once some MBean uses it; the first server containing it
                // is returned, and a null domainName throws NullPointerException as soon as there
                // is a domain to compare.
                String[] domains = server.getDomains();
                for (String domain : domains)
                {
                    if (domainName.equals(domain))
                    {
                        return server;
                    }
                }
            }
        }

        return null;
    }

    public static boolean isDomainAvailable(String domainName)
    {
        // Same scan as findMBeanServer, reporting only whether a match exists.
        List<MBeanServer> servers = (List<MBeanServer>) MBeanServerFactory.findMBeanServer(null);

        if (servers != null && !servers.isEmpty())
        {
            for (MBeanServer server : servers)
            {
                String[] domains = server.getDomains();
                for (String domain : domains)
                {
                    if (domainName.equals(domain))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static ObjectName newObjectName(String name) {
        try {
            // The checked MalformedObjectNameException is rewrapped as SpiRuntimeException, which
            // needs no throws clause here; pattern names with wildcards, like the GBean constant,
            // are accepted by ObjectName.
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
            throw new SpiRuntimeException(e);
        }
    }

    public static int getIntegerAttribute(MBeanServer server, ObjectName objName, String attr) throws SpiException {
        try {
            // The catch also covers a ClassCastException when the attribute is not an Integer and
            // a NullPointerException when it is null; each becomes an SpiException whose message
            // names only the ObjectName's name key property, printed as null if that key is
            // absent.
            return ((Integer)server.getAttribute(objName, attr)).intValue();
        } catch (Exception mbe) {
            throw new SpiException("failed to get Attribute with name='" + attr + "' from ObjectName='" + objName.getKeyProperty("name") + "'.", mbe);
        }
    }

    public static long getLongAttribute(MBeanServer server, ObjectName objName, String attr) throws SpiException {
        try {
            // Same as getIntegerAttribute but the attribute must be a Long; an Integer-valued
            // attribute fails the cast instead of being widened.
            return ((Long)server.getAttribute(objName, attr)).longValue();
        } catch (Exception mbe) {
            throw new SpiException("failed to get Attribute with name='" + attr + "' from ObjectName='" + objName.getKeyProperty("name") + "'.", mbe);
        }
    }
}
