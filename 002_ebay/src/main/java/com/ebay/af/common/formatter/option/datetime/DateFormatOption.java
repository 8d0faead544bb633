/*
 * Defines the eight date format choices of a locale as BaseEnum constants, each with an int id and
 * a name; EmissionInfoDate holds one of them to say which date pattern is to be emitted.
 */
package com.ebay.af.common.formatter.option.datetime;

import com.ebay.kernel.BaseEnum;

/**
 * The date formats of a locale, one per date pattern of
 * {@link com.ebay.af.common.resource.DateTimeFormatInfo}.
 */
public final class DateFormatOption extends BaseEnum {

    private static final long serialVersionUID = 1L;

    /**
     * Ids run from 0 to 7 in declaration order, and the names are the mixed-case words passed to
     * BaseEnum.
     */
    public static final DateFormatOption SHORT = new DateFormatOption(0, "Short");
    public static final DateFormatOption MEDIUM = new DateFormatOption(1, "Medium");
    public static final DateFormatOption NUMERIC = new DateFormatOption(2, "Numeric");
    public static final DateFormatOption NUMERIC_NO_DAY = new DateFormatOption(3, "NumericNoDay");
    public static final DateFormatOption LONG = new DateFormatOption(4, "Long");
    public static final DateFormatOption FULL = new DateFormatOption(5, "Full");
    public static final DateFormatOption FULL_COMPLETE = new DateFormatOption(6, "FullComplete");
    public static final DateFormatOption FULL_NO_YEAR = new DateFormatOption(7, "FullNoYear");

    /**
     * A private constructor in a final class makes these eight constants the only instances.
     */
    private DateFormatOption(int id, String name) {
        super(id, name);
    }
}
