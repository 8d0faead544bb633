package com.ebay.af.common.resource;

import com.ebay.kernel.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Object of this class caches data and time format supported by a locale.
 * 
 * <pre>
 * get(Locale) method is used to get this object.
 * </pre>
 * 
 * <pre>
 * Clients need to know java date and time formatting rules.
 * </pre>
 * 
 * <strong>Below are some resource style date formats for en-US.</strong>
 * 
 * <pre>
 * Categary | Style name | Example format
 * ---------------------------------------------
 *         | ShortDate | mm/dd/yyyy
 *   date  | MediumDate| Mmm d, yyyy
 *         | LongDate  | DDD m/d/yy
 *         | FullDate  | D Mmm d, yyyy
 * ---------------------------------------------
 *         | ShortTime | Hh:mm
 *   time  | MediumTime| Hh:mm
 *         | LongTime  | Hh:mm:ss
 * ---------------------------------------------
 * </pre>
 * 
 * <strong>Conversion between resource date format and java patterns.</strong>
 * 
 * <pre>
 *         | m   | MM
 *         | M   | MMM
 *  date   | y   | yy
 *         | Y   | yyyy
 *         | d   | dd
 *         | D   | EEE
 * ---------------------------------------------
 *         | m   | mm
 *  time   | h   | hh (for AM/PM)
 *         |     | HH (any other)
 *         | s   | ss
 * ---------------------------------------------
 * </pre>
 * 
 */
public class DateTimeFormatInfo {
    /**
     * Constructor
     * 
     * @param shortDateFormat see java date format
     * @param mediumDateFormat Mmm d, yyyy
     * @param numericDateFormat dd/mm/yyyy
     * @param numericNoDayDateFormat mm/yyyy
     * @param longDateFormat D m/d/y
     * @param fullDateFormat D Mmm d, yyyy
     * @param fullCompleteDateFormat DDDD Mmmm d, yyyy
     * @param fullNoYearDateFormat D Mmm d
     * @param shortTimeFormat Hh:mm
     * @param shortZoneTimeFormat Hh:mm Z
     * @param mediumTimeFormat Hh:mm:ss
     * @param longTimeFormat Hh:mm:ss Z
     * @param longAmPmTimeFormat hh:mm:ss Z
     */
    public DateTimeFormatInfo(String shortDateFormat, String mediumDateFormat, String numericDateFormat, String numericNoDayDateFormat,
            String longDateFormat, String fullDateFormat, String fullCompleteDateFormat, String fullNoYearDateFormat,
            String shortTimeFormat, String shortZoneTimeFormat, String mediumTimeFormat, String longTimeFormat, String longAmPmTimeFormat) {
        // All values are stored as given; the Manager passes patterns already converted to Java
        // date and time syntax.
        m_shortDateFormat = shortDateFormat;
        m_mediumDateFormat = mediumDateFormat;
        m_numericDateFormat = numericDateFormat;
        m_numericNoDayDateFormat = numericNoDayDateFormat;
        m_longDateFormat = longDateFormat;
        m_fullDateFormat = fullDateFormat;
        m_fullCompleteDateFormat = fullCompleteDateFormat;
        m_fullNoYearDateFormat = fullNoYearDateFormat;
        m_shortTimeFormat = shortTimeFormat;
        m_shortZoneTimeFormat = shortZoneTimeFormat;
        m_mediumTimeFormat = mediumTimeFormat;
        m_longTimeFormat = longTimeFormat;
        m_longAmPmTimeFormat = longAmPmTimeFormat;
    }

    public String getShortDateFormat() {
        return m_shortDateFormat;
    }

    public String getMediumDateFormat() {
        return m_mediumDateFormat;
    }

    public String getNumericDateFormat() {
        return m_numericDateFormat;
    }

    public String getNumericNoDayDateFormat() {
        return m_numericNoDayDateFormat;
    }

    public String getLongDateFormat() {
        return m_longDateFormat;
    }

    public String getFullDateFormat() {
        return m_fullDateFormat;
    }

    public String getFullCompleteDateFormat() {
        return m_fullCompleteDateFormat;
    }

    public String getFullNoYearDateFormat() {
        return m_fullNoYearDateFormat;
    }

    public String getShortTimeFormat() {
        return m_shortTimeFormat;
    }

    public String getShortZoneTimeFormat() {
        return m_shortZoneTimeFormat;
    }

    public String getMediumTimeFormat() {
        return m_mediumTimeFormat;
    }

    public String getLongTimeFormat() {
        return m_longTimeFormat;
    }

    public String getLongAmPmTimeFormat() {
        return m_longAmPmTimeFormat;
    }

    private String m_shortDateFormat;
    private String m_mediumDateFormat;
    private String m_numericDateFormat;
    private String m_numericNoDayDateFormat;
    private String m_longDateFormat;
    private String m_fullDateFormat;
    private String m_fullCompleteDateFormat;
    private String m_fullNoYearDateFormat;

    private String m_shortTimeFormat;
    private String m_shortZoneTimeFormat;
    private String m_mediumTimeFormat;
    private String m_longTimeFormat;
    private String m_longAmPmTimeFormat;

    private static Manager s_manager = new Manager();

    /**
     * Get date time format for a locale
     * 
     * @param locale
     * @return DateTimeFormatInfo which this locale supports
     */
    public static DateTimeFormatInfo get(Locale locale) {
        return s_manager.get(locale);
    }

    /**
     * Singleton manager class maintains one DateTimeFormatInfo defined by one
     * locale
     */
    private static class Manager {
        private Map m_allFormats = new HashMap();

        /**
         * Synchronized so each locale's info is built at most once and then shared by every
         * caller.
         */
        synchronized DateTimeFormatInfo get(Locale locale) {
            DateTimeFormatInfo format = (DateTimeFormatInfo) m_allFormats.get(locale);
            if (format == null) {
                format = create(locale);
                m_allFormats.put(locale, format);
            }
            return format;
        }

        private DateTimeFormatInfo create(Locale locale) {
            ResourceBundle modelResource = PresentationResourceHandler.getResourceBundle(locale);

            // The full date is converted first because the long and full-complete forms are
            // derived from its Java pattern, searching for "EEE" and "MMM".
            String fullDateFormat = covertToJavaDatePattern(PresentationResourceHandler.getFullDateFormat(modelResource));
            String longDateFormat = getLongDateFromFullDate(fullDateFormat);
            String fullCompleteDateFormat = getFullCompleteDateFromFullDate(fullDateFormat);

            return new DateTimeFormatInfo(covertToJavaDatePattern(PresentationResourceHandler.getShortDateFormat(modelResource)),
                    covertToJavaDatePattern(PresentationResourceHandler.getMediumDateFormat(modelResource)),
                    covertToJavaDatePattern(PresentationResourceHandler.getNumericDateFormat(modelResource)),
                    covertToJavaDatePattern(PresentationResourceHandler.getNumericNoDayDateFormat(modelResource)), longDateFormat,
                    fullDateFormat, fullCompleteDateFormat, covertToJavaDatePattern(PresentationResourceHandler.getFullNoYearDateFormat(modelResource)),

                    covertToJavaTimePattern(PresentationResourceHandler.getShortTimeFormat(modelResource)),
                    covertToJavaTimePattern(PresentationResourceHandler.getShortZoneTimeFormat(modelResource)),
                    covertToJavaTimePattern(PresentationResourceHandler.getMediumTimeFormat(modelResource)),
                    covertToJavaTimePattern(PresentationResourceHandler.getLongTimeFormat(modelResource)),
                    covertToJavaTimePattern(PresentationResourceHandler.getLongAmPmTimeFormat(modelResource)));
        }

        /**
         * See class level comment block for the conversion rules
         */
        private static String covertToJavaDatePattern(String eBayPattern) {
            // Characters not listed, including quotes, separators and 'a', are copied unchanged,
            // so quoted literal text containing these letters would also be converted.
            final StringBuilder builder = new StringBuilder(20);

            for (int i = 0; i < eBayPattern.length(); i++) {
                char c = eBayPattern.charAt(i);
                if (c == 'm') {
                    builder.append("MM");
                    continue;
                }

                if (c == 'M') {
                    builder.append("MMM");
                    continue;
                }

                if (c == 'd') {
                    builder.append("dd");
                    continue;
                }

                if (c == 'y') {
                    builder.append("yy");
                    continue;
                }

                if (c == 'Y') {
                    builder.append("yyyy");
                    continue;
                }

                if (c == 'D') {
                    builder.append("EEE");
                    continue;
                }
                builder.append(c);
            }

            return builder.toString();
        }

        /**
         * See class level comment block for the conversion rules
         */
        private static String covertToJavaTimePattern(String eBayPattern) {
            final StringBuilder builder = new StringBuilder(20);

            for (int i = 0; i < eBayPattern.length(); i++) {
                char c = eBayPattern.charAt(i);
                if (c == 'h') {
                    // The choice is made for the whole pattern: any 'a' anywhere gives 12-hour
                    // "hh", otherwise 24-hour "HH". E.g. "h:mm a" becomes "hh:mm a", "h:mm"
                    // becomes "HH:mm".
                    if (eBayPattern.indexOf("a") != -1) {
                        builder.append("hh");
                    } else {
                        builder.append("HH");
                    }
                    continue;
                }

                if (c == 'm') {
                    builder.append("mm");
                    continue;
                }

                if (c == 's') {
                    builder.append("ss");
                    continue;
                }

                builder.append(c);
            }

            return builder.toString();
        }

        private static String getLongDateFromFullDate(String fullDate) {
            // sample 1: fullDate = D Mmm d, y
            // longDate = Mmm d, y
            // sample 2: fullDate = DDDD D Mmm d, yyyy
            // longDate = DDDD Mmm d, yyyy

            // find where day of week format pattern is
            int dayOfWeekStringArg = fullDate.indexOf("EEE");

            // does the full date format contain day of week pattern?
            if (dayOfWeekStringArg == -1) {
                return fullDate;
            }

            // end is just past the first space after the weekday, or at least past its three
            // letters when none follows. E.g. "EEE MMM dd, yyyy" gives end 4 and result "MMM dd,
            // yyyy".
            int end = fullDate.indexOf(" ", dayOfWeekStringArg) + 1;
            // indexOf returning -1 makes end 0, so this floor stops the substring from keeping the
            // weekday.
            if (end < 3 + dayOfWeekStringArg) {
                end = 3 + dayOfWeekStringArg;
            }

            // if day of week pattern appears first in the date format
            // string, we can remove the substring up to after the space
            if (dayOfWeekStringArg == 0) {
                return fullDate.substring(end);
            }

            // start is the last space at or before the weekday, so the space before it is dropped
            // together with the weekday.
            int start = fullDate.lastIndexOf(" ", dayOfWeekStringArg);

            if (start == -1) {
                start = dayOfWeekStringArg;
            }

            // if day of week pattern is near the end of the date format,
            // drop everything from its prefix on
            if (start > fullDate.length() - 5) {
                return fullDate.substring(0, start);
            }

            return fullDate.substring(0, start) + fullDate.substring(end);
        }

        private static String getFullCompleteDateFromFullDate(String fullDate) {
            // sample : fullDate = D Mmm d, y
            // fullCompleteDate = DDDD Mmmm d, yyyy
            String fullCompleteDate = fullDate;

            // expand three-character day of week (Mon) to the full name (Monday)
            fullCompleteDate = StringUtils.replace(fullCompleteDate, "EEE", "EEEE");

            // expand three-character month (Feb) to the full name (February)
            fullCompleteDate = StringUtils.replace(fullCompleteDate, "MMM", "MMMM");

            return fullCompleteDate;
        }
    }
}
