/*
 * Defines the five time format choices of a locale as BaseEnum constants with an int id and a
 * name; EmissionInfoDate holds one of them.
 */
package com.ebay.af.common.formatter.option.datetime;

import com.ebay.kernel.BaseEnum;

/**
 * The time formats of a locale, one per time pattern of
 * {@link com.ebay.af.common.resource.DateTimeFormatInfo}.
 */
public final class TimeFormatOption extends BaseEnum {

    private static final long serialVersionUID = 1L;

    /**
     * Ids run from 0 to 4 in declaration order.
     */
    public static final TimeFormatOption SHORT = new TimeFormatOption(0, "Short");
    public static final TimeFormatOption SHORT_ZONE = new TimeFormatOption(1, "ShortZone");
    public static final TimeFormatOption MEDIUM = new TimeFormatOption(2, "Medium");
    public static final TimeFormatOption LONG = new TimeFormatOption(3, "Long");
    public static final TimeFormatOption LONG_AM_PM = new TimeFormatOption(4, "LongAmPm");

    /**
     * Private, so these five constants are the only instances.
     */
    private TimeFormatOption(int id, String name) {
        super(id, name);
    }
}
