package com.ebay.configuration.console.helper;

import com.ebay.kernel.exception.BaseRuntimeException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * XML helpers of the console pages.
 */
public final class XmlUtil
{
    /**
     * Only static helpers; no instances.
     */
    private XmlUtil()
    {
    }

    /**
     * Serializes a DOM document to text, XML declaration first.
     *
     * @param document the document
     * @return the XML text
     * @throws BaseRuntimeException if the document cannot be serialized
     */
    public static String createXmlString(Document document)
    {
        try
        {
            // A new transformer on each call; a Transformer is not thread-safe, so concurrent
            // calls share none.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            // The declaration names UTF-8, but a Java String is returned; whoever writes it out
            // must encode it as UTF-8.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        }
        catch (TransformerException e)
        {
            throw new BaseRuntimeException("Unable to serialize XML document", e);
        }
    }
}
