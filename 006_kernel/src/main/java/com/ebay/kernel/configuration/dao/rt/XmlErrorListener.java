package com.ebay.kernel.configuration.dao.rt;

import org.xml.sax.SAXParseException;

/**
 * 
 * A class that implements this interface will be notified 
 * of errors while parsing an xml file. 
 * 
 * @see DefaultErrorHandler
 */
public interface XmlErrorListener{
    
    /**
     * Called on the parsing thread after DefaultErrorHandler has printed the message to
     * System.err.
     */
    public void warning(SAXParseException saxpe);
    
    public void error(SAXParseException saxpe);
    
    public void fatalError(SAXParseException saxpe);
    
}
