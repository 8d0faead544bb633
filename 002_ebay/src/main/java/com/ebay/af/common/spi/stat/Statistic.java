package com.ebay.af.common.spi.stat;

import com.ebay.kernel.util.xml.IXmlStreamWriter;

/**
 * A named value of an SPI model, collected over time.
 */
public interface Statistic
{
    /**
     * @return the name of this statistic, also its element name
     */
    String getName();

    /**
     * @return the name of the unit of this statistic
     */
    String getUnit();

    /**
     * @return the time of the last update
     */
    long getLastSampleTime();

    /**
     * Writes this statistic as one element.
     *
     * @param xmlWriter stream to write to
     */
    void toXML(IXmlStreamWriter xmlWriter);
}
