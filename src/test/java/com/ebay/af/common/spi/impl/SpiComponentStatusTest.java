package com.ebay.af.common.spi.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.component.Registration;
import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.initialization.ParallelInitializationContext;
import com.ebay.kernel.util.xml.IIndenter;
import com.ebay.kernel.util.xml.XmlStreamWriter;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * S8: the SPI report, started by SpiImplInitializer and rendered by the registered "SPI"
 * component status through SpiBuilder.
 */
public class SpiComponentStatusTest
{
    @Test
    public void initializerRegistersSpiStatusThatRendersSelectedContributors()
    {
        // The container detection looks for the MBeanServer of default domain "DefaultDomain".
        ManagementFactory.getPlatformMBeanServer();
        // The initializer runs directly with a fresh context and registers the component status
        // named SPI that is read below.
        SpiImplInitializer.getInitializable().doInitialize(new ParallelInitializationContext());

        IComponentStatusXml status = (IComponentStatusXml) Registration.getComponent("SPI").getComponent();
        Map<String, String> props = new HashMap<String, String>();
        // The spi property lists the contributors to render, separated by commas. Contributors not
        // listed, such as the system module, are left out.
        props.put("spi", "JvmRuntimeModule,threadPoolModule");
        XmlStreamWriter writer = new XmlStreamWriter(new StringWriter(), new IIndenter.Pretty());
        status.renderXml(writer, props);
        String xml = writer.toString();

        // The report's root element is PerformanceMonitor, and the detected container is one of
        // its attributes.
        assertTrue(xml, xml.startsWith("<PerformanceMonitor"));
        String container = ContainerTypeEnum.getDetectedContainerType().getName();
        assertTrue(xml, xml.contains("container=\"" + container + "\""));
        // selected: the JVM contributor with the heap in use, and the container's thread pools
        assertTrue(xml, xml.contains("<jvmRuntimeModule"));
        assertTrue(xml, xml.contains("<heapMemory>"));
        assertTrue(xml, xml.contains("<threadPoolModule"));
        // not selected
        assertFalse(xml, xml.contains("<systemModule"));
        // Contributor output is nested inside the Server element, so it comes before the closing
        // tag of Server.
        assertTrue(xml, xml.indexOf("<jvmRuntimeModule") < xml.indexOf("</Server>"));
        assertTrue(xml, xml.trim().endsWith("</PerformanceMonitor>"));
    }
}
