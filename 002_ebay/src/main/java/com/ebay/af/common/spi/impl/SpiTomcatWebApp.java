/*
 * Writes the webAppModule subtree from the Tomcat model: a Service element per service, carrying
 * name and domain attributes, and inside it a GlobalRequestProcessor element per connector. Each
 * statistic is wrapped in its own named element, and its toXML writes the content. The arguments
 * are not used.
 */
package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.SpiArguments;
import com.ebay.af.common.spi.SpiElementName;
import com.ebay.af.common.spi.SystemPerformanceInterface;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

/**
 * Contributes the request processing of the Tomcat model: per service, per connector, the
 * requests, errors, processing time, longest request, bytes received and sent, and the number
 * of request processors.
 */
public class SpiTomcatWebApp implements SystemPerformanceInterface
{
    public void renderXml(IXmlStreamWriter xmlWriter, SpiArguments args)
    {
        // The services are fetched before the root element is opened, so an exception thrown here
        // leaves nothing written by this method.
        final TomcatModelService[] services = TomcatModelServer.getInstance().getServices();
        xmlWriter.writeStartElement(getRootElementName().getName());
        for (int i = 0; i < services.length; i++)
        {
            xmlWriter.writeStartElement("Service");
            // writeAttr turns a null value into "", so every Service and processor element carries
            // both attributes.
            SpiTomcatThreadPool.writeAttr(xmlWriter, "name", services[i].getName());
            SpiTomcatThreadPool.writeAttr(xmlWriter, "domain", services[i].getDomain());
            final TomcatModelGlobalRequestProcessor[] processors = services[i].getGlobalRequestProcessors();
            for (int j = 0; j < processors.length; j++)
            {
                final TomcatModelGlobalRequestProcessor rp = processors[j];
                xmlWriter.writeStartElement("GlobalRequestProcessor");
                SpiTomcatThreadPool.writeAttr(xmlWriter, "name", rp.getName());
                // Each statistic needs its start element, its toXML call and its end element in
                // exactly this order, or the nesting of the document breaks.
                xmlWriter.writeStartElement("requestCount");
                rp.getRequestCount().toXML(xmlWriter);
                xmlWriter.writeEndElement();
                xmlWriter.writeStartElement("errorCount");
                rp.getErrorCount().toXML(xmlWriter);
                xmlWriter.writeEndElement();
                xmlWriter.writeStartElement("processingTime");
                rp.getProcessingTime().toXML(xmlWriter);
                xmlWriter.writeEndElement();
                xmlWriter.writeStartElement("maxTime");
                rp.getMaxTime().toXML(xmlWriter);
                xmlWriter.writeEndElement();
                xmlWriter.writeStartElement("bytesReceived");
                rp.getBytesReceived().toXML(xmlWriter);
                xmlWriter.writeEndElement();
                xmlWriter.writeStartElement("bytesSent");
                rp.getBytesSent().toXML(xmlWriter);
                xmlWriter.writeEndElement();
                // Unlike the elements above, this count is not read from the MBean; it comes from
                // processorAdded and processorRemoved.
                xmlWriter.writeStartElement("requestProcessors");
                rp.getProcessorCount().toXML(xmlWriter);
                xmlWriter.writeEndElement();
                xmlWriter.writeEndElement();
            }
            xmlWriter.writeEndElement();
        }
        // Closes the root element after every service has been written.
        xmlWriter.writeEndElement();
    }

    public SpiElementName getRootElementName()
    {
        return SpiElementName.WEB_APP_MODULE;
    }
}
