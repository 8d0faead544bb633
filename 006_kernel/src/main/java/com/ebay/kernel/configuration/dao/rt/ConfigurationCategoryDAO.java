package com.ebay.kernel.configuration.dao.rt;

import com.ebay.kernel.configuration.rt.ConfigurationCategory;
import com.ebay.kernel.configuration.rt.ExternalResolver;

import java.net.URL;
import java.util.List;

/**
 * Defines the interface that DAOs must implement so they can be used by the ConfigurationManager.
 * 
 * @see ConfigurationDAOException
 * @see ConfigurationManager
 */
public interface ConfigurationCategoryDAO {
	
	/**
	 * Used by the ConfigurationManager to set the ExternalResolver configured for this Category.
	 * 
	 * @param externalResolver - the ExternalResolver
	 */
	public void setExternalResolver(ExternalResolver externalResolver);
	
	/**
	 * Sets the URL source from which the XML is loaded.
	 * 
	 * @param url
	 * @throws ConfigurationDAOException
	 */
	public void setUrl(URL url) throws ConfigurationDAOException;

	/**
	 * Gets the URL source from which the XML is loaded.
	 * 
	 * @return URL
	 */
	public URL getUrl();
	
	/**
	 * Returns true if the file read from disk is located in a temporary directory; otherwise false.
	 * 
	 * @return true if this is a temp file, false if not.
	 */
	public boolean isTemporaryFile();
	
	/**
	 * @return List of ConfigurationCategory objects found in the source document.
	 * @throws ConfigurationDAOException
	 */
	public List loadConfigurationCategoryList() throws ConfigurationDAOException;

	/**
	 * @param categoryName - the name of a specific ConfigurationCategory found in the source document.
	 * @return ConfigurationCategory found in the source document.
	 * @throws ConfigurationDAOException
	 */
	public ConfigurationCategory loadConfigurationCategory(String categoryName)
		throws ConfigurationDAOException;

	/**
	 * Updates the source document with the ConfigurationCategory.
	 * The ConfigurationCategory should already exist in the source document; otherwise an
	 * exception is thrown.
	 * 
	 * @throws ConfigurationDAOException
	 */
	public void storeConfigurationCategory(ConfigurationCategory confCategory)
		throws ConfigurationDAOException;


	/**
	 * Updates the source document with the list of ConfigurationCategory objects.
	 * All ConfigurationCategory objects should already exist in the source document; otherwise an
	 * exception is thrown.
	 * 
	 * @throws ConfigurationDAOException
	 */
	public void storeConfigurationCategoryList(List configCategories)
		throws ConfigurationDAOException;

}
