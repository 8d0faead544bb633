package com.ebay.af.common.spi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the SPI contributors that make up the PerformanceMonitor report. Contributors
 * are kept in the order they were first added, one per root element name: adding a
 * contributor under a name already present replaces the earlier one in its place.
 */
public final class SpiRegistry
{
    private static final SpiRegistry s_instance = new SpiRegistry();

    private final Map<String, SystemPerformanceInterface> m_spis = new LinkedHashMap<String, SystemPerformanceInterface>();

    private SpiRegistry()
    {
    }

    /**
     * @return the registry
     */
    public static SpiRegistry getInstance()
    {
        return s_instance;
    }

    /**
     * Adds a contributor.
     *
     * @param spi the contributor
     * @throws IllegalArgumentException if spi or its root element name is null
     */
    public synchronized void addSpi(SystemPerformanceInterface spi)
    {
        if (spi == null || spi.getRootElementName() == null)
        {
            throw new IllegalArgumentException("SPI contributor and its root element name are required");
        }
        // Keyed by the name's text. Putting an existing key keeps its original position in the
        // LinkedHashMap, so a replacement reports where the first one did.
        m_spis.put(spi.getRootElementName().getName(), spi);
    }

    /**
     * @return a copy of the registered contributors, in registration order
     */
    public synchronized SystemPerformanceInterface[] getRegisteredSpis()
    {
        // A new array on every call, so callers can iterate it while contributors are added or
        // replaced.
        return m_spis.values().toArray(new SystemPerformanceInterface[m_spis.size()]);
    }
}
