/*
 * Collects, per Locale, one date-time format resource plus the set of date and time format options
 * requested for it. The first put for a locale creates a FormatEmissionInfo holding that locale's
 * DateTimeFormatInfo, and later puts only merge their options into the same entry. Readers then
 * fetch the entry and iterate its option sets.
 */
package com.ebay.af.common.model.emission;

import com.ebay.af.common.formatter.option.datetime.DateFormatOption;
import com.ebay.af.common.formatter.option.datetime.DateTimeFormatEmissionOption;
import com.ebay.af.common.formatter.option.datetime.TimeFormatOption;
import com.ebay.af.common.resource.DateTimeFormatInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class DateTimeFormatInfoHolder {
    private Map<Locale, FormatEmissionInfo> m_allLocales = new HashMap<Locale, FormatEmissionInfo>();

    /**
     * Update the date and time format options associated with a java.util.Locale
     *
     * @param locale a java.util.Locale
     * @param dtFormatInfo a DateTimeFormatInfo
     * @param dtFormatControl a EmissionInfoDate
     */
    public synchronized void put(Locale locale, DateTimeFormatInfo dtFormatInfo, EmissionInfoDate dtFormatControl) {
        // A null control adds nothing, not even an entry, so a locale that only ever got null
        // controls has no entry.
        if (dtFormatControl == null) return;

        FormatEmissionInfo formatInfo = m_allLocales.get(locale);
        if (formatInfo == null) {
            formatInfo = new FormatEmissionInfo(dtFormatInfo, dtFormatControl);
            m_allLocales.put(locale, formatInfo);
        } else {
            // Any dtFormatInfo passed on later calls is ignored; the one stored by the first call
            // stays.
            formatInfo.update(dtFormatControl);
        }
    }

    /**
     * Get FormatEmissionInfo for specified locale
     *
     * @param locale a java.util.Locale
     * @return a FormatEmissionInfo
     */
    public FormatEmissionInfo getFormatEmissionInfo(Locale locale) {
        // Returns null for a locale never put with a non-null control.
        return m_allLocales.get(locale);
    }

    /**
     * This class holds emission info for single Locale.
     */
    public static class FormatEmissionInfo {
        private DateTimeFormatInfo m_dateTimeFormatInfo;
        /**
         * Sets keep each option once, however many requests name it.
         */
        private HashSet<DateFormatOption> m_dateFormats = new HashSet<DateFormatOption>();
        private HashSet<TimeFormatOption> m_timeFormats = new HashSet<TimeFormatOption>();

        private FormatEmissionInfo(DateTimeFormatInfo dtFormatInfo, EmissionInfoDate dtFormatControl) {
            m_dateTimeFormatInfo = dtFormatInfo;
            update(dtFormatControl);
        }

        private void update(EmissionInfoDate dtFormatControl) {
            // ALL_FORMAT adds every listed date and time option; any other setting adds just the
            // one date option and one time option the control carries.
            if (dtFormatControl.getDateTimeFormatEmissionOption() == DateTimeFormatEmissionOption.ALL_FORMAT) {
                m_dateFormats.addAll( DateFormatOption.getList(DateFormatOption.class) );
                m_timeFormats.addAll( TimeFormatOption.getList(TimeFormatOption.class) );
            } else {
                m_dateFormats.add(dtFormatControl.getDateFormatOption());
                m_timeFormats.add(dtFormatControl.getTimeFormatOption());
            }
        }

        public DateTimeFormatInfo getDateTimeFormatInfo() {
            return m_dateTimeFormatInfo;
        }

        public Iterator<DateFormatOption> getDateFormats() {
            return m_dateFormats.iterator();
        }

        public Iterator<TimeFormatOption> getTimeFormats() {
            return m_timeFormats.iterator();
        }
    }
}
