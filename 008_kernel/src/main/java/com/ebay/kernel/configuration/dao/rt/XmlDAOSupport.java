package com.ebay.kernel.configuration.dao.rt;

import com.ebay.kernel.configuration.ConfigurationException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This class serves as the base for classes that read XML documents in order to
 * initialize configuration objects.
 * 
 * 
 * Example XML DAO property name space setup for the ConfigurationType: <br>
 * <br>
 * <code>
 * HashMap parserProperties = new HashMap();
 * String nameSpace = "http://www.ebay.com";
 * 
 * URL urlToConfigurationType = com.ebay.wsp.control.configuration.MyConfiguration.class.getResource("MyConfiguration.xsd");
 * String urlStringToConfigurationType = urlToConfigurationType.toString();
 * String schemaLocation = new StringBuilder(nameSpace).append (" " ).append(urlStringToConfigurationType).toString();
 * 
 * parserProperties.put(SCHEMA_LOCATION, schemaLocation);
 * parserProperties.put(VALIDATION, Boolean.TRUE);
 * 
 * 
 * This setup is placed in the XXXConfigurationDAO's getParserProperties() method 
 * which overrides the method found in XmlDAOSupport.
 * </code>
 * <br>
 * However there is a simpler method which can be used via a static method in XmlDAOSupport:
 * <br>
 * <br>
 * <code>
 * public abstract class ConfigurationTypeDAO extends XmlDAOSupport {
 * 
 * static {
 *      String ebayNameSpace = "http://www.ebay.com";
 * 
 *      String configurationNameSpace ="http://www.ebay.com/configuration.xsd";
 *       URL urlToConfigurationNameSpace = com.ebay.wsp.control.configuration.config.loader.ControlConfigurationLoader.class.getResource("ConfigurationTypeDefinitions.xsd");
 *       String urlStringToConfigurationNameSpace = urlToConfigurationNameSpace.toString();
 *       String schemaLocationForConfigurationNameSpace = configurationNameSpace + " " + urlStringToConfigurationNameSpace;
 * 
 *       XmlDAOSupport.addGlobalParserProperty(XmlDAOSupport.SCHEMA_LOCATION, schemaLocationForConfigurationNameSpace);
 *  }
 * </code>
 * 
 * The caveat to this approach is that it is used by every class deriving from
 * ConfigurationTypeDAO and that the XSD used for validation will always be the
 * one supplied by the ConfigurationType and not one of the vendor's.
 */
public abstract class XmlDAOSupport {

  static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";

  static final String NAMESPACE_PREFIXES_FEATURE_ID = "http://xml.org/sax/features/namespace-prefixes";

  static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";

  static final String SCHEMA_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/schema";

  static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "http://apache.org/xml/features/validation/schema-full-checking";

  static final String DYNAMIC_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/dynamic";

  static final String NO_NAMESPACE_SCHEMA_LOCATION_ID = "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";

  // The XSD used to validate an XML file has a required schemaLocation
  // property which is of the format: <namespace> <schemaLocation>
  // for example - http://www.ebay.com http://www.ebay.com/configuration.xsd
  public static final String SCHEMA_LOCATION = "http://apache.org/xml/properties/schema/external-schemaLocation";

  // Feature that turns validation of the XML document on
  public static final String VALIDATION = "http://xml.org/sax/features/validation";

  public static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

  public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

  public static final String EBAY_NAMESPACE = "http://www.ebay.com";

  /**
   * Built once when the class loads and shared by every subclass.
   */
  private static final HashMap m_globalParserProperties = createDefaultParserProperties();

  /**
   * Default parser properties to be used by all vendor configurations loaded
   * via XML
   * 
   */
  private static HashMap createDefaultParserProperties() {
    HashMap parserProperties = new HashMap();

    // Add the NameSpace for the ConfigurationType XSD to the default properties
    // to be used for all vendor configurations loaded via XML as the vendor
    // XML must abide by the ConfigurationType XSD.
    URL schemaLocationUrl = XmlDAOSupport.class
        .getResource("ConfigurationTypeDefinitions.xsd");

    // If ConfigurationTypeDefinitions.xsd is not next to this class, getResource gives null. This
    // line then throws, and class initialisation fails.
    String schemaLocation = schemaLocationUrl.toString();

    String absoluteLocation = new StringBuilder(EBAY_NAMESPACE).append(
        " ").append(schemaLocation).toString();
    parserProperties.put(SCHEMA_LOCATION, absoluteLocation);

    // VALIDATION has the same URI as VALIDATION_FEATURE_ID, so the later put keeps the same key
    // and value.
    parserProperties.put(VALIDATION, Boolean.TRUE);

    setSchemaValidationProperties ( parserProperties );

    return parserProperties;
  }

  // This loads the default parser properties required (namespaces) for schema
  // validation
  private static void setSchemaValidationProperties(Map properties) {
    // NAMESPACES_FEATURE_ID - this is set by default as it is required by the SCHEMA_VALIDATION_FEATURE_ID
    properties.put(NAMESPACES_FEATURE_ID, Boolean.TRUE);

    // required property
    properties.put(VALIDATION_FEATURE_ID, Boolean.TRUE);

    // schema validation
    properties.put(SCHEMA_VALIDATION_FEATURE_ID, Boolean.TRUE);

    // full schema checking
    properties.put(SCHEMA_FULL_CHECKING_FEATURE_ID, Boolean.TRUE);

    // dynamic validation
    properties.put(DYNAMIC_VALIDATION_FEATURE_ID, Boolean.TRUE);
  }

  /**
   * Each configuration DAO class must implement this method with the
   * appropriate properties. The properties define how the XML document is
   * parsed. Returning null or an empty map sets no user defined properties.
   */
  protected abstract HashMap getParserProperties();

  /**
   * This method adds a property to the default DAO properties for documents
   * vendors load via XML
   * 
   */
  public static void addGlobalParserProperty(String name, Object value) {
    // Changes the shared map for every later load by every subclass. Documents already loaded are
    // not affected.
    m_globalParserProperties.put(name, value);
  }

  /**
   * Parses the XML document at the given URL and returns its root element.
   */
  protected Element loadRootElement(URL urlToXmlDocument)
      throws FileNotFoundException, ConfigurationDAOException {
    try {
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
          .newInstance();

      // Validation is asked for through the factory attributes set below, not through this flag.
      documentBuilderFactory.setValidating(false);

      // User properties go first and global ones second, so a global key overwrites a user setting
      // for the same attribute.
      configureUserDefinedProperties(documentBuilderFactory);

      // These parser properties are defined by XmlDAOSupport used by all
      // vendors loading a document via XML
      configureGlobalProperties(documentBuilderFactory);

      // Set after the properties so the factory is always namespace-aware, whatever the maps
      // contain.
      documentBuilderFactory.setNamespaceAware(true);

      DocumentBuilder documentBuilder = documentBuilderFactory
          .newDocumentBuilder();

      // Parse warnings and errors are logged and passed to listeners instead of thrown. Only fatal
      // errors stop the parse.
      documentBuilder.setErrorHandler(new DefaultErrorHandler(urlToXmlDocument));

      InputStream inputStream = urlToXmlDocument.openStream();
      InputSource inputSource = new InputSource(inputStream);
      Document doc = documentBuilder.parse(inputSource);

      return doc.getDocumentElement();
    } catch (FileNotFoundException e) {
      // Re-thrown unwrapped so callers such as XmlDAO.setUrl can treat a missing document as
      // non-fatal.
      throw e;
    } catch (Exception e) {
      // All other failures, including setting properties and parsing, become
      // ConfigurationDAOException with the cause kept.
      throw new ConfigurationDAOException(new StringBuilder("Cannot parse document from ").append(urlToXmlDocument).append(".\n").append(
          e).toString(), e);
    }
  }

  /**
   * This is where the user defined parser properties, as returned by
   * getParserProperties(), are used.
   * 
   * @throws ConfigurationException
   */
  private void configureUserDefinedProperties(
      DocumentBuilderFactory documentBuilderFactory)
      throws ConfigurationException {
    HashMap parserProperties = getParserProperties();

    setParserProperties("user defined", documentBuilderFactory,
        parserProperties);
  }

  /**
   * These parser properties are defined by XmlDAOSupport used by all vendors
   * loading a document via XML
   * 
   * @throws ConfigurationException
   */
  private void configureGlobalProperties(
      DocumentBuilderFactory documentBuilderFactory)
      throws ConfigurationException {
    setParserProperties("global", documentBuilderFactory,
        m_globalParserProperties);
  }

  /**
   * Set up the parser properties if they exist. The SYS_ADMIN needs to set up
   * the configuration properly and the application must not load if it cannot
   * be set up correctly.
   */
  private void setParserProperties(String setByWho,
      DocumentBuilderFactory documentBuilderFactory, HashMap parserProperties)
      throws ConfigurationException {
    String propName = "";
    Object propValue = null;

    try {
      // A null or empty map sets no attributes and only turns the validation flag off.
      if (parserProperties != null && parserProperties.size() >= 1) {

        Iterator parserPropsIterator = parserProperties.keySet().iterator();

        while (parserPropsIterator.hasNext()) {
          // propName and propValue stay outside the loop so the error message names the property
          // that failed.
          propName = (String) parserPropsIterator.next();
          propValue = parserProperties.get(propName);

          // Map to DocumentBuilderFactory as a case sensitive string
          // and set the value on the factory for use by the parser.
          documentBuilderFactory.setAttribute(propName, propValue);
        }

      } else {
        // else turn validation off
        documentBuilderFactory.setValidating(false);
      }
    } catch (Exception e) {
      throw new ConfigurationException(new StringBuilder( "Could not set up ") .append(setByWho).append(" parser property ").append(
          propName).append(" with value ").append(propValue).append(" because ").append(e.getClass().getName()).append(" : ").append(e.getMessage()).toString(), e);
    }
  }

}
