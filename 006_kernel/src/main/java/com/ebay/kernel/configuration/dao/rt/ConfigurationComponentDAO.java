package com.ebay.kernel.configuration.dao.rt;

import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.configuration.rt.ConfigurationComponent;
import com.ebay.kernel.configuration.rt.ExternalResolver;

import java.net.URL;

/**
 * Defines the interface for ConfigurationComponentDAOs.
 */
public interface ConfigurationComponentDAO {
	
	/**
	 * @return array of ConfigurationComponents found in the source document
	 */
	public ConfigurationComponent[] loadConfigurationComponents() throws ConfigurationException;
	
	/**
	 * Sets the URL source from which the XML is loaded.
	 * 
	 * @param absUrlToConfigComponents
	 */
	public void setUrlToConfigurationComponent(URL absUrlToConfigComponents);
	
	
	/**
	 * Used by the ConfigurationManager to set the ExternalResolver configured for the
	 * ConfigurationManager.
	 * 
	 * @param externalResolver - the ExternalResolver
	 */
	public void setExternalResolver(ExternalResolver externalResolver);

}
