package com.ebay.af.common.formatter.option.datetime;

import com.ebay.kernel.BaseEnum;

/**
 * Which date and time formats are emitted for a locale: all of them, or only the date and time
 * format that were asked for.
 */
public final class DateTimeFormatEmissionOption extends BaseEnum {

    /**
     * Fixed at 1 so serialized options stay readable across compatible changes.
     */
    private static final long serialVersionUID = 1L;

    /** Emit every date and every time format. */
    public static final DateTimeFormatEmissionOption ALL_FORMAT = new DateTimeFormatEmissionOption(0, "AllFormat");

    /** Emit only the requested date and time format. */
    public static final DateTimeFormatEmissionOption SPECIFIED_FORMAT = new DateTimeFormatEmissionOption(1, "SpecifiedFormat");

    /**
     * Private, so ALL_FORMAT and SPECIFIED_FORMAT are the only instances.
     */
    private DateTimeFormatEmissionOption(int id, String name) {
        super(id, name);
    }
}
