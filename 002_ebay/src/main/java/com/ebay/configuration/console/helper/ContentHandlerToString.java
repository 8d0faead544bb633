/*
 * Serializes SAX events back into XML text held in memory. Element, character and document events
 * go to an XmlStreamWriter over a StringWriter, and toString returns the text produced so far.
 * Namespace declarations from startPrefixMapping are buffered and written as xmlns attributes on
 * the next start element, because SAX reports them before the element they belong to. Processing
 * instructions, the locator and end-of-mapping events are dropped, and a skipped entity throws.
 */
package com.ebay.configuration.console.helper;

import com.ebay.kernel.util.xml.IIndenter;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ContentHandlerToString implements ContentHandler {
    private final IXmlStreamWriter m_xmlWriter;
    /**
     * Holds mappings reported since the last start element. It is emptied each time an element
     * takes them as attributes.
     */
    private final List<PrefixStart> m_prefixes = new ArrayList<PrefixStart>();

    private static class PrefixStart {
        final String prefix;
        final String uri;

        public PrefixStart(final String prefix, final String uri) {
            this.prefix = prefix;
            this.uri = uri;
        }
    }

    public ContentHandlerToString() {
        // 16384 is only the starting capacity of the StringWriter buffer, which grows as needed.
        this(new XmlStreamWriter(new StringWriter(16384), IIndenter.COMPACT));
    }

    private ContentHandlerToString(final IXmlStreamWriter xmlStreamWriter) {
        m_xmlWriter = xmlStreamWriter;
    }

    public void characters(final char[] chars, final int start, final int len) {
        m_xmlWriter.writeCharacters(chars, start, len);
    }

    public void endDocument() throws SAXException {
        m_xmlWriter.writeEndDocument();
    }

    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // The name arguments are ignored and the writer closes its innermost open element, so the
        // events must arrive balanced.
        m_xmlWriter.writeEndElement();
    }

    public void endPrefixMapping(final String prefix) throws SAXException {

    }

    public void ignorableWhitespace(final char[] chars, final int start, final int len) {
        // Ignorable whitespace is written as ordinary text, so formatting whitespace from the
        // source stays in the output.
        m_xmlWriter.writeCharacters(chars, start, len);
    }

    public void processingInstruction(final String target, final String data) throws SAXException {


    }

    public void setDocumentLocator(final Locator locator) {

    }

    public void skippedEntity(final String name) throws SAXException { throw new RuntimeException("not implemented!"); }

    public void startDocument() throws SAXException {
        m_xmlWriter.writeStartDocument();
    }

    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
        // Elements and attributes are written by qualified name, keeping the input's prefixes.
        // Under SAX the qName can be empty when the parser does not report qualified names.
        m_xmlWriter.writeStartElement(qName);
        for (final PrefixStart prefix : m_prefixes) {
            // An empty prefix declares the default namespace as plain xmlns. Otherwise the
            // attribute is xmlns:prefix, so ("x", "urn:a") becomes xmlns:x="urn:a".
            m_xmlWriter.writeAttribute(prefix.prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix.prefix, prefix.uri);
        }
        // Clearing here attaches each declaration to one element only, the first element started
        // after it was reported.
        m_prefixes.clear();
        for (int i = 0; i < attributes.getLength(); i++) {
            final String attrQualifiedName = attributes.getQName(i);
            final String attrValue = attributes.getValue(i);
            m_xmlWriter.writeAttribute(attrQualifiedName, attrValue);
        }
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        m_prefixes.add(new PrefixStart(prefix, uri));
    }

    @Override
    public String toString() {
        return m_xmlWriter.toString();
    }
}
