/*
 * Fans out SAX events: each ContentHandler callback is forwarded unchanged to every registered
 * handler, so one parse can feed several consumers at once. Handlers sit in a HashSet, so adding
 * the same handler twice registers it once, and the order in which handlers see an event is not
 * defined. An exception from one handler ends that callback's loop, so handlers not yet reached
 * miss that event.
 */
package com.ebay.configuration.console.helper;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ContentHandlerTee implements ContentHandler {
    /**
     * Membership follows the handlers' equals and hashCode.
     */
    private final Set<ContentHandler> m_handlers = new HashSet<ContentHandler>();

    public void addHandler(final ContentHandler contentHandler) {
        // Handlers should be added before parsing begins; one added during a parse sees only the
        // events that follow, with unbalanced start and end calls.
        m_handlers.add(contentHandler);
    }

    public void characters(final char[] chars, final int start, final int length) throws SAXException {
        for(final ContentHandler contentHandler : m_handlers) {
            // Every handler receives the same array and range. Under SAX the parser may reuse that
            // buffer, so a handler that keeps the characters must copy them.
            contentHandler.characters(chars, start, length);
        }
    }

    public void endDocument() throws SAXException {
        for(final ContentHandler contentHandler : m_handlers) {
            contentHandler.endDocument();
        }
    }

    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        for(final ContentHandler contentHandler : m_handlers) {
            contentHandler.endElement(uri, localName, qName);
        }
    }

    public void endPrefixMapping(final String prefix) throws SAXException {
        for(final ContentHandler contentHandler : m_handlers) {
            contentHandler.endPrefixMapping(prefix);
        }
    }

    public void ignorableWhitespace(final char[] chars, final int start, final int length) throws SAXException {
        for(final ContentHandler contentHandler : m_handlers) {
            contentHandler.ignorableWhitespace(chars, start, length);
        }
    }

    public void processingInstruction(final String target, final String data) throws SAXException {
        for(final ContentHandler contentHandler : m_handlers) {
            contentHandler.processingInstruction(target, data);
        }
    }

    public void setDocumentLocator(final Locator locator) {
        // All handlers share the one Locator, which SAX treats as valid only during the parse.
        for(final ContentHandler contentHandler : m_handlers) {
            contentHandler.setDocumentLocator(locator);
        }
    }

    public void skippedEntity(final String name) throws SAXException {
        for (final ContentHandler contentHandler : m_handlers) {
            contentHandler.skippedEntity(name);
        }
    }

    public void startDocument() throws SAXException {
        for (final ContentHandler contentHandler : m_handlers) {
            contentHandler.startDocument();
        }
    }

    public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
        // The same Attributes object goes to each handler. SAX lets the parser reuse it after the
        // callback returns, so handlers must copy any values they keep.
        for (final ContentHandler contentHandler : m_handlers) {
            contentHandler.startElement(uri, localName, qName, atts);
        }
    }

    public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
        for (final ContentHandler contentHandler : m_handlers) {
            contentHandler.startPrefixMapping(prefix, uri);
        }
    }
}
