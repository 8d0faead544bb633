package com.ebay.configuration.console;

import com.ebay.kernel.context.AppBuildConfig;

import javax.servlet.http.HttpServletRequest;

/**
 * Header place holder of the console page: names the pool, its type and the database
 * environment this server runs against, so an operator sees at once which deployment the page
 * comes from.
 */
public final class OdbPlaceHolder implements PlaceHolder
{
    private static final OdbPlaceHolder s_instance = new OdbPlaceHolder();

    private OdbPlaceHolder()
    {
    }

    public static OdbPlaceHolder getInstance()
    {
        return s_instance;
    }

    /**
     * @return e.g. "Pool: v3core, Pool type: dev, DB environment: qa", leaving out values that
     *         are not set; null when none is set
     */
    public String getContent(HttpServletRequest request)
    {
        AppBuildConfig config = AppBuildConfig.getInstance();
        StringBuilder sb = new StringBuilder();
        append(sb, "Pool", config.getPoolName());
        append(sb, "Pool type", config.getPoolType());
        append(sb, "DB environment", config.getDbEnv());
        // Null rather than an empty string when pool name, pool type and DB environment are all
        // blank.
        return (sb.length() == 0) ? null : sb.toString();
    }

    private static void append(StringBuilder sb, String label, String value)
    {
        // Blank values are skipped and others trimmed, so ", " appears only between two shown
        // items.
        if (value == null || value.trim().length() == 0)
        {
            return;
        }
        if (sb.length() > 0)
        {
            sb.append(", ");
        }
        sb.append(label).append(": ").append(value.trim());
    }
}
