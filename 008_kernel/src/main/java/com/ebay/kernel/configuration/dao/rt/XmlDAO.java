package com.ebay.kernel.configuration.dao.rt;

import com.ebay.kernel.configuration.rt.ExternalResolver;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Base class for XmlDAO objects to derive from. This class holds the internal
 * representing of the XML document stored in a DOM Element.
 */
public abstract class XmlDAO extends XmlDAOSupport {
  /**
   * The location of the XML document
   */
  private URL m_url;

  /**
   * The root DOM Element representing the XML document
   */
  private Element m_rootElement;

  /**
   * The ExternalResolver used for obtaining external data
   */
  private ExternalResolver m_externalResolver = null;

  /**
   * Creates a DAO without a URL or root element.
   */
  public XmlDAO() {
  }

  // This method must be overridden in order to validate your vendor
  // specified XML against the appropriate XSD.
  @Override
  protected abstract HashMap getParserProperties();

  /**
   * Constructor which built an XXXConfigurationDAO object using the URL from
   * which to construct an XXXConfiguration object.
   * 
   * @param url
   *                The URL string where the XML document containing the
   *                constructor data exists.
   * @param externalResolver
   *                the ExternalResolver used for obtaining external data.
   */
  public XmlDAO(String url, ExternalResolver externalResolver)
      throws ConfigurationDAOException, MalformedURLException {
    // Null or blank input fails with MalformedURLException, because an empty string has no
    // protocol.
    this(getFullURL(url), externalResolver);
  }

  public static URL getFullURL(String relativeUrlString)
      throws MalformedURLException {

    String trimmedUrlString = relativeUrlString != null ? relativeUrlString
        .trim() : "";

    // Despite the parameter name, the string must be an absolute URL with a protocol.
    URL fullURL = new URL(trimmedUrlString);

    return fullURL;
  }

  /**
   * Constructor which can be used to populate the XXXConfiguration object using
   * the XXXConfigurationDAO associated with a particular ConfigurationType
   * object.
   * 
   * @param url
   *                the URL to use for getting the constructor data for the
   *                class.
   * @param externalResolver
   *                the ExternalResolver used for obtaining external data.
   */
  public XmlDAO(URL url, ExternalResolver externalResolver)
      throws ConfigurationDAOException {
    setExternalResolver(externalResolver);
    setUrl(url);
  }

  /**
   * Use this method when the root element has already been loaded for easy
   * access from sub-element daos.
   * 
   * @param externalResolver
   *                the ExternalResolver used for obtaining external data.
   */
  public XmlDAO(Element root, ExternalResolver externalResolver) {
    setExternalResolver(externalResolver);
    setRootElement(root);
  }

  /**
   * Sets the URL where the XML document is located.
   */
  public void setUrl(URL url) throws ConfigurationDAOException {
    // Null is refused here, before any load is tried.
    if (url == null) {
      throw new IllegalArgumentException("URL is null.");
    }

    // The URL is stored before loading, so getUrl returns it even if the document is missing or
    // fails to parse.
    m_url = url;

    try {
      // loadRootElement lets FileNotFoundException through unwrapped, so the missing-file case
      // below can be told apart.
      Element root = super.loadRootElement(url);
      setRootElement(root);
    } catch (FileNotFoundException e) {
      // a missing document leaves the root element unset
    } catch (Exception e) {
      // Any other load failure is raised with the original exception as the cause.
      throw new ConfigurationDAOException(new StringBuilder("Cannot parse document from ").append(m_url).append(".\n").append(e).toString(), e);
    }
  }

  /**
   * Returns the URL to where the location of the XML document is.
   */
  public URL getUrl() {
    return m_url;
  }

  /**
   * Returns the root DOM element representing the XML document
   */
  public Element getRootElement() {
    return m_rootElement;
  }

  /**
   * Sets the root DOM element representing the XML document
   */
  public void setRootElement(Element element) {
    // Null is refused here, so a null root only means no document has been loaded yet.
    if (element == null) {
      throw new IllegalArgumentException("Root element is null.");
    }

    m_rootElement = element;
  }

  /**
   * Returns the ExternalResolver used for obtaining external data.
   */
  public ExternalResolver getExternalResolver() {
    return m_externalResolver;
  }

  /**
   * Sets the ExternalResolver used for obtaining external data.
   */
  public void setExternalResolver(ExternalResolver externalResolver) {
    m_externalResolver = externalResolver;
  }

}
