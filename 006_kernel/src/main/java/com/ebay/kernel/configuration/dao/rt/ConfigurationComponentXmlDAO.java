package com.ebay.kernel.configuration.dao.rt;

import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.configuration.rt.ConfigurationComponent;
import com.ebay.kernel.configuration.rt.ExternalResolver;

import java.net.URL;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @see ConfigurationComponentDAO
 * @see XmlDAOSupport
 */
public class ConfigurationComponentXmlDAO 
	extends XmlDAOSupport
	implements ConfigurationComponentDAO {
	
	private URL m_absUrlToConfigComponents;
	private ExternalResolver m_externalResolver;
	
	private static final String ELEMENT_CONFIGURATION_COMPONENT = "ConfigurationComponent";
	
	private static final String ATTRIBUTE_CONFIGURATION_COMPONENT_ID = "id";
	private static final String ATTRIBUTE_CONFIGURATION_COMPONENT_DESCRIPTION = "description";
	private static final String ATTRIBUTE_CONFIGURATION_COMPONENT_INIT_DATA = "initData";

	/**
	 * This implementation provides no parser properties and returns null.
	 * 
	 * @see XmlDAOSupport#getParserProperties()
	 */
	protected HashMap getParserProperties() {
		// Returning null makes the user-defined pass only switch validation off. The global
		// properties in XmlDAOSupport are still applied afterwards, so schema validation stays on.
		return null;
	}
	
	/**
	 * Implements method defined by ConfigurationComponentDAO interface.
	 * 
	 * @see ConfigurationComponentDAO#setExternalResolver
	 */
	public void setExternalResolver(ExternalResolver externalResolver) {
		m_externalResolver = externalResolver;		
	}	

	/**
	 * Sets the URL source from which the XML is loaded.
	 * 
	 * @param absUrlToConfigComponents
	 */
	public void setUrlToConfigurationComponent(URL absUrlToConfigComponents) {
		m_absUrlToConfigComponents = absUrlToConfigComponents;
	}

	
	/**
	 * Reads the XML source document and returns an array of ConfigurationComponent objects.
	 * 
	 * @return array of ConfigurationComponent objects as specified in the XML source document. 
	 * @throws ConfigurationException
	 */
	public ConfigurationComponent[] loadConfigurationComponents()
		throws ConfigurationException {
			
		try {
			Element root = loadRootElement(m_absUrlToConfigComponents);
			// getElementsByTagName searches every descendant of the root in document order, not
			// only its direct children.
			NodeList configComponentList = root.getElementsByTagName(ELEMENT_CONFIGURATION_COMPONENT);
			return loadConfigurationComponents(configComponentList);
		}
		catch(Exception any) {
			// Every failure is rethrown as a plain ConfigurationException, including a missing
			// file, a parse error or a bad parser property. Only the class name and message of the
			// cause are kept, not the cause itself.
			throw new ConfigurationException(
				this.getClass().getName()
				+ " could not load Configuration Components from location "
				+ m_absUrlToConfigComponents
				+ " because : "
				+ any.getClass().getName()
				+ " : "
				+ any.getMessage());
		}
	}
	
	
	private ConfigurationComponent[] loadConfigurationComponents(NodeList configComponentList) {
			
		int numConfigurationComponents = configComponentList.getLength();
		
		// The array is sized from the match count, so a document with no ConfigurationComponent
		// elements yields an empty array.
		ConfigurationComponent[] configurationComponents = new ConfigurationComponent[numConfigurationComponents];
		
		for (int i = 0; i < numConfigurationComponents; i++) {
			
			// The cast holds because getElementsByTagName returns only Element nodes.
			Element configComponent = (Element) configComponentList.item(i);
			// An absent attribute comes back as an empty string, never null.
			String attr_id = configComponent.getAttribute(ATTRIBUTE_CONFIGURATION_COMPONENT_ID);
			String attr_description = configComponent.getAttribute(ATTRIBUTE_CONFIGURATION_COMPONENT_DESCRIPTION);
			String attr_initData = configComponent.getAttribute(ATTRIBUTE_CONFIGURATION_COMPONENT_INIT_DATA);
				
			configurationComponents[i] = new ConfigurationComponent(attr_id, attr_description, attr_initData);
		}
					
		return configurationComponents;
	}


}
