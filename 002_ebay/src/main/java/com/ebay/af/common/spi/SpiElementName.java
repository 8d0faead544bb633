package com.ebay.af.common.spi;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the root elements of the SPI contributors. A name selects a contributor in the
 * spi=name1,name2 argument and prefixes its own arguments (name.param); both lookups ignore case.
 */
public final class SpiElementName
{
    /**
     * Must stay above the constants: static fields initialize in textual order, and each
     * constructor puts itself into this map, which would otherwise still be null.
     */
    private static final Map<String, SpiElementName> s_byLowerCaseName = new HashMap<String, SpiElementName>();

    /** Java virtual machine: memory, threads, class loading, uptime */
    public static final SpiElementName JVM_RUNTIME_MODULE = new SpiElementName("jvmRuntimeModule");

    /** Operating system: processors and load */
    public static final SpiElementName SYSTEM_MODULE = new SpiElementName("systemModule");

    /** Container thread pools */
    public static final SpiElementName THREAD_POOL_MODULE = new SpiElementName("threadPoolModule");

    /** Container request processing (requests, errors, times, bytes) */
    public static final SpiElementName WEB_APP_MODULE = new SpiElementName("webAppModule");

    private final String m_name;

    private SpiElementName(String name)
    {
        m_name = name;
        // Keys are lower case, so two names differing only in case would overwrite each other; the
        // last one constructed wins.
        s_byLowerCaseName.put(name.toLowerCase(), this);
    }

    /**
     * @return the element name
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Finds a name regardless of case.
     *
     * @param name element name
     * @return the matching name, or null if there is none
     */
    public static SpiElementName getSpiElementName(String name)
    {
        if (name == null)
        {
            // A null name finds nothing rather than failing in toLowerCase.
            return null;
        }
        return s_byLowerCaseName.get(name.toLowerCase());
    }

    public String toString()
    {
        return m_name;
    }
}
