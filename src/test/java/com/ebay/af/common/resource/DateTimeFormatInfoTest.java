/*
 * Checks that DateTimeFormatInfo.get returns one cached instance per locale, and that its getters
 * give Java SimpleDateFormat patterns for the German and US locales. It also formats a known
 * calendar with two of these patterns to confirm them. The second test fills a
 * DateTimeFormatInfoHolder with emission requests for two locales and counts the date and time
 * formats it keeps for each.
 */
package com.ebay.af.common.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ebay.af.common.formatter.option.datetime.DateFormatOption;
import com.ebay.af.common.formatter.option.datetime.DateTimeFormatEmissionOption;
import com.ebay.af.common.formatter.option.datetime.TimeFormatOption;
import com.ebay.af.common.model.emission.DateTimeFormatInfoHolder;
import com.ebay.af.common.model.emission.DateTimeFormatInfoHolder.FormatEmissionInfo;
import com.ebay.af.common.model.emission.EmissionInfoDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

import org.junit.Test;

/**
 * Job U2: DateTimeFormatInfo.get(locale) turns the site's resource patterns of the locale into
 * Java date and time patterns, and DateTimeFormatInfoHolder collects per locale the formats to
 * emit.
 */
public class DateTimeFormatInfoTest {

    @Test
    public void localePatternsBecomeJavaPatterns() {
        DateTimeFormatInfo de = DateTimeFormatInfo.get(Locale.GERMANY);
        // assertSame shows that a second lookup for the same locale returns the cached object, not
        // a new one.
        assertSame(de, DateTimeFormatInfo.get(Locale.GERMANY));
        assertEquals("dd.MM.yy", de.getShortDateFormat());
        assertEquals("EEE, dd. MMM yyyy", de.getFullDateFormat());
        assertEquals("dd. MMM yyyy", de.getLongDateFormat());
        assertEquals("EEEE, dd. MMMM yyyy", de.getFullCompleteDateFormat());
        assertEquals("HH:mm", de.getShortTimeFormat());
        assertEquals("hh:mm:ss a z", de.getLongAmPmTimeFormat());

        DateTimeFormatInfo us = DateTimeFormatInfo.get(Locale.US);
        assertEquals("MM/dd/yy", us.getShortDateFormat());
        assertEquals("MMM dd, yyyy", us.getLongDateFormat());

        // Calendar months are zero-based, hence the MARCH constant; the time of day is 14:07:09.
        Calendar day = new GregorianCalendar(2026, Calendar.MARCH, 5, 14, 7, 9);
        // In the US locale the full pattern gives the abbreviated weekday, the abbreviated month,
        // a two-digit day and a four-digit year.
        assertEquals("Thu Mar 05, 2026", new SimpleDateFormat(us.getFullDateFormat(), Locale.US).format(day.getTime()));
        // The medium time pattern uses a 24-hour clock, so hour 14 prints as 14 and not as 02.
        assertEquals("14:07:09", new SimpleDateFormat(us.getMediumTimeFormat(), Locale.US).format(day.getTime()));
    }

    @Test
    public void holderCollectsFormatsToEmitPerLocale() {
        DateTimeFormatInfoHolder holder = new DateTimeFormatInfoHolder();
        DateTimeFormatInfo uk = DateTimeFormatInfo.get(Locale.UK);
        // Two SPECIFIED_FORMAT requests for the UK differ only in the date option and share the
        // SHORT time option.
        holder.put(Locale.UK, uk, new EmissionInfoDate(DateTimeFormatEmissionOption.SPECIFIED_FORMAT,
                DateFormatOption.SHORT, TimeFormatOption.SHORT));
        holder.put(Locale.UK, uk, new EmissionInfoDate(DateTimeFormatEmissionOption.SPECIFIED_FORMAT,
                DateFormatOption.FULL, TimeFormatOption.SHORT));
        holder.put(Locale.US, DateTimeFormatInfo.get(Locale.US), new EmissionInfoDate(DateTimeFormatEmissionOption.ALL_FORMAT,
                DateFormatOption.SHORT, TimeFormatOption.SHORT));

        FormatEmissionInfo ukInfo = holder.getFormatEmissionInfo(Locale.UK);
        assertEquals("dd/MM/yy", ukInfo.getDateTimeFormatInfo().getShortDateFormat());
        // SHORT and FULL give two date formats. The time option is SHORT both times, so only one
        // time format is kept.
        assertEquals(2, count(ukInfo.getDateFormats()));
        assertEquals(1, count(ukInfo.getTimeFormats()));

        FormatEmissionInfo usInfo = holder.getFormatEmissionInfo(Locale.US);
        // ALL_FORMAT gives every format whatever options are passed: 8 date formats and 5 time
        // formats.
        assertEquals(8, count(usInfo.getDateFormats()));
        assertEquals(5, count(usInfo.getTimeFormats()));
    }

    /**
     * Counts by exhausting the iterator. next() sits in the update clause, so the body only
     * counts.
     */
    private static int count(Iterator<?> it) {
        int n = 0;
        for (; it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }
}
