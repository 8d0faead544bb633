package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.SpiArguments;
import com.ebay.af.common.spi.SpiElementName;
import com.ebay.af.common.spi.SystemPerformanceInterface;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

/**
 * Contributes the container thread pools of the Tomcat model: per service, per connector
 * thread pool, the busy threads and the thread count (current, low, high and time-weighted
 * mean).
 */
public class SpiTomcatThreadPool implements SystemPerformanceInterface
{
    public void renderXml(IXmlStreamWriter xmlWriter, SpiArguments args)
    {
        // getInstance refreshes the model when the SPI refresh interval has passed.
        final TomcatModelService[] services = TomcatModelServer.getInstance().getServices();
        xmlWriter.writeStartElement(getRootElementName().getName());
        for (int i = 0; i < services.length; i++)
        {
            // One Service element per service, each with one ThreadPool per pool; no services
            // leave the root element empty.
            xmlWriter.writeStartElement("Service");
            writeAttr(xmlWriter, "name", services[i].getName());
            writeAttr(xmlWriter, "domain", services[i].getDomain());
            final TomcatModelThreadPool[] pools = services[i].getThreadPools();
            for (int j = 0; j < pools.length; j++)
            {
                xmlWriter.writeStartElement("ThreadPool");
                writeAttr(xmlWriter, "name", pools[j].getName());
                // toXML writes the statistic inside this wrapper, so the start and end must stay
                // paired around it.
                xmlWriter.writeStartElement("currentThreadsBusy");
                pools[j].getCurrentThreadsBusy().toXML(xmlWriter);
                xmlWriter.writeEndElement();
                xmlWriter.writeStartElement("currentThreadCount");
                pools[j].getThreadCount().toXML(xmlWriter);
                xmlWriter.writeEndElement();
                xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();
        }
        xmlWriter.writeEndElement();
    }

    public SpiElementName getRootElementName()
    {
        return SpiElementName.THREAD_POOL_MODULE;
    }

    static void writeAttr(IXmlStreamWriter xmlWriter, String name, String value)
    {
        // An attribute value cannot be null, so a missing name or domain is written as an empty
        // string. SpiTomcatWebApp uses this too.
        xmlWriter.writeAttribute(name, value == null ? "" : value);
    }
}
