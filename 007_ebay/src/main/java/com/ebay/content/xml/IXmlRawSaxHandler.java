package com.ebay.content.xml;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * SAX event handler for the DOM parsing events, which the correspondent DOM
 * nodes don't need to be generated(mainly used for serialization purpose).
 */
public interface IXmlRawSaxHandler {

    /**
     * Called before the element's children are reported; endElement follows after the last child,
     * so start and end calls always nest like the tree.
     */
    public void startElement(Element node);

    public void endElement(Element node);

    public void startDocument(Document doc);

    public void endDocument(Document doc);

    public void handleComment(Comment comment);

    public void handleCData(CDATASection cdata);

    /**
     * Receives each text node as a separate call; adjacent text nodes are not merged.
     */
    public void handleText(Text text);

    public void handleDocType(DocumentType docType);

    public void processingInstruction(ProcessingInstruction pi);
}
