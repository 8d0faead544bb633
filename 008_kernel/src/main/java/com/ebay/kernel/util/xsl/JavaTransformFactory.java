package com.ebay.kernel.util.xsl;

import com.ebay.kernel.message.Message;

import java.io.StringReader;
import java.net.URL;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * JavaTransformFactory for Java XSLT transform
 *
 */
public class JavaTransformFactory implements TransformFactory {

	/**
	 * Created on first use by getFactory, then reused for every compile.
	 */
	private TransformerFactory m_factory = null;

	/*
	 * (non-Javadoc)
	 * @see com.ebay.kernel.util.xsl.TransformFactory#createTransformFromXslFile(java.net.URL)
	 */
	public TransformInterface createTransformFromXslFile(URL xslFileName) throws TransformCreateException  {
		return createJavaTransformFromXslFile(xslFileName);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ebay.kernel.util.xsl.TransformFactory#createTransformFromXslString(java.lang.String, java.lang.String)
	 */
	public TransformInterface createTransformFromXslString(String xslString, String key) throws TransformCreateException {
		return createJavaTransformFromXslString(xslString, key);
	}	
    
    /**
     * Creates Java transform objects
     * @param xslFileName 
     * @return JavaTransform object
     * @throws TransformCreateException
     */
    public JavaTransform createJavaTransformFromXslFile(URL xslFileName) throws TransformCreateException  {
    	// The URL's external form is both the source to load and the name the transform keeps.
    	Templates templates = loadXslFromFile(xslFileName.toExternalForm());
    	JavaTransform transform = new JavaTransform(templates, xslFileName.toExternalForm());
    	return transform; 
    		
    }
    
    /**
     * Creates Java transform object
     * @param xslString
     * @param key
     * @return JavaTransform object
     * @throws TransformCreateException
     */
    public JavaTransform createJavaTransformFromXslString(String xslString, String key) throws TransformCreateException {
        Templates templates = loadXslFromString(xslString, key);
        JavaTransform transform = new JavaTransform(templates, key); 
        return transform;
        
    }    
    
    /**
     * The XSLTransformer system property wins. Otherwise Saxon's factory is used if its class
     * loads, and otherwise the JAXP default lookup decides. Setting
     * javax.xml.transform.TransformerFactory is JVM-wide, so later TransformerFactory.newInstance
     * calls elsewhere see it too.
     */
    private TransformerFactory getFactory() {
		if (m_factory == null) { 
        // Custom property naming the transformer factory class
        String factoryName = System.getProperty("com.ebay.v3.TransformDebug.XSLTransformer");
        // If no such property set and SAXON on classpath, it's the default
		if (factoryName == null) {   
			try {
				Class factoryClass = Class
						.forName("com.icl.saxon.TransformerFactoryImpl");
				if (factoryClass != null) {
					factoryName = "com.icl.saxon.TransformerFactoryImpl";
				}
			} catch (Exception ignored) {
			}
		}
        if (factoryName != null) 
            System.setProperty("javax.xml.transform.TransformerFactory", factoryName);

        // Get the Transformerfactory
		
			m_factory = TransformerFactory.newInstance();			
			// The listener is set once, on the shared factory.
			m_factory.setErrorListener(JavaDefaultErrorListener.getInstance());
		}
		
		 return m_factory;

    }
    
    /**
     * Load the XSL file as a Templates object.
     *
     * @param xslFileName Source XSL file URI.
     * @return Compiled Templates object for the specified XSL file.
     */
    private Templates loadXslFromFile(String xslFileName)
            throws TransformCreateException {
        Templates template = null;
        // The string is the stylesheet's system id, so relative includes and imports resolve
        // against it.
        StreamSource sourceStream = new StreamSource(xslFileName);
        try {
            template = getFactory().newTemplates(sourceStream);
        } 
        catch (TransformerConfigurationException tce) {
            String params[] = {xslFileName, tce.getMessage()};
            throw new TransformCreateException(new Message(MessageId.TRANSFORM_NOT_LOADED, params));
        }
        
        return template;
    }    
    
    /**
     * Creates a named transform by compiling it from memory to a templates
     * object.  As with a file-based transform templates are immutable and thread
     * safe, but transform instances taken from the templates instance are not.
     * @param xslString Contents of the xsl (not null)
     * @param key Key name for this transform (may be null)
     * @return Compiled Templates object for the xsl
     * @throws TransformCreateException Thrown if the xsl is bad
     */
    private Templates loadXslFromString(String xslString, String key) throws TransformCreateException {

        StringReader stringReader = new StringReader(xslString);
        StreamSource sourceStream = new StreamSource(stringReader);
        if (key != null) {
	        // Sets the system id (aka base URI) for this stylesheet, it needs the file name to make relative
	        // inclusions work properly
	        sourceStream.setSystemId(key);
        }
        Templates template = null;
        
        try {
		    	template = getFactory().newTemplates(sourceStream);
     	} 
      	catch (TransformerConfigurationException tce) {
            // For string-based loads, the message carries the xsl text itself, not a file name.
            String[] params = {
                    xslString, tce.getMessage()
            };
            throw new TransformCreateException(new Message(
                    MessageId.TRANSFORM_NOT_LOADED, params));
        }
     	
        return template;
    }   

    public void destroy() {
    }

    
	/*
	 * (non-Javadoc)
	 * @see com.ebay.kernel.util.xsl.TransformFactory#getFactoryType()
	 */
	public TransformFactoryTypeEnum getFactoryType() {
		return TransformFactoryTypeEnum.JAVA;
	}
    
}
