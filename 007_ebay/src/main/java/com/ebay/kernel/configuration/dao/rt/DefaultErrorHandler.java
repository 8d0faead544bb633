/*
 * Prints each SAX warning, error and fatal error with its line, column, message and document URL,
 * then passes it to the registered XmlErrorListeners. The three ErrorHandler callbacks differ only
 * in the label printed and the listener method they invoke. Listeners are kept in one static
 * Vector shared by every instance and managed through the static add and remove methods. Each
 * notification iterates over a snapshot of that Vector.
 */
package com.ebay.kernel.configuration.dao.rt;

import java.net.URL;
import java.util.Vector;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Reports SAX parse problems to System.err and to the registered
 * XmlErrorListeners.
 */
public class DefaultErrorHandler implements ErrorHandler
{
	private String m_pathToXmlFile;
	/**
	 * Static, so a listener registered once receives problems from every handler instance.
	 */
	private static Vector m_XmlErrorListeners = new Vector();
    
	public DefaultErrorHandler(URL urlToXmlFile)
	{
		// String concatenation turns a null URL into the text "null" instead of throwing.
		m_pathToXmlFile = "" + urlToXmlFile;
	}
    
	public void warning(SAXParseException saxpe)
	{
		System.err.println("----------------SAXParseException **warning**"
			+ " [line=" + saxpe.getLineNumber()
			+ " column= " + saxpe.getColumnNumber()
			+ "] " + saxpe.getMessage()
			+ " in file " + m_pathToXmlFile
			+ "----------------\n");
        
		// The exception is only reported; none of the three callbacks rethrows it.
		notifyWarningListeners(saxpe);
        
	}
    
	public void error(SAXParseException saxpe)
	{
		System.err.println("----------------SAXParseException **error**"
			+ " [line=" + saxpe.getLineNumber()
			+ " column= " + saxpe.getColumnNumber()
			+ "] " + saxpe.getMessage()
			+ " in file " + m_pathToXmlFile
			+ "----------------\n");
        
		notifyErrorListeners(saxpe);
        
	}
    
	public void fatalError(SAXParseException saxpe)
	{
		System.err.println("----------------SAXParseException **fatal error**"
			+ " [line=" + saxpe.getLineNumber()
			+ " column= " + saxpe.getColumnNumber()
			+ "] " + saxpe.getMessage()
			+ " in file " + m_pathToXmlFile
			+ "----------------\n");
        
		notifyFatalErrorListeners(saxpe);
        
	}
    
	/**
	 * Vector appends, so listeners are called in registration order. Adding the same listener
	 * twice notifies it twice, and remove drops only the first occurrence.
	 */
	public static void addXmlErrorListener(XmlErrorListener aListener)
	{
		m_XmlErrorListeners.add(aListener);
	}
    
	public static void removeXmlErrorListener(XmlErrorListener aListener)
	{
		m_XmlErrorListeners.remove(aListener);
	}
    
	// warning
	private void notifyWarningListeners(SAXParseException saxpe)
	{
		Vector clonedListeners = new Vector();
        
		synchronized(m_XmlErrorListeners)
		{
			// The copy is taken while holding the Vector's monitor, and the listeners are called
			// outside it. A listener that adds or removes listeners during its callback therefore
			// changes only later notifications.
			clonedListeners = (Vector)m_XmlErrorListeners.clone();
		}
        
		int numListeners = clonedListeners.size();
        
		// The loop has no catch, so a listener that throws keeps the remaining listeners from
		// being called.
		for (int i = 0; i < numListeners; i++)
		{
			XmlErrorListener aListener = (XmlErrorListener)clonedListeners.get(i);
            
			aListener.warning(saxpe);
		}
	}
    
	// error
	private void notifyErrorListeners(SAXParseException saxpe)
	{
		// Same snapshot-then-notify steps as for warnings, dispatching to error.
		Vector clonedListeners = new Vector();
        
		synchronized(m_XmlErrorListeners)
		{
			clonedListeners = (Vector)m_XmlErrorListeners.clone();
		}
        
		int numListeners = clonedListeners.size();
        
		for (int i = 0; i < numListeners; i++)
		{
			XmlErrorListener aListener = (XmlErrorListener)clonedListeners.get(i);
            
			aListener.error(saxpe);
		}
	}
    
	// fatal error
	private void notifyFatalErrorListeners(SAXParseException saxpe)
	{
		// Same snapshot-then-notify steps, dispatching to fatalError.
		Vector clonedListeners = new Vector();
        
		synchronized(m_XmlErrorListeners)
		{
			clonedListeners = (Vector)m_XmlErrorListeners.clone();
		}
        
		int numListeners = clonedListeners.size();
        
		for (int i = 0; i < numListeners; i++)
		{
			XmlErrorListener aListener = (XmlErrorListener)clonedListeners.get(i);
            
			aListener.fatalError(saxpe);
		}
	}
}
