package com.ebay.af.common.spi.stat;

/**
 * The unit of a statistic's values, written as the "unit" attribute of the statistic element.
 */
public final class Unit
{
    /** Values that fit in an int, such as thread counts */
    public static final Unit INTEGER = new Unit("integer");

    /** Values that need a long, such as counters and times */
    public static final Unit LONG = new Unit("long");

    private final String m_name;

    /**
     * The constructor is private, so INTEGER and LONG are the only units and can be compared with
     * ==.
     */
    private Unit(String name)
    {
        m_name = name;
    }

    /**
     * @return the name of this unit
     */
    public String getName()
    {
        return m_name;
    }

    public String toString()
    {
        return m_name;
    }
}
