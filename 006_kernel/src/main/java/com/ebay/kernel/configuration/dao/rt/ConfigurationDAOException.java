package com.ebay.kernel.configuration.dao.rt;

import com.ebay.kernel.configuration.ConfigurationException;

/**
 * Used by the configuration DAO classes to
 * indicate problems loading and storing configuration data.
 * 
 * @see ConfigurationXmlDAO
 */
public class ConfigurationDAOException 
	extends ConfigurationException {

	public ConfigurationDAOException(String message) { super(message); }
	/**
	 * Keeps the underlying exception as the cause; XmlDAO.setUrl and XmlDAOSupport.loadRootElement
	 * use this form.
	 */
	public ConfigurationDAOException(String message, Throwable causedBy) { super(message, causedBy); }

}
