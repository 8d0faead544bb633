/*
 * Reads ConfigurationComponent definitions from an XML document at a URL and turns each
 * ConfigurationComponent element into a ConfigurationComponent object.
 * setUrlToConfigurationComponent must be called before loadConfigurationComponents. That method
 * parses the document through the inherited loadRootElement, collects the matching elements and
 * delegates to the private overload to build the array. Parsing uses only the global parser
 * properties because getParserProperties returns null. Any exception is rethrown as a
 * ConfigurationException naming the URL and the cause.
 */
package com.ebay.kernel.configuration.dao.rt;

import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.configuration.rt.ConfigurationComponent;
import com.ebay.kernel.configuration.rt.ExternalResolver;

import java.net.URL;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationComponentXmlDAO extends XmlDAOSupport implements
    ConfigurationComponentDAO {

  private URL m_absUrlToConfigComponents;

  private ExternalResolver m_externalResolver;

  // XML Elements corresponding to ConfigurationComponent
  private static final String ELEMENT_CONFIGURATION_COMPONENT = "ConfigurationComponent";

  private static final String ATTRIBUTE_CONFIGURATION_COMPONENT_ID = "id";

  private static final String ATTRIBUTE_CONFIGURATION_COMPONENT_DESCRIPTION = "description";

  private static final String ATTRIBUTE_CONFIGURATION_COMPONENT_INIT_DATA = "initData";

  /**
   * Returns no user defined parser properties, so only the global parser
   * properties apply to the ConfigurationComponent XML.
   */
  @Override
  protected HashMap getParserProperties() {
    return null;
  }

  public ConfigurationComponentXmlDAO() {

  }

  /**
   * @see com.ebay.kernel.configuration.dao.rt.ConfigurationComponentDAO#setExternalResolver ..
   */
  @Override
  public void setExternalResolver(ExternalResolver externalResolver) {
    m_externalResolver = externalResolver;

  }

  @Override
  public void setUrlToConfigurationComponent(URL absUrlToConfigComponents) {
    m_absUrlToConfigComponents = absUrlToConfigComponents;
  }

  /**
   * @see com.ebay.kernel.configuration.dao.rt.ConfigurationComponentDAO#loadConfigurationComponents()
   * @throws ConfigurationException
   */
  @Override
  public ConfigurationComponent[] loadConfigurationComponents()
      throws ConfigurationException {
    ConfigurationComponent[] configurationComponents = null;
    NodeList configComponentList = null;

    try {
      Element root = loadRootElement(m_absUrlToConfigComponents);
      // getElementsByTagName matches elements at any depth below the root, in document order.
      configComponentList = root
          .getElementsByTagName(ELEMENT_CONFIGURATION_COMPONENT);
      configurationComponents = loadConfigurationComponents(configComponentList);
    } catch (Exception any) {
      // The cause's class and message are folded into the text, so callers see why loading failed
      // without unwrapping anything.
      throw new ConfigurationException(new StringBuilder(getClass().getName())
          .append(" could not load Configuration Components from location ")
          .append(m_absUrlToConfigComponents).append(" because : ").append(any.getClass().getName())
          .append(" : ").append(any.getMessage()).toString());
    }

    return configurationComponents;
  }

  private ConfigurationComponent[] loadConfigurationComponents(
      NodeList configComponentList) {
    // An empty list yields a zero-length array rather than null.
    int numConfigurationComponents = configComponentList.getLength();

    ConfigurationComponent[] configurationComponents = new ConfigurationComponent[numConfigurationComponents];

    // Loop over all ConfigurationComponent elements
    for (int i = 0; i < numConfigurationComponents; i++) {
      Element configComponent = (Element) configComponentList.item(i);
      // DOM getAttribute returns an empty string for an absent attribute, so a component can
      // receive an empty id, description or initData.
      String attr_id = configComponent
          .getAttribute(ATTRIBUTE_CONFIGURATION_COMPONENT_ID);
      String attr_description = configComponent
          .getAttribute(ATTRIBUTE_CONFIGURATION_COMPONENT_DESCRIPTION);
      String attr_initData = configComponent
          .getAttribute(ATTRIBUTE_CONFIGURATION_COMPONENT_INIT_DATA);

      configurationComponents[i] = new ConfigurationComponent(attr_id,
          attr_description, attr_initData);

    }
    return configurationComponents;
  }// loadConfigurationComponents

}
