package com.ebay.af.common.spi.impl;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.lang.management.ManagementFactory;

/**
 * Chooses the container contributions for the detected web container.
 */
public class SpiContainerFactory
{
    private static final Logger s_logger = Logger.getInstance(SpiContainerFactory.class);

    /**
     * Tomcat, and the Geronimo/WAS CE servers that embed it, publish the Tomcat MBeans that
     * the Tomcat model reads. Jetty publishes none of them: its model is then empty. An
     * undetected container gets the placeholder that says so.
     *
     * @return the contributions for the detected container
     */
    public SpiContainer loadContainerSpi()
    {
        ContainerTypeEnum type;
        try
        {
            // Tomcat registers its MBeans in the platform MBeanServer (default domain
            // "DefaultDomain"), which the detection looks up; where nothing has created it yet
            // the lookup would fail instead of finding no Tomcat.
            ManagementFactory.getPlatformMBeanServer();
            type = ContainerTypeEnum.getDetectedContainerType();
        }
        catch (RuntimeException e)
        {
            // Only runtime exceptions are caught; a failed detection counts as no container, and
            // the report still gets the placeholder.
            s_logger.log(LogLevel.WARN, "Container type detection failed", e);
            type = ContainerTypeEnum.UNKNOWN;
        }

        // A null type is undetected too. Every other type, Jetty included, gets the Tomcat
        // contributions.
        if (type == null || type == ContainerTypeEnum.UNKNOWN)
        {
            return new SpiContainerUnknown();
        }
        return new SpiContainerTomcat();
    }
}
