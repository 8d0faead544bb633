package com.ebay.af.common.spi;

/**
 * A component of a container model (a service, a thread pool, a request processor) whose
 * statistics are read from the container and kept between reports.
 */
public interface SpiModel
{
    /**
     * Reads the current values from the container into this model's statistics.
     *
     * @throws SpiException if the values cannot be read
     */
    void refresh() throws SpiException;

    /**
     * @return the name of this component
     */
    String getName();

    /**
     * @return the JMX domain this component belongs to
     */
    String getDomain();
}
