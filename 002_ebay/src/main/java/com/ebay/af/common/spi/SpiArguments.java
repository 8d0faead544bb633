package com.ebay.af.common.spi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * SPI Arguments
 *
 * Properties passed to SPI, keyed by parameter name.
 */
public class SpiArguments extends HashMap<String,String>
{
    /** Argument parameter name for SPI options (spi=...) */
    public static final String ARG_SPI = "spi";

    /** Argument parameter name delimeter */
    public static final String DELIMETER = ",";

    /** Namespace delimeter */
    public static final String NAMESPACE_DELIMETER = ".";

    public SpiArguments()
    {
        super();
    }

    public SpiArguments(Map<String,String> initialArgs)
    {
        super(initialArgs);
    }

    /**
     * Parses the comma separated value of the spi argument and returns the
     * known SPI element names in it.
     * @return Set<String> Set of lower case SPI element names.
     */
    public Set getSpiElementNameExclusions()
    {
        // Result holds lower-cased names that SpiElementName recognises, and is empty when spi is
        // absent or empty. Tokens are not trimmed, so " jvm" keeps its space, and StringTokenizer
        // skips empty tokens as in "a,,b".
        String spiArgs = get(ARG_SPI);
        Set<String> spiElementNames = new HashSet<String>();
        if (spiArgs!=null && spiArgs.length()>0)
        {
            StringTokenizer tokenizer = new StringTokenizer(spiArgs, DELIMETER);
            while (tokenizer.hasMoreTokens())
            {
                String possibility = tokenizer.nextToken().toLowerCase();
                SpiElementName spiElementName = SpiElementName.getSpiElementName(possibility);
                if (spiElementName!=null)
                {
                    spiElementNames.add(possibility);
                }
            }
        }
        return spiElementNames;
    }

    /**
     * Built once per namespace and never invalidated, so later puts into this map don't reach an
     * already cached namespace view.
     */
    private Map<String, SpiArguments> m_cachedNamespaceArgs = new HashMap<String, SpiArguments>();

    public SpiArguments argumentsWithNamespace(String namespace)
    {
        SpiArguments namespaceArgs = null;
        // The cache key is case-sensitive, so "jvm" and "JVM" are built separately even though
        // both match the same parameters.
        SpiArguments cached = m_cachedNamespaceArgs.get(namespace);
        if (cached != null)
        {
            namespaceArgs = cached;
        }
        else
        {
            cached = new SpiArguments();
            // The prefix match ignores case, but the stripped key keeps its original case: for
            // namespace "Jvm", "JVM.Interval" becomes "Interval".
            String test = namespace.toLowerCase() + NAMESPACE_DELIMETER;
            for (Iterator it = keySet().iterator(); it.hasNext();)
            {
                String param = (String) it.next();
                String paramLC = param.toLowerCase();
                if (paramLC.startsWith(test))
                {
                    //add to cached args stripping namespace
                    String withoutNamespace = param.substring(test.length());
                    cached.put(withoutNamespace, get(param));
                }
            }

            m_cachedNamespaceArgs.put(namespace, cached);

            namespaceArgs = cached;
        }
        return namespaceArgs;
    }

    /**
     * Required for Serializable
     */
    private static final long serialVersionUID = 2668381342399191984L;
}
