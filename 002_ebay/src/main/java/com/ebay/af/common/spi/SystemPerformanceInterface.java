package com.ebay.af.common.spi;

import com.ebay.kernel.util.xml.IXmlStreamWriter;

/**
 * A contributor to the SPI (System Performance Interface) report. Each registered
 * contributor writes one subtree, rooted at the element named by
 * {@link #getRootElementName()}, into the PerformanceMonitor document.
 */
public interface SystemPerformanceInterface
{
    /**
     * Writes this contributor's subtree.
     *
     * @param xmlWriter stream to write to
     * @param args the arguments of this contributor, namespace prefix removed
     */
    void renderXml(IXmlStreamWriter xmlWriter, SpiArguments args);

    /**
     * The name of the root element written by renderXml; it also selects the contributor
     * (spi=name) and names its argument namespace (name.param).
     */
    SpiElementName getRootElementName();
}
