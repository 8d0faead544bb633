package com.ebay.af.common.spi.impl;

/**
 * The SPI contributions of one kind of web container.
 */
public interface SpiContainer
{
    /**
     * Adds this container's contributors to the SpiRegistry.
     */
    void registerSpiContributors();
}
