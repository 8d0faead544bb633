package com.ebay.kernel.util.xsl;

import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Transform implementation backed by compiled JAXP Templates, as produced
 * by the JavaTransformFactory. A new Transformer is created for every
 * transformation, supporting text or URL XML input.
 */
public class JavaTransform implements TransformInterface {

    /**
     * The compiled Templates are shared across calls. A new Transformer is made per call because a
     * JAXP Transformer must not be used by two threads at once.
     */
    private final Templates m_templates;

    private final String m_xslTransformName;

    public JavaTransform(Templates templates, String xslTransformName) {
        m_templates = templates;
        m_xslTransformName = xslTransformName;
    }

    /**
     * For java this is a no-op - this is not a pooled resource
     */
    @Override
    public void destroy() {
        // no-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String transform(String inputXml)
            throws TransformException {
        StreamSource ss = new StreamSource(new StringReader(inputXml));
        return transform(ss);
    }

    /**
     * Applies the Transformer to a URL
     *
     * @param input URL resource to be processed.
     *
     * @return String containing the transformed XML.
     */
    public String transform(URL input) throws TransformException {
        // Passing the URL as a system id lets relative references in the input resolve against
        // that location.
        StreamSource ss = new StreamSource(input.toExternalForm());
        return transform(ss);
    }

    /**
     * This method is in addition to the TransformInterface interface. It allows the
     * caller to pass an explicit base URL (as the "system id") when constructing
     * the stream source.
     */
    public String transform(String inputXml, URL sysId) throws TransformException {
        StreamSource ss = new StreamSource(new StringReader(inputXml));
        // The system id gives the inline XML a base for resolving its relative references.
        ss.setSystemId(sysId.toExternalForm());
        return transform(ss);
    }

    private String transform(StreamSource ss) throws TransformException{

        try {
            Transformer transformer = m_templates.newTransformer();
            // The capacity of 30000 chars only presizes the buffer; longer output still grows it.
            StringWriter writer = new StringWriter(30000);

            // Customize the default error logging interface.
            transformer.setErrorListener(JavaDefaultErrorListener.getInstance());

            // The input is parsed by the reader from toSaxSource rather than by the transformer's
            // default parser.
            transformer.transform(toSaxSource(ss), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerConfigurationException tce) {
            throw new TransformRuntimeException(
                    new Message(MessageId.TRANSFORM_EXCEPTION,
                            Args
                                    .with(m_xslTransformName, tce
                                            .getMessage())));
        } catch (TransformerException e) {
            throw new TransformException(
                    new Message(MessageId.TRANSFORM_EXCEPTION,
                            Args
                                    .with(m_xslTransformName, e
                                            .getMessage())));
        }
    }

    private static SAXSource toSaxSource(StreamSource ss) throws TransformerException {
        try {
            // A new factory is made for each call; the features below apply to that parser only.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // These turn off external general and parameter entities and the loading of external
            // DTDs, so the input cannot pull in outside content while it is parsed.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader reader = spf.newSAXParser().getXMLReader();
            // sourceToInputSource carries over the reader or the system id from the stream source.
            return new SAXSource(reader, SAXSource.sourceToInputSource(ss));
        } catch (ParserConfigurationException e) {
            throw new TransformerException(e);
        } catch (SAXException e) {
            throw new TransformerException(e);
        }
    }

}
