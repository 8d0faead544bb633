package com.ebay.kernel.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP helpers that need no servlet container.
 */
public final class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * Parses a query string such as "id=a.b&amp;x=1&amp;x=2" into a map from each parameter
	 * name to all its values in order ({x=[1, 2]}). Names and values are URL-decoded
	 * ("+" is a space, "%XX" a byte). Pairs keep their first-seen order; empty pairs
	 * ("a=1&amp;&amp;b=2") are skipped.
	 *
	 * @param queryString the text after "?", without it; null or "" gives an empty map
	 * @throws IllegalArgumentException if a pair has no "="
	 */
	public static Map<String, String[]> parseQueryString(String queryString) {
		Map<String, String[]> result = new LinkedHashMap<String, String[]>();
		if (queryString == null || queryString.length() == 0) {
			return result;
		}
		int start = 0;
		int len = queryString.length();
		// The loop runs one step past a trailing '&'. With "a=1&", start reaches len, the empty
		// last pair is skipped, and start then passes len.
		while (start <= len) {
			int end = queryString.indexOf('&', start);
			if (end < 0) {
				end = len;
			}
			if (end > start) {
				String pair = queryString.substring(start, end);
				// The pair splits at the first '=' only, so "a=b=c" gives the value "b=c" and "a="
				// gives "".
				int eq = pair.indexOf('=');
				if (eq < 0) {
					throw new IllegalArgumentException("Parameter without '=': " + pair);
				}
				// Decoding happens after splitting, so an encoded "%26" or "%3D" stays inside its
				// name or value.
				String name = URLDecoder.decode(pair.substring(0, eq));
				String value = URLDecoder.decode(pair.substring(eq + 1));
				String[] old = result.get(name);
				String[] values;
				if (old == null) {
					values = new String[] { value };
				} else {
					values = new String[old.length + 1];
					System.arraycopy(old, 0, values, 0, old.length);
					values[old.length] = value;
				}
				result.put(name, values);
			}
			start = end + 1;
		}
		return result;
	}
}
