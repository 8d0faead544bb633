package com.ebay.af.common.model.emission;

import com.ebay.af.common.formatter.option.datetime.DateFormatOption;
import com.ebay.af.common.formatter.option.datetime.DateTimeFormatEmissionOption;
import com.ebay.af.common.formatter.option.datetime.TimeFormatOption;

/**
 * Says which date and time formats of a locale are to be emitted: all formats, or the one date
 * and one time format given here.
 */
public class EmissionInfoDate {
    /**
     * All fields are final and set only in the constructor, so an instance never changes once
     * built.
     */
    private final DateTimeFormatEmissionOption m_emissionOption;
    private final DateFormatOption m_dateFormatOption;
    private final TimeFormatOption m_timeFormatOption;

    /**
     * @param emissionOption ALL_FORMAT, or SPECIFIED_FORMAT for only the two options given
     * @param dateFormatOption the date format wanted
     * @param timeFormatOption the time format wanted
     */
    public EmissionInfoDate(DateTimeFormatEmissionOption emissionOption, DateFormatOption dateFormatOption,
            TimeFormatOption timeFormatOption) {
        // No argument is checked: a null option is stored and returned as given.
        m_emissionOption = emissionOption;
        m_dateFormatOption = dateFormatOption;
        m_timeFormatOption = timeFormatOption;
    }

    public DateTimeFormatEmissionOption getDateTimeFormatEmissionOption() {
        return m_emissionOption;
    }

    public DateFormatOption getDateFormatOption() {
        return m_dateFormatOption;
    }

    public TimeFormatOption getTimeFormatOption() {
        return m_timeFormatOption;
    }
}
