package com.ebay.kernel.configuration.dao.rt;

import com.ebay.kernel.configuration.rt.ExternalResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

/**
 * The class XmlDAO must be initialized by either a URL of an xml file
 * or a root element from which the dao will be configured.<br><br>
 *
 */
public abstract class XmlDAO extends XmlDAOSupport
{
	private URL         m_url;
	private Element     m_rootElement;
	private ExternalResolver m_externalResolver = null;
	
	public XmlDAO()
	{
	}
	
	@Override
	abstract protected HashMap getParserProperties();
	
	/**
	 * Constructor.
	 *
	 * @param url A String representing the URL of the xml file.
	 *
	 * @exception MalformedURLException if the URL for the <code>String</code>
	 * parameter is malformed.
	 * @exception ConfigurationDAOException if the XmlDAO cannot be created
	 * due to problems parsing the document at url.
	 */
	public XmlDAO(String url, ExternalResolver externalResolver)
		throws ConfigurationDAOException, MalformedURLException
	{
		this(getFullURL(url), externalResolver);
	}
	
	/**
	 * Trims the given String and constructs a new <code>URL</code> from it.
	 * A <code>null</code> String is treated as empty.
	 *
	 * @param relativeUrlString Represents the URL.
	 * @return URL the URL for the given String.
	 */
	public static URL getFullURL(String relativeUrlString)
		throws MalformedURLException
	{
		// Surrounding whitespace is dropped. A null or blank string becomes "", which new URL
		// rejects with MalformedURLException.
		String trimmedUrlString =
			relativeUrlString != null ? relativeUrlString.trim() : "";
        
		URL fullURL = new URL(trimmedUrlString);
        
		return fullURL;        
	}
    
	/**
	 * Constructor.
	 *
	 * @param url the URL of the xml file.
	 * @param externalResolver an implementation of the interface ExternalResolver
	 * which resolves URIs.
	 *
	 * @exception ConfigurationDAOException if the XmlDAO cannot be created
	 * due to problems parsing the document at the given URL.
	 * @see <code>ExternalResolver</code>.
	 */
	public XmlDAO(URL url, ExternalResolver externalResolver) throws ConfigurationDAOException
	{
		// The resolver is set before the URL, so it is already in place when setUrl loads the
		// document.
		setExternalResolver(externalResolver);
		setUrl(url);
	}
	
	/**
	 * Constructor.
	 *
	 * @param root A DOM element representing the root
	 * from which the XmlDAO will be created from.
	 * @param externalResolver an implementation of the interface ExternalResolver
	 * which resolves URIs.
	 *
	 * @see <code>ExternalResolver</code>
	 */
	public XmlDAO(Element root, ExternalResolver externalResolver)
	{
		setExternalResolver(externalResolver);
		setRootElement(root);
	}
	
	/**
	 * Sets the URL of the DAO.<br><br>
	 *
	 * If the URL being set is of a valid
	 * parseable document, this Dao will use that URL
	 * to be able to build its internal Document.
	 * A file that ends prematurely is deleted.
	 * A missing file is ignored.
	 *
	 * @param url The URL that will be used to reload this
	 * xml file.
	 *
	 * @exception IllegalArgumentException if the URL to be set is null.
	 * @exception ConfigurationDAOException if the XmlDAO cannot be created
	 * due to problems parsing the document at the URL given.
	 */
	public void setUrl(URL url) throws ConfigurationDAOException
	{
		if (url == null)
		{
			throw new IllegalArgumentException("URL is null.");
		}
        
		// Stored before loading, so getUrl returns it even when loading fails, and the error
		// message below can name it.
		m_url = url;
        
		try
		{
			// A FileNotFoundException leaves the root element unchanged, which is null when called
			// from the constructor, while m_url is already set.
			Element root = super.loadRootElement(url);
            
			setRootElement(root);
		}
		catch (ConfigurationDAOException e)
		{
			// Only a parse that ended prematurely deletes the file, using the path from
			// url.getFile(), so this acts on file: URLs. The result of delete is not checked. The
			// exception is rethrown in both branches.
			if ( "file".equalsIgnoreCase(url.getProtocol()) &&
				 e.getCause() instanceof SAXParseException &&
				 e.getCause().getMessage() != null &&
				 e.getCause().getMessage().contains("Premature end of file.") )
			{
				File file = new File(url.getFile());
				file.delete();

				throw e;
			}
			else {
				throw e;
			}
		}
		catch (FileNotFoundException ex)
		{
			//if we run into a FileNotFoundException, we ignore it
		}
		catch (Exception e)
		{
			// Any other failure is wrapped with the URL and the original cause.
			throw new ConfigurationDAOException("Cannot parse document from " + m_url + ".\n" + e,e);
		}
	}
    
	/**
	 * Gets the URL of the DAO.
	 * @return URL the URL from where the XmlDao
	 * derived it's values.
	 */
	public URL getUrl()
	{
		return m_url;
	}
    
	/**
	 * Gets the root element of the DAO.
	 * @return Element the root element of the XmlDao.
	 */
	public Element getRootElement()
	{
		return m_rootElement;
	}
    
	/**
	 * Sets the root element of the DAO.
	 * @param element the root element of the XmlDao.
	 *
	 * @exception IllegalArgumentException if the root element
	 * is null.
	 */
	public void setRootElement(Element element)
	{
		// A root element once set is never null. getRootElement still returns null if none was
		// ever set.
		if (element == null)
		{
			throw new IllegalArgumentException("Root element is null.");
		}
        
		m_rootElement = element;
	}
    
	/**
	 * Gets the URI resolver that will be used to resolve URIs.
	 * 
	 * @return the URI resolver
	 */
	public ExternalResolver getExternalResolver()
	{
		return m_externalResolver;
	}
    
	/**
	 * Sets the URI resolver that will be used to resolve URIs.
	 * @param externalResolver the URI resolver for this DAO.
	 */
	public void setExternalResolver(ExternalResolver externalResolver)
	{
		m_externalResolver = externalResolver;
	}
}
