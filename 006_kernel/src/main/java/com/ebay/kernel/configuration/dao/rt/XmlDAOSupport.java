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
 * This abstract superclass lets subclasses override the parser properties
 * used when parsing the XML configuration data source.
 * It handles the default schema validation for source data that is formatted
 * according to ConfigurationTypeDefinitions.xsd, located next to this class.
 *
 */
public abstract class XmlDAOSupport {

	static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";
	static final String NAMESPACE_PREFIXES_FEATURE_ID = "http://xml.org/sax/features/namespace-prefixes";
	static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";
	static final String SCHEMA_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/schema";
	static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "http://apache.org/xml/features/validation/schema-full-checking";
	static final String DYNAMIC_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/dynamic";

	// Reference to a schema without a target namespace
	static final String NO_NAMESPACE_SCHEMA_LOCATION_ID =
		"http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";

	// Namespace-aware reference to a schema
	public static final String SCHEMA_LOCATION = "http://apache.org/xml/properties/schema/external-schemaLocation";
	public static final String VALIDATION = "http://xml.org/sax/features/validation";

	public static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	public static final String EBAY_NAMESPACE = "http://www.ebay.com";

	/**
	 * Built once at class load and shared, mutable, by every subclass and instance.
	 */
	private static final HashMap m_globalParserProperties = createDefaultParserProperties();
	
	private static HashMap createDefaultParserProperties()
	{
		HashMap parserProperties = new HashMap();
		// The schema is loaded from ConfigurationTypeDefinitions.xsd next to this class
		URL schemaLocationUrl = XmlDAOSupport.class.getResource("ConfigurationTypeDefinitions.xsd");	
		// If the xsd is not on the classpath, getResource returns null and this throws during
		// class initialisation, so the class cannot be used.
		String schemaLocation = schemaLocationUrl.toString();
		// external-schemaLocation takes namespace and location pairs separated by whitespace, here
		// the namespace followed by the schema URL.
		String absoluteLocation = EBAY_NAMESPACE+" "+schemaLocation;
		// Turn on XML Schema validation
		parserProperties.put(SCHEMA_LOCATION, absoluteLocation);
		parserProperties.put(VALIDATION, Boolean.TRUE);

		setSchemaValidationProperties(parserProperties);
	
		return parserProperties;
	}
	
	
    // Configures default parser properties.
	private static void setSchemaValidationProperties(Map properties) {
		// These lines enable validation
		// Assumes that the schemaLocation property is set elsewhere!
		properties.put(NAMESPACES_FEATURE_ID, Boolean.TRUE);
		properties.put(VALIDATION_FEATURE_ID, Boolean.TRUE);
		properties.put(SCHEMA_VALIDATION_FEATURE_ID, Boolean.TRUE);
		properties.put(SCHEMA_FULL_CHECKING_FEATURE_ID, Boolean.TRUE);
		properties.put(DYNAMIC_VALIDATION_FEATURE_ID, Boolean.TRUE);
	}

	protected abstract HashMap getParserProperties();

	/**
	 * Affects every later loadRootElement call in every subclass; a name already present is
	 * overwritten.
	 */
	public static void addGlobalParserProperty(String name, Object value)
	{
		m_globalParserProperties.put(name,value);
	}

	protected Element loadRootElement(URL urlToXmlDocument)
			throws FileNotFoundException, ConfigurationDAOException {
			
			try {		
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Switch validation off so that subclasses can configure their own validation
				// by overriding the getParserProperties() method.
				factory.setValidating(false);
									
				// Set user-defined properties
				configureUserDefinedProperties(factory);
				
				// Set global properties
				configureGlobalProperties(factory);
				
				// Set last and unconditionally; the schema location entry is keyed to a namespace,
				// so parsing must be namespace aware.
				factory.setNamespaceAware(true);
				
				DocumentBuilder builder = factory.newDocumentBuilder();
				
				// A new handler per parse ties every reported problem to this document's URL.
				builder.setErrorHandler(new DefaultErrorHandler(urlToXmlDocument));
				
				// For a missing file, openStream throws FileNotFoundException, which the catch
				// below passes on unwrapped.
				InputStream inputStream = urlToXmlDocument.openStream();
				InputSource inputSource = new InputSource(inputStream);
				
				Document doc = builder.parse(inputSource);
				
				return doc.getDocumentElement();
			}
			catch (FileNotFoundException e) {
				// Rethrown as is so callers such as XmlDAO.setUrl can tell a missing file apart
				// from unparsable content.
				throw e;
			}
			catch (Exception e) {
				throw new ConfigurationDAOException("Cannot parse document from " + urlToXmlDocument + ".\n" + e, e);
			}
	}

	private void configureUserDefinedProperties(DocumentBuilderFactory factory)
		throws ConfigurationException {
		HashMap parserProperties = getParserProperties();
		setParserProperties("user defined",factory,parserProperties);
	}

	private void configureGlobalProperties(DocumentBuilderFactory factory)
		throws ConfigurationException {
		setParserProperties("global",factory, m_globalParserProperties);
	}

	private void setParserProperties(String setByWho, DocumentBuilderFactory factory, HashMap parserProperties)
		throws ConfigurationException
	{
		// Holds the property being set when a failure occurs, so the exception message can name
		// it.
		String propName = "";
		Object propValue = null;
		try {
			// A null or empty map only switches validation off. It cannot undo the global pass,
			// which runs afterwards and always has entries.
			if (parserProperties == null || parserProperties.size() < 1) {
				// Switch validation off so that subclasses can configure their own validation
				// by overriding the getParserProperties() method.
				factory.setValidating(false);
			} else {
				// HashMap iteration order is unspecified, so properties are applied in no fixed
				// order.
				for (Iterator parserPropsIterator = parserProperties.keySet().iterator();
					 parserPropsIterator.hasNext();) {
					propName = (String) parserPropsIterator.next();
					propValue = parserProperties.get(propName);
					// setAttribute rejects names the underlying parser does not recognise with
					// IllegalArgumentException, reported below with the name and value.
					factory.setAttribute(propName, propValue);
				}
			}
		} catch (Exception e) {
			throw new ConfigurationException(
				"Could not set up "
				+ setByWho
				+ " parser property "
				+ propName
				+ " with value "
				+ propValue
				+ " because "
				+ e.getClass().getName()
				+ " : "
				+ e.getMessage(), e);

		}
	}


}
