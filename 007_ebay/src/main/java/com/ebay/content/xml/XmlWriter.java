/*
 * Serializes the raw SAX events from XmlDomToRawSaxGenerator into the IXmlStreamWriter given at
 * construction. An element start writes the tag and all its attributes, and an element end closes
 * it. Text, CDATA and comments are written with their data, while document start and doctype write
 * nothing. Checked XmlStreamExceptions are rethrown as RuntimeExceptions with the same message so
 * they can pass through the handler interface. The start and end of an element named
 * ContentElement also set and clear the flag in the current thread's XmlWriteCtx.
 */
package com.ebay.content.xml;

import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.kernel.util.xml.XmlStreamException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class XmlWriter implements IXmlRawSaxHandler {
    private final IXmlStreamWriter m_writer;

    /**
     * Denotes whether we are writing inside a "<ContentElement>".
     */
    boolean m_insideContentElement;

    public XmlWriter(IXmlStreamWriter w) {
        m_writer = w;
    }

    public void flush() throws XmlStreamException {
        m_writer.flush();
    }

    public void endDocument(Document doc) {
        try {
            m_writer.writeEndDocument();
        } catch (XmlStreamException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void endElement(Element node) {
        m_writer.writeEndElement();
        // Matching is by exact tag name, and getTagName includes any prefix, so a prefixed name
        // such as x:ContentElement does not change the flag.
        if (node.getTagName().equals("ContentElement")) {
            XmlWriteCtx.ctx().setInsideContentElement(false);
        }
    }

    public void handleCData(CDATASection cdata) {
        try {
            m_writer.writeCData(cdata.getData());
        } catch (XmlStreamException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void handleComment(Comment comment) {
        try {
            m_writer.writeComment(comment.getData());
        } catch (XmlStreamException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void handleDocType(DocumentType doctype) {
    }

    public void handleText(Text text) {
        try {
            char[] ch = text.getData().toCharArray();
            m_writer.writeCharacters(ch, 0, ch.length);
        } catch (XmlStreamException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void startDocument(Document doc) {
    }

    public void startElement(Element node) {
        try {
            // Attributes must follow the start tag and come before any child content, which is why
            // they are written here rather than in a later event.
            m_writer.writeStartElement(node.getTagName());
            writeAttributes(node);
            if (node.getTagName().equals("ContentElement")) {
                XmlWriteCtx.ctx().setInsideContentElement(true);
            }
        } catch (XmlStreamException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public boolean genEvents(Element node) {
        return false;
    }

    private void writeAttributes(Element element) throws XmlStreamException {
        if (element == null) {
            return;
        }
        if (!element.hasAttributes()) {
            return;
        }
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            // getNodeName gives the qualified name, so prefixed attributes are written with their
            // prefix as they appear on the element.
            m_writer.writeAttribute(attr.getNodeName(), attr.getValue());

        }

    }

    public void processingInstruction(ProcessingInstruction pi) {
        // Written raw with a single space between target and data, so target xml-stylesheet with
        // data type="text/css" gives <?xml-stylesheet type="text/css"?>.
        m_writer.writeRaw("<?");
        m_writer.writeRaw(pi.getTarget());
        m_writer.writeRaw(" ");
        m_writer.writeRaw(pi.getData());
        m_writer.writeRaw("?>");
    }
}
