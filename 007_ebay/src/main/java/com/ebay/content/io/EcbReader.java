/*
 * Parses an ECB XML stream into a ContentBundle. readBundle parses with a parser that refuses
 * DOCTYPE declarations, checks the root name, copies the root attributes and turns each child
 * element into content through readContent. readContent recurses: a ContentElement becomes a
 * SimpleContent whose mixed children go through readParts, and any other element name must match
 * an IContent.Type and becomes a ComplexContent holding its child elements. readParts buffers text
 * and CDATA and flushes it through ContentPropertyUtils.parseText when an element starts or the
 * children end, so parts keep document order.
 */
package com.ebay.content.io;

import com.ebay.content.ComplexContent;
import com.ebay.content.ContentBundle;
import com.ebay.content.IContent;
import com.ebay.content.IContentPart;
import com.ebay.content.SimpleContent;
import com.ebay.content.TagContentPart;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * Reads a content bundle in the ECB (".4cb") XML format that {@link EcbWriter} writes.
 * </p>
 * <p>
 * Between the elements of the bundle only elements count; whitespace and comments are skipped.
 * Inside a ContentElement, text (and CDATA) is split into text parts and "{id}" placeholders,
 * and elements become tag parts.
 * </p>
 */
public class EcbReader implements IContentReader {

    @Override
    public ContentBundle readBundle(InputStream in, String name) throws IOException {
        // Parse failures arrive here as IOException naming the bundle.
        Document doc = parse(in, name);
        Element root = doc.getDocumentElement();
        // Any root other than EcbWriter.BUNDLE_ELEMENT is rejected before content is built.
        if (!EcbWriter.BUNDLE_ELEMENT.equals(root.getTagName())) {
            throw new IOException("Not a content bundle: root element is " + root.getTagName() + " in " + name);
        }

        ContentBundle cb = new ContentBundle(name);
        NamedNodeMap attrs = root.getAttributes();
        // All root attributes go onto the bundle, including any named id; the bundle's id comes
        // from the name argument, not the document.
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            cb.setAttribute(attr.getName(), attr.getValue());
        }
        // Only element children are read, so whitespace and comments between contents are skipped.
        for (Element child : childElements(root)) {
            cb.add(readContent(child, name));
        }
        return cb;
    }

    private static Document parse(InputStream in, String name) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            // setFeature throws ParserConfigurationException for a feature the factory does not
            // support, and the catch below turns that into IOException.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Bundles carry no DTD; refusing one keeps external entities out.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(in);
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new IOException("Failed to parse content bundle " + name + ": " + e.getMessage(), e);
        }
    }

    private static IContent readContent(Element element, String name) throws IOException {
        String tag = element.getTagName();
        String id = element.getAttribute(EcbWriter.ID_ATTRIBUTE);
        // DOM getAttribute gives an empty string for a missing attribute, so hasAttribute is what
        // separates a missing id from an empty one.
        if (!element.hasAttribute(EcbWriter.ID_ATTRIBUTE)) {
            throw new IOException("Element " + tag + " without id in " + name);
        }

        // ContentElement is tested before the type lookup, so it never reaches valueOf.
        if (EcbWriter.CONTENT_ELEMENT.equals(tag)) {
            SimpleContent sc = new SimpleContent(id);
            copyAttributes(element, sc);
            sc.addAll(readParts(element));
            return sc;
        }

        IContent.Type type;
        try {
            // valueOf needs an exact, case-sensitive constant name, matching the writer's
            // getType().name(), e.g. "Structure" or "Map".
            type = IContent.Type.valueOf(tag);
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown element " + tag + " in " + name);
        }
        // Simlple is refused as an element name because simple content is only read from
        // ContentElement.
        if (type == IContent.Type.Simlple) {
            throw new IOException("Unknown element " + tag + " in " + name);
        }
        ComplexContent cc = new ComplexContent(id, type);
        copyAttributes(element, cc);
        // Children of a complex content are read recursively; text between them is dropped.
        for (Element child : childElements(element)) {
            cc.add(readContent(child, name));
        }
        return cc;
    }

    private static void copyAttributes(Element element, IContent content) {
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            // The id is already the content's own id, so it is not also stored as an attribute.
            if (EcbWriter.ID_ATTRIBUTE.equals(attr.getName())) {
                continue;
            }
            content.setAttribute(attr.getName(), attr.getValue());
        }
    }

    /**
     * Converts the mixed content of an element into content parts. Adjacent text and CDATA nodes
     * are joined first, so a placeholder is found even when it spans them.
     */
    private static List<IContentPart> readParts(Element element) throws IOException {
        List<IContentPart> parts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    text.append(node.getNodeValue());
                    break;
                case Node.ELEMENT_NODE: {
                    // Pending text is flushed first so it keeps its place ahead of the tag part.
                    flushText(text, parts);
                    Element e = (Element) node;
                    TagContentPart tag = new TagContentPart(e.getTagName());
                    NamedNodeMap attrs = e.getAttributes();
                    for (int j = 0; j < attrs.getLength(); j++) {
                        Attr attr = (Attr) attrs.item(j);
                        // Tag parts keep every attribute, id included, unlike content elements.
                        tag.setAttribute(attr.getName(), attr.getValue());
                    }
                    // Nested elements follow the same rules, so placeholders inside a tag become
                    // parts of that tag.
                    tag.addAll(readParts(e));
                    parts.add(tag);
                    break;
                }
                default:
                    // comments and processing instructions are not content
                    break;
            }
        }
        // Text after the last element is flushed here; "Hello <b>{name}</b>!" gives the parts of
        // "Hello ", a b tag part holding the placeholder, then the parts of "!".
        flushText(text, parts);
        return parts;
    }

    private static void flushText(StringBuilder text, List<IContentPart> parts) throws IOException {
        // An empty buffer adds nothing, so adjacent elements produce no empty text parts.
        if (text.length() > 0) {
            parts.addAll(ContentPropertyUtils.parseText(text.toString()));
            // Clearing lets the same buffer collect the next run of text.
            text.setLength(0);
        }
    }

    /**
     * Element children only, in document order.
     */
    private static List<Element> childElements(Element parent) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }
}
