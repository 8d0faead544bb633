/*
 * Compiles XSL stylesheets, given as a URL or as text, into JAXP Templates and wraps each one in a
 * JavaTransform. The transform is named by the URL's external form or by the caller's key. Both
 * paths share one lazily built TransformerFactory, so the first compile decides which JAXP
 * implementation is used: a system property if it is set, else a specific XSLT engine class when
 * it can be loaded, else the platform default. A compile failure surfaces as a
 * TransformCreateException carrying the TRANSFORM_NOT_LOADED message.
 */
package com.ebay.kernel.util.xsl;

import com.ebay.kernel.message.Message;

import java.io.StringReader;
import java.net.URL;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Transform factory creating JavaTransform objects through JAXP.
 */
public class JavaTransformFactory implements TransformFactory {
    /**
     * Stays null until the first compile; getFactory fills it, and every later compile on this
     * instance reuses it.
     */
    private TransformerFactory m_factory = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public TransformInterface createTransformFromXslFile(URL xslFileName)
            throws TransformCreateException {
        return createJavaTransformFromXslFile(xslFileName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TransformInterface createTransformFromXslString(String xslString, String key)
            throws TransformCreateException {
        return createJavaTransformFromXslString(xslString, key);
    }

    /**
     * Creates the transformation.
     * 
     * @param xslFileName
     * @return Java Transform implementation
     * @throws TransformCreateException
     */
    public JavaTransform createJavaTransformFromXslFile(URL xslFileName)
            throws TransformCreateException {

        Templates templates = loadXslFromFile(xslFileName.toExternalForm());
        // The external form is both the location the stylesheet is read from and the name reported
        // in transform error messages.
        JavaTransform transform = new JavaTransform(templates, xslFileName.toExternalForm());
        return transform;
    }

    /**
     * Creates the transformation.
     * 
     * @param xslString
     * @param key
     * @return Java Transform implementation
     * @throws TransformCreateException
     */
    public JavaTransform createJavaTransformFromXslString(String xslString, String key)
            throws TransformCreateException {

        Templates templates = loadXslFromString(xslString, key);
        // The key names the transform in error messages and may be null, in which case no system
        // id is set on the source.
        JavaTransform transform = new JavaTransform(templates, key);
        return transform;
    }

    private TransformerFactory getFactory() {
        // The factory is built once per instance, and its name is chosen in three steps: first the
        // debug system property, then the specific engine class if Class.forName finds it, with
        // any loading exception ignored, and otherwise no override at all.
        if (m_factory == null) {
            String factoryName = System.getProperty("com.ebay.v3.TransformDebug.XSLTransformer");
            if (factoryName == null) {
                try {
                    String classname = "com.icl.saxon.TransformerFactoryImpl";
                    Class factoryClass = Class.forName("com.icl.saxon.TransformerFactoryImpl");
                    if (factoryClass != null) {
                        factoryName = "com.icl.saxon.TransformerFactoryImpl";
                    }
                }
                catch (Exception e) {
                    // ignore
                }
            }

            // Not overriding default unless specified?
            if (factoryName != null) {
                // This sets a JVM-wide property, so it also steers later
                // TransformerFactory.newInstance calls made elsewhere in the process.
                System.setProperty("javax.xml.transform.TransformerFactory", factoryName);
            }

            // Might be better to set the property once per JVM static?
            m_factory = TransformerFactory.newInstance();

            //Replace the default error listener
            m_factory.setErrorListener(JavaDefaultErrorListener.getInstance());
        }
        return m_factory;
    }

    /**
     * This will compile a valid xsl file into a JAXP Templates object
     * 
     * @param xslFileName
     * @return Templates from factory
     */
    private Templates loadXslFromFile(String xslFileName)
            throws TransformCreateException {
        // The string is used as the system id, so relative imports and includes inside the
        // stylesheet resolve against it.
        StreamSource sourceStream = new StreamSource(xslFileName);

        Templates template = null;
        try {
            template = getFactory().newTemplates(sourceStream);
        } catch (javax.xml.transform.TransformerConfigurationException tce) {
            // Only the message of the configuration exception is kept; the exception itself is not
            // nested in the TransformCreateException.
            String[] params = { xslFileName, tce.getMessage() };
            throw new TransformCreateException(new Message(
                    MessageId.TRANSFORM_NOT_LOADED, params));
        }
        return template;
    }

    private Templates loadXslFromString(String xslString, String key)
            throws TransformCreateException {
        StringReader stringReader = new StringReader(xslString);
        StreamSource sourceStream = new StreamSource(stringReader);
        // With a key, relative references in the stylesheet resolve against it; without one, they
        // have no base to resolve against.
        if (key != null) {
            sourceStream.setSystemId(key);
        }
        
        Templates template = null;
        try {
            template = getFactory().newTemplates(sourceStream);
        } catch (javax.xml.transform.TransformerConfigurationException tce) {
            // Here the whole stylesheet text, not the key, fills the first message argument, so a
            // long stylesheet makes a long message.
            String[] params = { xslString, tce.getMessage() };
            throw new TransformCreateException(new Message(
                    MessageId.TRANSFORM_NOT_LOADED, params));
        }
        return template;
    }

    public void destroy() {
        // Do nothing
    }

    @Override
    public TransformFactoryTypeEnum getFactoryType() {
        // BaseTransformEngine uses this type's name as the name of its XML CAL transaction.
        return TransformFactoryTypeEnum.JAVA;
    }
}
