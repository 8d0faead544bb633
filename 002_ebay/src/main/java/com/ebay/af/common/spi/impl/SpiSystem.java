package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.SpiArguments;
import com.ebay.af.common.spi.SpiElementName;
import com.ebay.af.common.spi.SystemPerformanceInterface;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Contributes the state of the host system: operating system, processors and the system load
 * average of the last minute (negative where the platform does not provide it).
 */
public class SpiSystem implements SystemPerformanceInterface
{
    public void renderXml(IXmlStreamWriter xmlWriter, SpiArguments args)
    {
        final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        xmlWriter.writeStartElement(getRootElementName().getName());
        xmlWriter.writeAttribute("os", String.valueOf(os.getName()));
        xmlWriter.writeAttribute("version", String.valueOf(os.getVersion()));
        xmlWriter.writeAttribute("arch", String.valueOf(os.getArch()));
        // Processors available to the JVM, which can be fewer than the machine has and can change
        // while it runs.
        XmlStreamUtil.writeChildElement(xmlWriter, "availableProcessors", os.getAvailableProcessors());
        // Written as text because the value is a double: Double.toString gives e.g. "0.75", or a
        // negative value such as "-1.0" when unavailable.
        XmlStreamUtil.writeChildText(xmlWriter, "systemLoadAverage", Double.toString(os.getSystemLoadAverage()));
        xmlWriter.writeEndElement();
    }

    public SpiElementName getRootElementName()
    {
        return SpiElementName.SYSTEM_MODULE;
    }
}
