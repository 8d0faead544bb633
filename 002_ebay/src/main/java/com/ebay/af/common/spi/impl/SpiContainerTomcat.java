/*
 * Adds two Tomcat contributors to the shared SPI registry, one for the thread pool and one for web
 * applications.
 */
package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.SpiRegistry;

public class SpiContainerTomcat implements SpiContainer
{
    public void registerSpiContributors()
    {
        SpiRegistry.getInstance().addSpi(new SpiTomcatThreadPool());
        SpiRegistry.getInstance().addSpi(new SpiTomcatWebApp());
    }
}
