/*
 * Walks a DOM tree depth first and turns each node into a call on the IXmlRawSaxHandler given at
 * construction, so a handler such as a writer can serialize the tree without building new nodes.
 * genEvents dispatches on node type. Documents and elements get a start call, then one genEvents
 * call per child in document order through genChildEvents, then an end call, while leaf nodes get
 * a single handler call. The handler is the only state and every call shares it, so events arrive
 * strictly nested: for example, <a>x</a> gives startElement(a), handleText(x), endElement(a).
 */
package com.ebay.content.xml;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class XmlDomToRawSaxGenerator {

    private final IXmlRawSaxHandler m_rawSaxHandler;

    public XmlDomToRawSaxGenerator(IXmlRawSaxHandler rawSaxHandler) {
        m_rawSaxHandler = rawSaxHandler;
    }

    /**
     * Node types not listed, such as attributes and entity references, throw a RuntimeException.
     */
    public void genEvents(Node node) {
        int nodeType = node.getNodeType();
        switch (nodeType) {
            case Node.DOCUMENT_NODE:
                genEventsForDocument((Document) node);
                break;
            case Node.ELEMENT_NODE:
                genEventsForElement((Element) node);
                break;
            case Node.TEXT_NODE:
                m_rawSaxHandler.handleText((Text) node);
                break;
            case Node.COMMENT_NODE:
                m_rawSaxHandler.handleComment((Comment) node);
                break;
            case Node.CDATA_SECTION_NODE:
                m_rawSaxHandler.handleCData((CDATASection) node);
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                m_rawSaxHandler.processingInstruction((ProcessingInstruction) node);
                break;
            case Node.DOCUMENT_TYPE_NODE:
                m_rawSaxHandler.handleDocType((DocumentType) node);
                break;
            default:
                throw new RuntimeException("unsupported node type of " + nodeType);
        }
    }

    private void genEventsForElement(Element element) {
        m_rawSaxHandler.startElement(element);
        genChildEvents(element);
        m_rawSaxHandler.endElement(element);
    }

    public void genEventsForDocument(Document doc) {
        m_rawSaxHandler.startDocument(doc);
        genChildEvents(doc);
        m_rawSaxHandler.endDocument(doc);
    }

    /**
     * Nodes without children yield no events; each child is sent back through genEvents, so nested
     * elements recurse to any depth.
     */
    protected void genChildEvents(Node node) {
        if (!node.hasChildNodes()) {
            return;
        }

        NodeList children = node.getChildNodes();
        final int size = children.getLength();
        for (int i = 0; i < size; i++) {
            genEvents(children.item(i));
        }
    }
}
