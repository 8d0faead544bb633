package com.ebay.af.common.spi;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * A set of static utility methods for manipulating JMX
 *  
 */
public class JmxUtils {
    
    /** the MBean ObjectName to access the Tomcat thread pool stats **/
    public static final String TOMCAT_THREAD_POOL_MBEAN = "Catalina:type=Executor,name=DefaultThreadPool";
    
    /** maintain a cache of the server so we don't refind it unecessarily */
    private static ConcurrentMap<String, MBeanServer> s_cachedServersByDomain = 
        new ConcurrentHashMap<String, MBeanServer>();
        
    /** 
     * locate an mbean server that has the specified default domain
     * if the server can be found
     * If the server is cached we'll return it.  If not, we'll look it up and cache it if found
     */
    public static MBeanServer getMBeanServer(String domainName) {
        
        MBeanServer cached = s_cachedServersByDomain.get(domainName);
        
        if (cached == null) {
            // findMBeanServer(null) returns every registered server, so the match is made on
            // default domain alone. If several servers share the domain, the loop does not break,
            // so the last match wins.
            List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
            for (MBeanServer server : servers) {
                String defaultDomain = server.getDefaultDomain();
                // getDefaultDomain() is called on the server, so a null domainName never matches
                // here. ConcurrentHashMap.get already throws NullPointerException on a null key
                // before this point is reached.
                if (defaultDomain.equals(domainName)) {
                    cached = server;
                }
            }
        }
        
        if (cached != null) {
           // putIfAbsent keeps whichever server was cached first when two threads race on a miss.
           // This call may still return the other thread's match on that first call. A miss is
           // never cached, so an unknown domain rescans every registered server on each call.
           s_cachedServersByDomain.putIfAbsent(domainName, cached);
        }
        
        return cached;
    }
    
    public static boolean isDomainAvailable(String domainName) {
        // This triggers the same lookup and caching as getMBeanServer, so a true result also
        // leaves the server cached.
        return (getMBeanServer(domainName) != null);
    }
    
    public static ObjectName newObjectName(String name) {
        try {
            // The checked MalformedObjectNameException is rethrown unchecked. Callers passing a
            // constant such as TOMCAT_THREAD_POOL_MBEAN need no try block.
            return new ObjectName(name);
        } catch (MalformedObjectNameException e) {
           // not recoverable
           throw new SpiRuntimeException(e);
        }        
    }
    
    /** get an attribute and cast it to Integer */
    public static int getIntegerAttribute(
        MBeanServer server, 
        ObjectName objName, 
        String attr
    ) throws SpiException {
        int value;
        try {
            // The result is cast to exactly Integer, so a Long or Short attribute value fails with
            // ClassCastException. A null value fails with NullPointerException. Both are caught
            // below and rethrown as SpiException.
            value = ((Integer)server.getAttribute(objName, attr)).intValue();
        } catch (Exception mbe) {
           // Only the "name" key property is put in the message, so an ObjectName without one
           // reads as name 'null'.
           throw new SpiException("failed to get Attribute with name='" + attr + 
               "' from ObjectName='" + objName.getKeyProperty("name") + "'.", mbe);
        }
        return value;
    }

    /** get an attribute and cast it to Long */
    public static long getLongAttribute(
        MBeanServer server, 
        ObjectName objName, 
        String attr
    ) throws SpiException {
        long value;
        try {
            // The cast is to exactly Long, so an Integer-valued attribute fails here rather than
            // being widened.
            value = ((Long)server.getAttribute(objName, attr)).longValue();
        } catch (Exception mbe) {
           throw new SpiException("failed to get Attribute with name='" + attr + 
               "' from ObjectName='" + objName.getKeyProperty("name") + "'.", mbe);
        }
        return value;
    }
    
}
