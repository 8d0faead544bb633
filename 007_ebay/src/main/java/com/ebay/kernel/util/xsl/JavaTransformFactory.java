package com.ebay.kernel.util.xsl;

import com.ebay.kernel.message.Message;

import java.io.StringReader;
import java.net.URL;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Builds JavaTransform objects from a stylesheet URL or string. All of them share one lazily
 * created TransformerFactory.
 */
public class JavaTransformFactory implements TransformFactory {

    private TransformerFactory m_factory = null;
    
    public TransformInterface createTransformFromXslFile(URL xslFileName)
            throws TransformCreateException {
        return  createJavaTransformFromXslFile(xslFileName);
    }


    public TransformInterface createTransformFromXslString(String xslString, String key)
            throws TransformCreateException {
               return createJavaTransformFromXslString(xslString, key);
    }
    
    
    /**
     * Returns an instance of the JavaTransform, which implements Transforms,
     * but is implemented by a pure Java version.
     * @param xslFile URL of the file that represents the xsl transform to use
     * @return Transform Object (as an implementation of the Transforms for Java)
     * @throws TransformCreateException
     */
    public JavaTransform createJavaTransformFromXslFile(URL xslFile)
            throws TransformCreateException {
        // loading transform from xsl file
        Templates templates = loadXslFromFile(xslFile.toExternalForm());
        // The transform is named by the URL's external form, and that name appears in its error
        // messages.
        JavaTransform transform = new JavaTransform(templates, xslFile.toExternalForm());
        return transform;
    }


    /**
     * Returns an instance of the JavaTransform, which implements Transforms,
     * but is implemented by a pure Java version.
     *
     * @param xslString the xsl transform to use
     * @param key
     *
     * @return Transform Object (as an implementation of the Transforms for Java)
     * @throws TransformCreateException
     */
    public JavaTransform createJavaTransformFromXslString(String xslString, String key)
            throws TransformCreateException {
        
        // loading transform from xsl string
        Templates templates = loadXslFromString(xslString, key);
        // The key becomes the transform name used in error messages.
        JavaTransform transform = new JavaTransform(templates, key);
        return transform;
    }
        
    /**
     * Returns an instance of the Java TransformerFactory for creating the JavaTransform
     * @return TransformerFactory
     */
    private TransformerFactory getFactory() {
    	
        // The factory is created on first use and then reused for every stylesheet.
        if (m_factory == null) {

            // When this system property is set, its value selects the implementation.
            final String factoryFlag = "com.ebay.v3.TransformDebug.XSLTransformer";

            // A system property can select the transformer factory implementation
            String factoryName = System.getProperty(factoryFlag);

            if (factoryName == null) {
                try {
                    // System property not set, but look to see if SAXON is in class path - if so, use it.
                    final String classname = "com.icl.saxon.TransformerFactoryImpl";
                    // Class.forName throws when the Saxon class is absent, and that exception is
                    // ignored. The JDK default is then used.
                    Class factoryClass = Class.forName(classname);
                    if (factoryClass != null)
                        factoryName = classname;

                } catch (Exception e) {
                    // ignore
                }
            }

            if (factoryName != null) {
                // This sets a JVM-wide property, so every later TransformerFactory.newInstance in
                // the process uses the same implementation.
                System.setProperty("javax.xml.transform.TransformerFactory", factoryName);
            }

            m_factory = TransformerFactory.newInstance();

            // Provide default error listener (JavaDefaultErrorListener)
            m_factory.setErrorListener(JavaDefaultErrorListener.getInstance());
        }

        return m_factory;
    }

    
    /**
     * Loads and compiles a style sheet. Returns a compiled representation of the style sheet, which
     * is a javax.xml.transform.Templates object.
     *
     * @param xslFileName The URL of the stylesheet to process
     * @return A template object
     * @throws TransformCreateException
     */
    private Templates loadXslFromFile(String xslFileName) throws TransformCreateException {
        Templates template = null;

        // The string is used as a system id, so imports and includes with relative paths resolve
        // against it.
        StreamSource sourceStream = new StreamSource(xslFileName);
        try {
            // Obtain a precompiled Transformer based on String URL of stylesheet
           template = getFactory().newTemplates(sourceStream);

        } catch (TransformerConfigurationException tce) {
            // The message carries the file name and the configuration error text.
            String[] params = {xslFileName, tce.getMessage()};
            throw new TransformCreateException(new Message(MessageId.TRANSFORM_NOT_LOADED, params));
        }

        return template;
    }
    
    
    /**
     * Loads and compiles a style sheet. Returns a compiled representation of the style sheet, which
     * is a javax.xml.transform.Templates object.
     *
     * @param xslString representing the xsl template to be used to transform a xml document
     * @param key path to the xsl template
     * @return A template object
     * @throws TransformCreateException
     */
    private Templates loadXslFromString(String xslString, String key) throws TransformCreateException {
        Templates template = null;

        StringReader stringReader  = new StringReader(xslString);
        StreamSource sourceStream = new StreamSource(stringReader);
        if (null != key) {
            // Relative imports in the stylesheet resolve against the key. A null key leaves no
            // base.
            sourceStream.setSystemId(key);
        }

        try {
            // Obtain a precompiled Transformer based on
            // String representation of stylesheet
            template = getFactory().newTemplates(sourceStream);
        } catch (TransformerConfigurationException tce) {
            // The whole stylesheet text, not the key, goes into the message.
            String[] params = {xslString, tce.getMessage()};
            throw new TransformCreateException(new Message(MessageId.TRANSFORM_NOT_LOADED, params));
        }

        return template;
    }

    
    /**
     * destructor
     */
    public void destroy() {
    }

    
    /**
     * @see com.ebay.kernel.util.xsl.TransformFactory#getFactoryType()
     */
    public TransformFactoryTypeEnum getFactoryType()
    {
        return TransformFactoryTypeEnum.JAVA;
    }
}
