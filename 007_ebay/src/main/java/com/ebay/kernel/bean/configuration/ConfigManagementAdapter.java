package com.ebay.kernel.bean.configuration;

/**
 * Connects one config bean to configuration management: it creates (or joins) the bean's
 * configuration category, keeps the category's attributes equal to the bean's properties, and
 * brings changes made through configuration management back into the bean.
 *
 * @see ConfigManagementAdapterFactory
 */
public interface ConfigManagementAdapter {

	/**
	 * Creates or joins the bean's configuration category and publishes the bean's properties as
	 * its attributes.
	 *
	 * @param getInitValueFromCM true to take the values the category already holds (persisted or
	 * loaded from configuration files) into the bean first; false to overwrite them with the
	 * bean's values
	 * @throws ConfigCategoryCreateException if the category cannot be created or joined
	 */
	public void register(boolean getInitValueFromCM) throws ConfigCategoryCreateException;

	/**
	 * Publishes a property value to the category (and persists it when the category persists).
	 *
	 * @param info the property
	 * @param value its new value
	 */
	public void setManagedAttribute(BeanPropertyInfo info, Object value);

	/**
	 * Removes a property from the category, so it is no longer shown or managed.
	 *
	 * @param info the property
	 */
	public void removeManagedAttribute(BeanPropertyInfo info);

	/**
	 * Attaches a warning to a property's attribute, or clears it.
	 *
	 * @param info the property
	 * @param warning the warning text; null clears it
	 */
	public void setWarning(BeanPropertyInfo info, String warning);
}
