/*
 * Fallback container contribution that registers a single placeholder SPI under the thread pool
 * element name. Rendering it writes no statistics, only a thread pool element whose CDATA text
 * says the container type could not be detected, so the report still shows a thread pool entry.
 */
package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.SpiArguments;
import com.ebay.af.common.spi.SpiElementName;
import com.ebay.af.common.spi.SpiRegistry;
import com.ebay.af.common.spi.SystemPerformanceInterface;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

public class SpiContainerUnknown implements SpiContainer {

    private static final String COMMENT = " SPI does not exist- Failed to detect Container Type!";
    public void registerSpiContributors()
    {
        SystemPerformanceInterface spi = new SystemPerformanceInterface()
        {
            public void renderXml(IXmlStreamWriter xmlWriter, SpiArguments args) {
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
