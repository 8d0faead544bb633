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
 * Class <code>JavaTransform</code> implements TransformInterface :
 * represents a transform, and provides operations for effecting a transformation.
 * The implementation is pure Java.
 * <p/>
 */
public class JavaTransform implements TransformInterface
{

    /**
     * Templates is compiled once and shared. A new Transformer is made from it for every
     * transform.
     */
    private final Templates m_templates; // compiled template or stylesheet
    private final String m_xslTransformName;


    /**
     * JavaTransform constructor.
     *
     * @param template compiled template object
     * @param xslTransformName transform name
     */
    public JavaTransform(Templates template, String xslTransformName)
    {
        m_templates = template;
        m_xslTransformName = xslTransformName;
    }


    /**
     * destructor
     */
    public void destroy()
    {
        // nothing to do
    }


    /** Converts XML Document to string.
     *
     * @param inputXml It is always a string here. But is nameed depending the implementation, it may be String or URL.
     *
     * @throws TransformException
     *
     * @return java.lang.String
     *
     */
    public String transform(String inputXml) throws TransformException
    {
        StreamSource ss = new StreamSource(new StringReader(inputXml));

        return transform(ss);
    }


    /** Converts XML Document (reference to file on disk) to string.
     *
     * @param input It is a URL here, but could be something like a File depending the implementation when overwritten.
     *
     * @throws TransformException
     *
     * @return java.lang.String
     *
     */
    public String transform(URL input) throws TransformException
    {
        // The document is read from the URL itself.
        StreamSource ss = new StreamSource(input.toExternalForm());

        return transform(ss);
    }


    /** Converts XML Document (String) to string, but set the SystemId url on the
     * dom document that is transformed.
     * @param inputXml It is always a string here. But is nameed depending the implementation, it may be String or URL.s
     *
     * @throws TransformException
     *
     * @return java.lang.String
     *
     */
    public String transform(String inputXml, URL sysId) throws TransformException
    {
        StreamSource ss = new StreamSource(new StringReader(inputXml));

        // The system id lets relative references in the document resolve against sysId.
        ss.setSystemId(sysId.toExternalForm());

        return transform(ss);
    }


    private String transform(StreamSource ss) throws TransformException
    {
        try
        {
            // Transformer objects cannot be used concurrently by multiple threads
            Transformer transformer = m_templates.newTransformer();
            
            // The initial capacity of 30000 characters reduces regrowth for large outputs. The
            // writer still grows as needed.
            StringWriter writer = new StringWriter(30000);

            // report errors through the default error listener
            transformer.setErrorListener(JavaDefaultErrorListener.getInstance());

            // The input is parsed by the reader from createXmlReader, so the parser settings made
            // there apply to it.
            SAXSource source = new SAXSource(createXmlReader(), SAXSource.sourceToInputSource(ss));

            transformer.transform(source, new StreamResult(writer));

            return writer.toString();
        }
        catch (TransformerConfigurationException e)
        {
            // if the transform inherently has problems, then no sense retrying here.
            throw new TransformRuntimeException(
                    new Message(MessageId.TRANSFORM_EXCEPTION, Args.with(m_xslTransformName, e.getMessage())));
        }
        catch (TransformerException e)
        {
            // Only the message is kept here, and the original exception is not attached as the
            // cause.
            throw new TransformException(
                    new Message(MessageId.TRANSFORM_EXCEPTION, Args.with(m_xslTransformName, e.getMessage()))
            );
        }
    }


    /**
     * A new parser factory and reader are created for every transform.
     */
    private static XMLReader createXmlReader() throws TransformerException
    {
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // XSLT matching relies on namespaces, so the parser has to be namespace aware.
            spf.setNamespaceAware(true);
            // Setting these three features to false stops external general entities, external
            // parameter entities and an external DTD from being read. A parser that does not
            // recognise one of these features throws SAXException, which surfaces as a
            // TransformerException.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return spf.newSAXParser().getXMLReader();
        }
        catch (ParserConfigurationException e)
        {
            throw new TransformerException(e);
        }
        catch (SAXException e)
        {
            throw new TransformerException(e);
        }
    }
}
