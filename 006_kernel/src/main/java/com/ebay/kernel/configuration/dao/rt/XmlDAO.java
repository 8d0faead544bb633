package com.ebay.kernel.configuration.dao.rt;

import com.ebay.kernel.configuration.rt.ExternalResolver;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * This superclass should be used for parsing XML configuration data sources.
 * 
 * @see XmlDAOSupport
 */
public abstract class XmlDAO
  extends XmlDAOSupport {

    private URL m_url;
    private Element m_rootElement;
    private ExternalResolver m_externalResolver = null;

    public XmlDAO() {
    }

    /**
     * Override this method to provide Parser Properties. For example,
     * overriding implementations will probably return a map with
     * values such as SCHEMA_LANGUAGE, SCHEMA_LOCATION and the like.
     * 
     * @see XmlDAOSupport
     */
    protected abstract HashMap getParserProperties();


    public XmlDAO(String url, ExternalResolver externalResolver)
      throws ConfigurationDAOException, MalformedURLException {
	// The string is trimmed and must be a complete URL with a protocol; a bare relative path
	// throws MalformedURLException.
	this(getFullURL(url), externalResolver);
    }


    /**
     * Returns a URL built from the trimmed argument String.
     * 
     * @param relativeUrlString
     * @return full URL (not relative!).
     * @throws MalformedURLException
     */
    public static URL getFullURL(String relativeUrlString) throws MalformedURLException {

	String trimmedUrlString = relativeUrlString != null ?
	  relativeUrlString.trim() :
	  "";

	URL fullURL = new URL(trimmedUrlString);

	return fullURL;
    }

    public XmlDAO(URL url, ExternalResolver externalResolver)
      throws ConfigurationDAOException {
	setExternalResolver(externalResolver);

	// setUrl() parses the document, so the resolver is set beforehand.
	setUrl(url);
    }

    /**
     * This constructor does no parsing, so getUrl returns null until setUrl is called.
     */
    public XmlDAO(Element root, ExternalResolver externalResolver) {
	setExternalResolver(externalResolver);
	setRootElement(root);
    }

    public void setUrl(URL url)
      throws ConfigurationDAOException {

	// The rejection is unchecked and is thrown before any state changes.
	if (url == null) {
	    throw new IllegalArgumentException("URL is null.");
	}

	// The URL is stored before parsing, so getUrl returns it even when parsing fails.
	this.m_url = url;

	// A missing file leaves the root element unchanged, which is null for a new instance, so
	// getRootElement callers must handle null.
	try {
	    Element root = super.loadRootElement(url);
	    setRootElement(root);
	} catch (FileNotFoundException e) {
	    // The file was not found, but we can tolerate that!
	} catch (Exception e) {
	    throw new ConfigurationDAOException("Cannot parse document from " + m_url + ".\n" + e, e);
	}
    }

    public URL getUrl() {
	return m_url;
    }

    public Element getRootElement() {
	return m_rootElement;
    }

    public void setRootElement(Element element) {

	if (element == null) {
	    throw new IllegalArgumentException("Root element is null.");
	}

	this.m_rootElement = element;
    }

    public ExternalResolver getExternalResolver() {
	return m_externalResolver;
    }

    public void setExternalResolver(ExternalResolver externalResolver) {
	this.m_externalResolver = externalResolver;
    }


}
