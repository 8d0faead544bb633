/*
 * Works like the unknown-container fallback: the anonymous SPI claims the thread pool element
 * name, so the spi argument selects or skips it like a real thread pool contributor, and its only
 * output is one element with explanatory CDATA text and no counters.
 */
package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.SpiArguments;
import com.ebay.af.common.spi.SpiElementName;
import com.ebay.af.common.spi.SpiRegistry;
import com.ebay.af.common.spi.SystemPerformanceInterface;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

/**
 * Contributions for WebSphere Application Servers.
 *
 * Registers a thread pool placeholder stating that SPI is not supported.
 */
public class SpiContainerWas implements SpiContainer
{
    private static final String COMMENT = " SPI is not currently supported for WebSphere!";

    public void registerSpiContributors()
    {
        SystemPerformanceInterface spi = new SystemPerformanceInterface()
        {
            public void renderXml(IXmlStreamWriter xmlWriter, SpiArguments args) {
                // Both the element name and the CDATA prefix come from THREAD_POOL_MODULE, so
                // renaming that constant changes both.
                xmlWriter.writeStartElement(SpiElementName.THREAD_POOL_MODULE.getName());
                xmlWriter.writeCData(SpiElementName.THREAD_POOL_MODULE.getName() + COMMENT);
                xmlWriter.writeEndElement();
            }

            public SpiElementName getRootElementName() {
                return SpiElementName.THREAD_POOL_MODULE;
            }

        };

        SpiRegistry.getInstance().addSpi(spi);
    }

}
