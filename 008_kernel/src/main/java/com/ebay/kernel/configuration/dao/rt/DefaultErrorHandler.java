package com.ebay.kernel.configuration.dao.rt;

import java.net.URL;
import java.util.Vector;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Helper class for handling XML document errors. Currently we log errors and
 * let it go.
 * <p>
 */

public class DefaultErrorHandler implements ErrorHandler {

  /**
   * Set once per handler. A null URL is stored as the text "null".
   */
  private String m_pathToXmlFile;

  /**
   * Static, so listeners hear about every document parsed through any DefaultErrorHandler
   * instance.
   */
  private static Vector m_XmlErrorListeners = new Vector();

  /**
   * Constructor
   * 
   * @param urlToXmlFile
   *                the location of the XML file that is being validated.
   */
  public DefaultErrorHandler(URL urlToXmlFile) {
    m_pathToXmlFile = new StringBuilder().append(urlToXmlFile).toString();
  }

  /**
   * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
   */
  @Override
  public void warning(SAXParseException saxpe) {
    // This handler logs and notifies without throwing, so the parser continues after warnings.
    System.err.println(new StringBuilder("----------------SAXParseException **warning** [line=").append(saxpe
            .getLineNumber()).append(" column= ").append(saxpe.getColumnNumber()).append("] ").append(saxpe.getMessage()).append(
            " in file ").append(m_pathToXmlFile).append( "----------------\n") .toString());

    notifyWarningListeners(saxpe);

  }

  /**
   * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
   */
  @Override
  public void error(SAXParseException saxpe) {
    // A recoverable error is logged and passed on but not thrown, so parsing goes on and the
    // document can still load.
    System.err.println(new StringBuilder("----------------SAXParseException **error** [line=")
            .append(saxpe.getLineNumber()).append(" column= ").append(saxpe.getColumnNumber()).append("] ").append(saxpe.getMessage())
            .append(" in file ").append(m_pathToXmlFile).append( "----------------\n") .toString());

    notifyErrorListeners(saxpe);

  }

  /**
   * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
   */
  @Override
  public void fatalError(SAXParseException saxpe) {
    // Returning normally does not make SAX continue; the parser may still stop after a fatal
    // error.
    System.err.println(new StringBuilder("----------------SAXParseException **fatal error** [line=")
            .append(saxpe.getLineNumber()).append(" column= ").append(saxpe.getColumnNumber()).append("] ").append(saxpe.getMessage())
            .append(" in file ").append(m_pathToXmlFile).append( "----------------\n") .toString());

    notifyFatalErrorListeners(saxpe);

  }

  /**
   * Add a XmlErrorListener
   */
  public static void addXmlErrorListener(XmlErrorListener aListener) {
    // A listener stays registered until removed, and applies to all later parses.
    m_XmlErrorListeners.add(aListener);
  }

  /**
   * Remove XmlErrorListener
   */
  public static void removeXmlErrorListener(XmlErrorListener aListener) {
    m_XmlErrorListeners.remove(aListener);
  }

  private void notifyWarningListeners(SAXParseException saxpe) {
    Vector clonedListeners = new Vector();

    // To avoid ConcurrentModificationException clone the vector of listeners
    // and iterate over the cloned version
    synchronized (m_XmlErrorListeners) {
      // Adds and removes made during notification take effect only from the next event.
      clonedListeners = (Vector) m_XmlErrorListeners.clone();
    }// synchronized

    XmlErrorListener aListener = null;
    int numListeners = clonedListeners.size();
    for (int i = 0; i < numListeners; i++) {
      aListener = (XmlErrorListener) clonedListeners.get(i);
      // A listener that throws stops the remaining listeners, and the exception propagates into
      // the parser.
      aListener.warning(saxpe);
    }// for
  }

  private void notifyErrorListeners(SAXParseException saxpe) {
    Vector clonedListeners = new Vector();

    // To avoid ConcurrentModificationException clone the vector of listeners
    // and iterate over the cloned version
    synchronized (m_XmlErrorListeners) {
      clonedListeners = (Vector) m_XmlErrorListeners.clone();
    }// synchronized

    XmlErrorListener aListener = null;
    int numListeners = clonedListeners.size();
    for (int i = 0; i < numListeners; i++) {

      aListener = (XmlErrorListener) clonedListeners.get(i);
      aListener.error(saxpe);
    }// for

  }

  private void notifyFatalErrorListeners(SAXParseException saxpe) {
    Vector clonedListeners = new Vector();

    // To avoid ConcurrentModificationException clone the vector of listeners
    // and iterate over the cloned version
    synchronized (m_XmlErrorListeners) {
      clonedListeners = (Vector) m_XmlErrorListeners.clone();
    }// synchronized

    XmlErrorListener aListener = null;
    int numListeners = clonedListeners.size();
    for (int i = 0; i < numListeners; i++) {

      aListener = (XmlErrorListener) clonedListeners.get(i);
      aListener.fatalError(saxpe);

    }// for

  }

}// DefaultErrorHandler
