/*
 * Reports each SAX warning, error and fatal error for one XML source by printing a banner with
 * line, column, message and source path to System.err, then passing the same exception to every
 * registered XmlErrorListener. The listener list is static, so one registration applies to every
 * handler instance, including those XmlDAOSupport attaches when it parses. Each notify method
 * copies the list under its lock before calling listeners. The handler methods throw nothing of
 * their own, so whether parsing goes on depends on the parser and on the listeners.
 */
package com.ebay.kernel.configuration.dao.rt;

import java.net.URL;
import java.util.Vector;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Reports problems found while parsing an XML file to System.err
 * and notifies the registered XmlErrorListeners.
 */
public class DefaultErrorHandler
    implements ErrorHandler {
    
    private String m_pathToXmlFile;
    /**
     * Shared by all instances; the notify methods lock this same Vector while copying it, so
     * copying never overlaps an add or remove.
     */
    private static Vector m_XmlErrorListeners = new Vector();
    
    public DefaultErrorHandler(URL urlToXmlFile) {
        // Concatenating with an empty string makes a null URL print as "null" rather than failing
        // here.
        m_pathToXmlFile = "" + urlToXmlFile;
    }

    public void warning(SAXParseException saxpe) {
	    System.err.println("----------------" + 
	    		"SAXParseException **warning** " + 
	    		"[line=" +
	    		saxpe.getLineNumber() +
	    		" column= " +
	    		saxpe.getColumnNumber() +
	    		"] " + 
	    		saxpe.getMessage() + 
	    		" in file " +
	    		m_pathToXmlFile + 
	    		"----------------\n");
	    
	    notifyWarningListeners(saxpe);
    }

    public void error(SAXParseException saxpe) {
        System.err.println(
	        "----------------" +
	        "SAXParseException **error** " +
	        "[line=" +
	        saxpe.getLineNumber() +
	        " column= " +
	        saxpe.getColumnNumber() +
	        "] " + 
	        saxpe.getMessage() + 
	        " in file " +
	        m_pathToXmlFile + 
	        "----------------\n");
        
        notifyErrorListeners(saxpe);
    }

    public void fatalError(SAXParseException saxpe) {
        System.err.println(
	        "----------------" +
	        "SAXParseException **fatal error** " +
	        "[line=" +
	        saxpe.getLineNumber() +
	        " column= " +
	        saxpe.getColumnNumber() +
	        "] " + 
	        saxpe.getMessage() + 
	        " in file " +
	        m_pathToXmlFile + 
	        "----------------\n");

        notifyFatalErrorListeners(saxpe);
    }
    
    public static void addXmlErrorListener(XmlErrorListener xmlErrorListener) {
        m_XmlErrorListeners.add(xmlErrorListener);
    }

    public static void removeXmlErrorListener(XmlErrorListener xmlErrorListener) {
        m_XmlErrorListeners.remove(xmlErrorListener);
    }
    
    private void notifyWarningListeners(SAXParseException saxpe) {
        
        // This empty Vector is replaced by the copy below.
        Vector clonedListeners = new Vector();
        
        synchronized(m_XmlErrorListeners) {
            // Listeners are called from the copy outside the lock, so a listener may add or remove
            // listeners during a callback; the change takes effect from the next report.
            clonedListeners = (Vector) m_XmlErrorListeners.clone();
        }
        
        int numListeners = clonedListeners.size();
        
        for (int i = 0; i < numListeners; i++) {
            XmlErrorListener aListener = (XmlErrorListener)clonedListeners.get(i);
            aListener.warning(saxpe);
        }
    }    
    
    private void notifyErrorListeners(SAXParseException saxpe) {

        Vector clonedListeners = new Vector();
        
        synchronized(m_XmlErrorListeners) {
            clonedListeners = (Vector) m_XmlErrorListeners.clone();
        }
        
        int numListeners = clonedListeners.size();
        
        for (int i = 0; i < numListeners; i++) {
            XmlErrorListener aListener = (XmlErrorListener)clonedListeners.get(i);
            aListener.error(saxpe);
        }
    }

    private void notifyFatalErrorListeners(SAXParseException saxpe) {
        
        Vector clonedListeners = new Vector();
        
        synchronized(m_XmlErrorListeners) {
            clonedListeners = (Vector) m_XmlErrorListeners.clone();
        }
        
        int numListeners = clonedListeners.size();
        
        for (int i = 0; i < numListeners; i++) {
            XmlErrorListener aListener = (XmlErrorListener)clonedListeners.get(i);
            aListener.fatalError(saxpe);
        }
    }
    
	
}
