package com.ebay.kernel.socketintercept;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Splits a layer-specific property name, "layer.&lt;part&gt;.&lt;part&gt;...&lt;suffix&gt;"
 * (e.g. "layer.DAL.datasource.x.readTimeout"), into its layer parts and its suffix.
 */
final class LayerParser
{
    /** The parts between "layer." and the suffix, e.g. [DAL, datasource, x]. */
    final List<String> m_layerDetail;
    /** The property the name overrides, e.g. "readTimeout". */
    final String m_suffix;

    private LayerParser(List<String> layerDetail, String suffix)
    {
        m_layerDetail = layerDetail;
        m_suffix = suffix;
    }

    /**
     * @param validSuffixes the properties a layer may override
     * @return the parsed name; null when it is not "layer." followed by at least one part and a
     * valid suffix
     */
    static LayerParser parseLayer(String name, Set<String> validSuffixes)
    {
        String prefix = SocketInterceptorPropertyBean.PROP_LAYER_PART
            + SocketInterceptorPropertyBean.PROP_SEPERATOR;
        if (name == null || !name.startsWith(prefix))
        {
            return null;
        }
        // The suffix is after the last separator, e.g. "readTimeout" of
        // "layer.DAL.datasource.x.readTimeout".
        int pos = name.lastIndexOf(SocketInterceptorPropertyBean.PROP_SEPERATOR);
        // pos at or before the prefix's end means no part between "layer." and the suffix, e.g.
        // "layer.readTimeout"; a trailing separator leaves no suffix.
        if (pos <= prefix.length() || pos == name.length() - 1)
        {
            return null;
        }
        String suffix = name.substring(pos + 1);
        if (!validSuffixes.contains(suffix))
        {
            return null;
        }
        List<String> parts = new ArrayList<String>(5);
        // StringTokenizer skips empty parts, so "layer.a..b.readTimeout" gives [a, b].
        StringTokenizer st = new StringTokenizer(name.substring(prefix.length(), pos),
            SocketInterceptorPropertyBean.PROP_SEPERATOR);
        while (st.hasMoreTokens())
        {
            parts.add(st.nextToken());
        }
        // Reached when the middle is only separators, e.g. "layer...readTimeout".
        if (parts.isEmpty())
        {
            return null;
        }
        return new LayerParser(parts, suffix);
    }
}
