package com.ebay.kernel.cal;

import java.nio.ByteBuffer;
import java.util.TimeZone;

/**
 * The time of day at which a CAL message happened, written in CAL's fixed 11 character form
 * "HH:mm:ss.cc" (hours, minutes, seconds and hundredths of a second, local time), e.g.
 * "09:05:03.27".
 */
public class CalTimeOfDay {

    /** Number of characters written by the putInBuffer methods. */
    public static final int LENGTH = 11;

    private static final long MS_PER_DAY = 24L * 60 * 60 * 1000;

    private long m_time;

    /**
     * A time of day set to now.
     */
    public CalTimeOfDay() {
        m_time = System.currentTimeMillis();
    }

    /**
     * Set the time to now.
     */
    public void now() {
        m_time = System.currentTimeMillis();
    }

    /**
     * @param time milliseconds since the epoch
     */
    public void setTime(long time) {
        m_time = time;
    }

    /**
     * @return milliseconds since the epoch
     */
    public long getTime() {
        return m_time;
    }

    /**
     * @return the time in the form "HH:mm:ss.cc"
     */
    public String asString() {
        StringBuilder buf = new StringBuilder(LENGTH);
        putInBuffer(buf);
        return buf.toString();
    }

    public void putInBuffer(StringBuilder buf) {
        char[] chars = toChars(m_time);
        buf.append(chars);
    }

    /**
     * Writes the 11 characters as ASCII bytes.
     */
    public void putInBuffer(ByteBuffer buf) {
        char[] chars = toChars(m_time);
        for (int i = 0; i < chars.length; i++) {
            // Each char is ASCII, so one byte per char. The buffer needs LENGTH bytes remaining.
            buf.put((byte) chars[i]);
        }
    }

    @Override
    public String toString() {
        return asString();
    }

    private static char[] toChars(long time) {
        // Adds the default zone's offset at this very instant, so daylight saving is applied per
        // message. The default zone is looked up on each call, so changing it takes effect at
        // once.
        long local = time + TimeZone.getDefault().getOffset(time);
        long msOfDay = local % MS_PER_DAY;
        // Java's remainder is negative for times before the epoch. Adding one day keeps msOfDay in
        // 0..86399999, so hours stay 0..23 and every field fits two digits.
        if (msOfDay < 0) {
            msOfDay += MS_PER_DAY;
        }
        // Fields are truncated, not rounded. For example, msOfDay 32703270 gives 27 hundredths, 3
        // seconds, 5 minutes and 9 hours, written as "09:05:03.27".
        int hundredths = (int) ((msOfDay / 10) % 100);
        int seconds = (int) ((msOfDay / 1000) % 60);
        int minutes = (int) ((msOfDay / (60 * 1000)) % 60);
        int hours = (int) (msOfDay / (60 * 60 * 1000));

        char[] chars = new char[LENGTH];
        twoDigits(chars, 0, hours);
        chars[2] = ':';
        twoDigits(chars, 3, minutes);
        chars[5] = ':';
        twoDigits(chars, 6, seconds);
        chars[8] = '.';
        twoDigits(chars, 9, hundredths);
        return chars;
    }

    /**
     * The value must be 0..99; a larger value gives a non-digit first char.
     */
    private static void twoDigits(char[] chars, int index, int value) {
        chars[index] = (char) ('0' + value / 10);
        chars[index + 1] = (char) ('0' + value % 10);
    }
}
