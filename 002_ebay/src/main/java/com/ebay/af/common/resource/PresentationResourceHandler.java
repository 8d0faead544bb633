package com.ebay.af.common.resource;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Gives access to the presentation resources of a locale: the date and time formats of the site,
 * written in the site's resource style (see {@link DateTimeFormatInfo} for the letters).
 * <p>
 * The resources are the properties bundle "com.ebay.af.common.resource.PresentationResource".
 * A locale without its own bundle uses the closest parent (de_AT uses de) and finally the base
 * bundle, never the JVM's default locale.
 * </p>
 */
public final class PresentationResourceHandler {

    /**
     * Base name of the properties files; a locale's file adds its suffix, e.g.
     * PresentationResource_de.properties in this package.
     */
    public static final String BUNDLE_NAME = "com.ebay.af.common.resource.PresentationResource";

    /**
     * Without this control getBundle tries the JVM default locale's bundle before the base bundle,
     * so a server's default locale would leak into other sites' formats. Only properties files are
     * searched.
     */
    private static final ResourceBundle.Control NO_DEFAULT_LOCALE_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private PresentationResourceHandler() {
    }

    /**
     * @param locale the locale; null means the base bundle
     * @return the presentation resources of the locale
     */
    public static ResourceBundle getResourceBundle(Locale locale) {
        // getBundle rejects a null locale, hence Locale.ROOT for the base bundle. ResourceBundle
        // caches the bundles, and throws MissingResourceException if not even the base bundle
        // exists.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.ROOT : locale,
                PresentationResourceHandler.class.getClassLoader(), NO_DEFAULT_LOCALE_FALLBACK);
    }

    public static String getShortDateFormat(ResourceBundle bundle) {
        // getString throws MissingResourceException when neither the bundle nor any parent has the
        // key; it never returns null.
        return bundle.getString("ShortDateFormat");
    }

    public static String getMediumDateFormat(ResourceBundle bundle) {
        return bundle.getString("MediumDateFormat");
    }

    public static String getNumericDateFormat(ResourceBundle bundle) {
        return bundle.getString("NumericDateFormat");
    }

    public static String getNumericNoDayDateFormat(ResourceBundle bundle) {
        return bundle.getString("NumericNoDayDateFormat");
    }

    public static String getFullDateFormat(ResourceBundle bundle) {
        return bundle.getString("FullDateFormat");
    }

    public static String getFullNoYearDateFormat(ResourceBundle bundle) {
        return bundle.getString("FullNoYearDateFormat");
    }

    public static String getShortTimeFormat(ResourceBundle bundle) {
        return bundle.getString("ShortTimeFormat");
    }

    public static String getShortZoneTimeFormat(ResourceBundle bundle) {
        return bundle.getString("ShortZoneTimeFormat");
    }

    public static String getMediumTimeFormat(ResourceBundle bundle) {
        return bundle.getString("MediumTimeFormat");
    }

    public static String getLongTimeFormat(ResourceBundle bundle) {
        return bundle.getString("LongTimeFormat");
    }

    public static String getLongAmPmTimeFormat(ResourceBundle bundle) {
        return bundle.getString("LongAmPmTimeFormat");
    }
}
