/*
 * Writes the jvmRuntimeModule subtree of the report from the platform MXBeans, read fresh on every
 * call. renderXml opens the root element and adds the VM attributes before any child element. It
 * then writes uptime, heap and non-heap memory through writeMemory, a threads group, the loaded
 * class count, and one element per garbage collector. The arguments are not used.
 */
package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.SpiArguments;
import com.ebay.af.common.spi.SpiElementName;
import com.ebay.af.common.spi.SystemPerformanceInterface;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamUtil;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;

/**
 * Contributes the state of this Java virtual machine: heap and non-heap memory (bytes),
 * threads, loaded classes, uptime (ms) and, per garbage collector, its collections and their
 * time (ms).
 */
public class SpiJvm implements SystemPerformanceInterface
{
    public void renderXml(IXmlStreamWriter xmlWriter, SpiArguments args)
    {
        // The attributes must follow writeStartElement directly, before any child element is
        // written; String.valueOf writes the text "null" where the bean returns null.
        final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        xmlWriter.writeStartElement(getRootElementName().getName());
        xmlWriter.writeAttribute("vmName", String.valueOf(runtime.getVmName()));
        xmlWriter.writeAttribute("vmVersion", String.valueOf(runtime.getVmVersion()));
        // Milliseconds since the JVM started.
        XmlStreamUtil.writeChildElement(xmlWriter, "upTime", runtime.getUptime());

        // Each getter returns its own snapshot, so the heap and non-heap figures are taken at
        // slightly different moments.
        writeMemory(xmlWriter, "heapMemory", ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
        writeMemory(xmlWriter, "nonHeapMemory", ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage());

        final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        xmlWriter.writeStartElement("threads");
        XmlStreamUtil.writeChildElement(xmlWriter, "count", threads.getThreadCount());
        XmlStreamUtil.writeChildElement(xmlWriter, "daemonCount", threads.getDaemonThreadCount());
        XmlStreamUtil.writeChildElement(xmlWriter, "peakCount", threads.getPeakThreadCount());
        // totalStarted counts every thread started since the JVM started, including threads that
        // have ended, so it is at least peakCount.
        XmlStreamUtil.writeChildElement(xmlWriter, "totalStarted", threads.getTotalStartedThreadCount());
        xmlWriter.writeEndElement();

        XmlStreamUtil.writeChildElement(xmlWriter, "loadedClassCount",
                ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());

        // The number of collectors depends on the JVM and its options, so the count of
        // garbageCollector elements varies between hosts.
        for (Iterator<GarbageCollectorMXBean> it = ManagementFactory.getGarbageCollectorMXBeans().iterator(); it.hasNext();)
        {
            final GarbageCollectorMXBean gc = it.next();
            xmlWriter.writeStartElement("garbageCollector");
            xmlWriter.writeAttribute("name", gc.getName());
            XmlStreamUtil.writeChildElement(xmlWriter, "collectionCount", gc.getCollectionCount());
            // The count and the time are cumulative since the JVM started; either is -1 where the
            // collector does not define it.
            XmlStreamUtil.writeChildElement(xmlWriter, "collectionTime", gc.getCollectionTime());
            xmlWriter.writeEndElement();
        }
        // Closes the root element opened after the runtime bean was read.
        xmlWriter.writeEndElement();
    }

    /**
     * Writes one memory element holding used, committed and max, in bytes.
     */
    private static void writeMemory(IXmlStreamWriter xmlWriter, String elementName, MemoryUsage usage)
    {
        xmlWriter.writeStartElement(elementName);
        XmlStreamUtil.writeChildElement(xmlWriter, "used", usage.getUsed());
        XmlStreamUtil.writeChildElement(xmlWriter, "committed", usage.getCommitted());
        // -1 when the maximum is undefined
        XmlStreamUtil.writeChildElement(xmlWriter, "max", usage.getMax());
        xmlWriter.writeEndElement();
    }

    /**
     * This name labels the root element and also selects this contributor by spi=jvmRuntimeModule.
     */
    public SpiElementName getRootElementName()
    {
        return SpiElementName.JVM_RUNTIME_MODULE;
    }
}
