package com.ebay.configuration.console.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the top-level declarations (templates, variables, parameters, keys, attribute sets,
 * decimal formats) of the component status stylesheets, so that they can be placed inside
 * ValidateInternals.xsl in place of its &lt;$$VI_INCLUDES$$&gt; marker. Each parsed stylesheet
 * is added to the text returned by {@link #toStating()}.
 *
 * Left out are: a template matching "/" (ValidateInternals.xsl owns the page), declarations that
 * must stand at the top of a stylesheet or only concern a whole stylesheet (import, include,
 * output, strip-space, preserve-space, namespace-alias), anything not in the XSLT namespace,
 * and a declaration equal in kind, name, match and mode to one already collected. The namespaces
 * declared on a stylesheet's root are declared again on each declaration taken from it.
 */
public class ValidateInternalsXslFilter
{
    private static final String XSL_NAMESPACE = "http://www.w3.org/1999/XSL/Transform";

    /**
     * Local names of the top-level XSLT elements that are copied; any other child of the root is
     * skipped.
     */
    private static final Set<String> s_keptDeclarations = new HashSet<String>();

    static
    {
        s_keptDeclarations.add("template");
        s_keptDeclarations.add("variable");
        s_keptDeclarations.add("param");
        s_keptDeclarations.add("key");
        s_keptDeclarations.add("attribute-set");
        s_keptDeclarations.add("decimal-format");
    }

    private final SAXParserFactory m_parserFactory;
    private final StringBuilder m_result = new StringBuilder();
    /**
     * Keys ("kind|name|match|mode") of declarations taken from earlier parse calls; a later
     * stylesheet repeating one has it dropped.
     */
    private final Set<String> m_seenDeclarations = new HashSet<String>();

    /**
     * @throws ParserConfigurationException if no namespace-aware SAX parser is available
     * @throws SAXException if the parser cannot be set up
     */
    public ValidateInternalsXslFilter() throws ParserConfigurationException, SAXException
    {
        m_parserFactory = SAXParserFactory.newInstance();
        m_parserFactory.setNamespaceAware(true);
        m_parserFactory.setValidating(false);
        // Stylesheets are read as they are; nothing outside them is fetched.
        m_parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        m_parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Fail now rather than at the first parse.
        m_parserFactory.newSAXParser();
    }

    /**
     * Reads one stylesheet and adds its top-level declarations. The stream is not closed.
     *
     * @throws SAXException if the stylesheet is not well-formed XML; nothing of it is added then
     */
    public void parse(InputStream is) throws IOException, SAXException
    {
        SAXParser parser;
        try
        {
            // ParserConfigurationException is wrapped so that callers handle only SAXException and
            // IOException.
            parser = m_parserFactory.newSAXParser();
        }
        catch (ParserConfigurationException e)
        {
            throw new SAXException(e);
        }
        DeclarationCollector collector = new DeclarationCollector();
        parser.parse(is, collector);
        // Merged only after parse returned, so a stylesheet that fails part way adds neither text
        // nor keys.
        m_result.append(collector.m_collected);
        m_seenDeclarations.addAll(collector.m_newKeys);
    }

    /**
     * @return the declarations collected so far, as XML text
     */
    public String toStating()
    {
        return m_result.toString();
    }

    private static String attr(Attributes atts, String name)
    {
        // Only attributes without a namespace are read; a missing one gives "", and trimming makes
        // " / " match "/".
        String value = atts.getValue("", name);
        return (value == null) ? "" : value.trim();
    }

    /**
     * SAX handler that copies the wanted children of the root element into text.
     */
    private final class DeclarationCollector extends DefaultHandler
    {
        private final StringBuilder m_collected = new StringBuilder();
        /**
         * Keys taken from this stylesheet, checked too, so a repeat inside one stylesheet is also
         * dropped.
         */
        private final Set<String> m_newKeys = new HashSet<String>();
        /** Namespaces declared on (or before) the root element. */
        private final Map<String, String> m_rootNamespaces = new LinkedHashMap<String, String>();
        /** Namespaces declared on the element whose start comes next. */
        private final Map<String, String> m_pendingNamespaces = new LinkedHashMap<String, String>();
        /**
         * 1 while in the root element, 2 in a top-level declaration, more inside one.
         */
        private int m_depth;
        /** Receives the events of the declaration being copied; null when none is. */
        private ContentHandlerToString m_current;

        @Override
        public void startPrefixMapping(String prefix, String uri)
        {
            // The default namespace cannot be written as a prefixed declaration; stylesheets of
            // component pages do not use one.
            if (prefix != null && prefix.length() != 0)
            {
                m_pendingNamespaces.put(prefix, uri);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException
        {
            m_depth++;
            Map<String, String> declared = new LinkedHashMap<String, String>(m_pendingNamespaces);
            // Prefix mappings belong only to this element; clearing keeps them off the next one.
            m_pendingNamespaces.clear();
            if (m_depth == 1)
            {
                // The root is not copied; its namespaces are kept to be declared on every copied
                // declaration.
                m_rootNamespaces.putAll(declared);
                return;
            }
            // Inside a copied declaration everything nested is copied, whatever its namespace,
            // with the namespaces it declares itself.
            if (m_current != null)
            {
                declare(declared);
                m_current.startElement(uri, localName, nameOf(qName, localName), qualified(atts));
                return;
            }
            if (m_depth != 2 || !XSL_NAMESPACE.equals(uri) || !s_keptDeclarations.contains(localName))
            {
                return;
            }
            String match = attr(atts, "match");
            if ("template".equals(localName) && "/".equals(match))
            {
                return;
            }
            // A named template gives "template|foo||" and one with match="row" mode="x" gives
            // "template||row|x"; absent attributes stay empty fields.
            String key = localName + '|' + attr(atts, "name") + '|' + match + '|' + attr(atts, "mode");
            if (m_seenDeclarations.contains(key) || !m_newKeys.add(key))
            {
                return;
            }
            m_current = new ContentHandlerToString();
            // Declarations on the element itself come second, so they win over the root's for the
            // same prefix.
            Map<String, String> inScope = new LinkedHashMap<String, String>(m_rootNamespaces);
            inScope.putAll(declared);
            declare(inScope);
            m_current.startElement(uri, localName, nameOf(qName, localName), qualified(atts));
        }

        private void declare(Map<String, String> namespaces) throws SAXException
        {
            for (Map.Entry<String, String> ns : namespaces.entrySet())
            {
                m_current.startPrefixMapping(ns.getKey(), ns.getValue());
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (m_current != null)
            {
                m_current.endElement(uri, localName, nameOf(qName, localName));
                // Depth 2 is the copied declaration itself ending; its text is kept and copying
                // stops.
                if (m_depth == 2)
                {
                    m_collected.append(m_current.toString());
                    m_current = null;
                }
            }
            // Decremented only after the check, so the depth above still refers to the element
            // being closed.
            m_depth--;
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            if (m_current != null)
            {
                m_current.characters(ch, start, length);
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length)
        {
            if (m_current != null)
            {
                m_current.ignorableWhitespace(ch, start, length);
            }
        }

        private String nameOf(String qName, String localName)
        {
            // The local name is used when a parser reports no qualified name; any prefix is lost
            // then.
            return (qName == null || qName.length() == 0) ? localName : qName;
        }

        /**
         * Attributes as given, with a local name standing in where a parser reports no
         * qualified name.
         */
        private Attributes qualified(final Attributes atts)
        {
            // A copy is made only if some attribute lacks a qualified name; otherwise the
            // attributes pass unchanged.
            for (int i = 0; i < atts.getLength(); i++)
            {
                String q = atts.getQName(i);
                if (q == null || q.length() == 0)
                {
                    org.xml.sax.helpers.AttributesImpl copy = new org.xml.sax.helpers.AttributesImpl();
                    for (int j = 0; j < atts.getLength(); j++)
                    {
                        copy.addAttribute(atts.getURI(j), atts.getLocalName(j),
                                          nameOf(atts.getQName(j), atts.getLocalName(j)),
                                          atts.getType(j), atts.getValue(j));
                    }
                    return copy;
                }
            }
            return atts;
        }
    }
}
