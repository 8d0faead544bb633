package com.ebay.content.io;

import com.ebay.content.ComplexContent;
import com.ebay.content.ContentBundle;
import com.ebay.content.DynamicPlaceHolder;
import com.ebay.content.IContent;
import com.ebay.content.IContentPart;
import com.ebay.content.SimpleContent;
import com.ebay.content.TagContentPart;
import com.ebay.content.TextContentPart;
import com.ebay.kernel.util.xml.IIndenter;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamException;
import com.ebay.kernel.util.xml.XmlStreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * <p>
 * Writes a content bundle in the ECB (".4cb") format, an XML document in UTF-8:
 * </p>
 * <pre>
 * &lt;ContentBundle&gt;
 *  &lt;ContentElement id="title"&gt;Hello &lt;b&gt;{name}&lt;/b&gt;&lt;/ContentElement&gt;
 *  &lt;Structure id="a"&gt;
 *   &lt;ContentElement id="b" translate="no"&gt;...&lt;/ContentElement&gt;
 *  &lt;/Structure&gt;
 *  &lt;List id="x"&gt;&lt;ContentElement id="0"&gt;...&lt;/ContentElement&gt;&lt;/List&gt;
 *  &lt;Map id="m"&gt;&lt;ContentElement id="k"&gt;...&lt;/ContentElement&gt;&lt;/Map&gt;
 * &lt;/ContentBundle&gt;
 * </pre>
 * <p>
 * A complex content is an element named after its type with its id and attributes; a simple
 * content is a "ContentElement" with its attributes (id first) whose mixed content holds its
 * parts: text, tags as elements, and placeholders in their "{id}" form. The indenter lays out
 * the elements of the bundle only; nothing is added inside a ContentElement, where whitespace
 * is part of the content.
 * </p>
 */
public class EcbWriter implements IContentWriter {

    public static final String BUNDLE_ELEMENT = "ContentBundle";
    public static final String CONTENT_ELEMENT = "ContentElement";
    public static final String ID_ATTRIBUTE = "id";

    private final IIndenter m_indenter;

    /**
     * @param indenter layout between the bundle's elements; null writes compact XML
     */
    public EcbWriter(IIndenter indenter) {
        // A null indenter becomes COMPACT, so m_indenter is never null.
        m_indenter = indenter == null ? IIndenter.COMPACT : indenter;
    }

    @Override
    public void writeBundle(OutputStream os, ContentBundle data) throws IOException {
        // The writer is not closed, so os stays open as IContentWriter requires.
        Writer out = new OutputStreamWriter(os, "UTF-8");
        // A new wrapper is made for each call because its suppression flag is state of a single
        // write. Concurrent writeBundle calls on one EcbWriter therefore never share the flag.
        ContentIndenter indenter = new ContentIndenter(m_indenter);
        IXmlStreamWriter writer = new XmlStreamWriter(out, indenter);
        try {
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement(BUNDLE_ELEMENT);
            writeAttributes(writer, data.getAttributes());
            for (IContent child : data.children()) {
                writeContent(writer, indenter, child);
            }
            writer.writeEndElement();
            writer.writeEndDocument();
        } catch (XmlStreamException e) {
            throw new IOException("Failed to write content bundle " + data.getId(), e);
        }
    }

    private static void writeContent(IXmlStreamWriter writer, ContentIndenter indenter, IContent content) {
        if (content instanceof SimpleContent) {
            SimpleContent sc = (SimpleContent) content;
            writer.writeStartElement(CONTENT_ELEMENT);
            writeAttributes(writer, sc.getAttributes());
            // The flag is set only after the start tag and its attributes, so the ContentElement
            // itself is still indented. Inside it, whitespace would become part of the content
            // when read back.
            indenter.m_suppressed = true;
            try {
                writeParts(writer, sc.parts());
                // The end tag is written while suppression is still on, so no whitespace comes
                // before </ContentElement>.
                writer.writeEndElement();
            } finally {
                // The flag is cleared even when writing fails.
                indenter.m_suppressed = false;
            }
        } else if (content instanceof ComplexContent) {
            ComplexContent cc = (ComplexContent) content;
            // The element name is the type constant name, which EcbReader maps back with valueOf.
            writer.writeStartElement(cc.getType().name());
            writer.writeAttribute(ID_ATTRIBUTE, cc.getId());
            writeAttributes(writer, cc.getAttributes());
            for (IContent child : cc.children()) {
                writeContent(writer, indenter, child);
            }
            writer.writeEndElement();
        } else {
            throw new RuntimeException("Unknown element type: " + content.getClass());
        }
    }

    private static void writeParts(IXmlStreamWriter writer, Iterable<IContentPart> parts) {
        for (IContentPart part : parts) {
            if (part instanceof TextContentPart) {
                writer.writeCharacters(((TextContentPart) part).text());
            } else if (part instanceof DynamicPlaceHolder) {
                // A placeholder is written as plain text in its "{id}" form. EcbReader splits it
                // out of the text again.
                writer.writeCharacters(part.toExternal());
            } else if (part instanceof TagContentPart) {
                TagContentPart tag = (TagContentPart) part;
                writer.writeStartElement(tag.getTagName());
                writeAttributes(writer, tag.getAttributes());
                // The parts of a tag are written recursively, with no indentation, because the
                // flag is still set.
                writeParts(writer, tag.parts());
                writer.writeEndElement();
            } else {
                throw new RuntimeException("Unsupported content part: " + part);
            }
        }
    }

    private static void writeAttributes(IXmlStreamWriter writer, Map<String, String> attrs) {
        for (Map.Entry<String, String> attr : attrs.entrySet()) {
            writer.writeAttribute(attr.getKey(), attr.getValue());
        }
    }

    /**
     * Passes indentation on to the configured indenter, except while a ContentElement is written.
     */
    private static final class ContentIndenter implements IIndenter {
        private final IIndenter m_delegate;
        /**
         * The flag is a plain field; it is read and written only by the thread running one
         * writeBundle call.
         */
        boolean m_suppressed;

        ContentIndenter(IIndenter delegate) {
            m_delegate = delegate;
        }

        public void indent(Writer writer, int depth) throws IOException {
            if (!m_suppressed) {
                m_delegate.indent(writer, depth);
            }
        }
    }
}
