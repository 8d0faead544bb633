/*
 * Holds string tokens the property reader and writer combine into instruction keys and attribute
 * names.
 */
package com.ebay.content.io;

public interface ContentPropertyConstants {
    public static final String L10N_PREFIX = "l10n:";
    public static final String TRANSLATE_TAG = "translate";
    public static final String SORT = "sort";
}
