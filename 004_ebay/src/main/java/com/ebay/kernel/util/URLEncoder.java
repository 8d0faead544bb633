package com.ebay.kernel.util;

/**
 * URLEncoder is deprecated; it delegates to FastURLEncoder.
 */
@Deprecated
public class URLEncoder {
    /**
     * Encodes the string using the default encoding.
     */
    public static String encode(String unencoded) {
        // Passes null as the charset; choosing the default is left to FastURLEncoder.
        return FastURLEncoder.encode(unencoded, null);
    }

    public static String encode(String unencoded, String charSet) {
        return FastURLEncoder.encode(unencoded, charSet);
    }
}
