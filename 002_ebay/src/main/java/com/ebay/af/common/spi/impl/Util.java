package com.ebay.af.common.spi.impl;

import javax.management.ObjectName;

/**
 * Helpers for the Tomcat model.
 */
final class Util
{
    private Util()
    {
    }

    /**
     * Normalizes a connector name taken from an ObjectName key property. Tomcat quotes the
     * names of its connectors (name="http-nio-8080") in the ThreadPool and GlobalRequestProcessor
     * MBeans and in the worker property of the RequestProcessor MBeans, so the same connector
     * only matches once the quotes are removed.
     *
     * @param name the key property value, may be null
     * @return the name without quotes, or null for null
     */
    static String fixConnectorName(String name)
    {
        if (name == null)
        {
            return null;
        }
        String fixed = name.trim();
        // Only a value with a quote at both ends is unquoted; a bare name such as http-nio-8080,
        // or one with a lone quote, is returned just trimmed.
        if (fixed.length() >= 2 && fixed.charAt(0) == '"' && fixed.charAt(fixed.length() - 1) == '"')
        {
            try
            {
                fixed = ObjectName.unquote(fixed);
            }
            catch (IllegalArgumentException e)
            {
                // unquote rejects a quoted value with bad escapes inside, such as a backslash
                // before the closing quote; then just the outer quotes are dropped.
                fixed = fixed.substring(1, fixed.length() - 1);
            }
        }
        return fixed;
    }
}
