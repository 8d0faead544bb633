package com.ebay.kernel.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Static string helpers: literal replace, split, join, time and stack-trace formatting.
 */
public final class StringUtils {

	/** Pattern of {@link #timeToString(long)}, in the default time zone. */
	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	private StringUtils() {
	}

	/**
	 * Replaces every occurrence of <code>from</code> in <code>str</code> by <code>to</code>,
	 * literally (no regular expressions), scanning left to right without rescanning replaced
	 * text: replace("aaa", "a", "aa") gives "aaaaaa".
	 *
	 * @return str itself when str is null, from is null or empty, or from does not occur;
	 *         a null <code>to</code> removes the occurrences
	 */
	public static String replace(String str, String from, String to) {
		// An empty from is returned unchanged, which also rules out an endless loop of zero-length
		// matches.
		if (str == null || from == null || from.length() == 0) {
			return str;
		}
		int pos = str.indexOf(from);
		if (pos < 0) {
			return str;
		}
		String replacement = (to == null) ? "" : to;
		StringBuilder sb = new StringBuilder(str.length() + 16);
		int start = 0;
		while (pos >= 0) {
			sb.append(str, start, pos).append(replacement);
			// Searching resumes after the replaced text, so a "to" that contains "from" is never
			// rescanned.
			start = pos + from.length();
			pos = str.indexOf(from, start);
		}
		sb.append(str, start, str.length());
		return sb.toString();
	}

	/**
	 * Splits the string at each delimiter. Empty pieces are dropped, so "a,,b" gives [a, b] and
	 * "" gives an empty list.
	 *
	 * @param str the text to split; null gives an empty list
	 * @param delim the separator character
	 * @param trim true to trim white space from each piece (a piece that is then empty is dropped)
	 * @return a new modifiable list of the pieces, in order
	 */
	public static List<String> splitStr(String str, char delim, boolean trim) {
		List<String> result = new ArrayList<String>();
		if (str == null) {
			return result;
		}
		int start = 0;
		int len = str.length();
		// The <= lets a trailing delimiter produce one last empty piece, which is then dropped:
		// "a," gives [a].
		while (start <= len) {
			int end = str.indexOf(delim, start);
			if (end < 0) {
				end = len;
			}
			// Without the trim flag, " a " is kept as it is, and only truly empty pieces are
			// dropped.
			String piece = str.substring(start, end);
			if (trim) {
				piece = piece.trim();
			}
			if (piece.length() > 0) {
				result.add(piece);
			}
			start = end + 1;
		}
		return result;
	}

	/**
	 * Joins the string forms of the items with the separator between them: join([a, b], ", ")
	 * gives "a, b"; no items give "". A null item is written as "null".
	 */
	public static String join(Iterable<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		if (items == null) {
			return "";
		}
		Iterator<?> it = items.iterator();
		while (it.hasNext()) {
			// Items go through StringBuilder.append(Object), and a null separator is written as
			// "null".
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * Formats a time in milliseconds since the epoch as "yyyy-MM-dd HH:mm:ss.SSS" in the
	 * default time zone. 0 is formatted like any other time (1970-01-01 in UTC).
	 */
	public static String timeToString(long time) {
		// SimpleDateFormat is not thread safe, so each call makes its own.
		return new SimpleDateFormat(TIME_PATTERN).format(new Date(time));
	}

	/**
	 * @return true if both are null or a.equals(b)
	 */
	public static boolean sameObject(Object a, Object b) {
		if (a == null) {
			return b == null;
		}
		// This uses a's equals, so when the two types differ, the result follows a's class.
		return a.equals(b);
	}

	/**
	 * @return the full printed stack trace of t (with its causes), or "&lt;null exception&gt;"
	 */
	public static String getStackTrace(Throwable t) {
		return StackTrace.getStackTrace(t);
	}

	/**
	 * Serializes the throwable to text: its full printed stack trace, causes included.
	 */
	public static String serializeStackTrace(Throwable t) {
		// This gives the same text as getStackTrace.
		return StackTrace.getStackTrace(t);
	}

	/**
	 * Gives the number as at least two digits, zero padded: 0 gives "00", 7 gives "07",
	 * 24 gives "24", 123 gives "123". Negative numbers are not padded.
	 */
	public static String getPaddedName(int index) {
		// Only 0 to 9 get a leading zero; -5 stays "-5".
		if (index >= 0 && index < 10) {
			return "0" + index;
		}
		return Integer.toString(index);
	}
}
