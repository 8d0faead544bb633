package com.ebay.kernel.bean.configuration;

/**
 * Creates the {@link ConfigManagementAdapter} of each config bean. The default factory connects
 * beans to the {@link com.ebay.kernel.configuration.ConfigurationManager}, one category MBean per
 * bean category.
 */
public abstract class ConfigManagementAdapterFactory {

	/**
	 * Holds no state, so one shared instance serves every bean, but each call builds a new adapter
	 * for the bean it is given.
	 */
	private static final ConfigManagementAdapterFactory s_defaultFactory =
		new ConfigManagementAdapterFactory() {
			@Override
			public ConfigManagementAdapter createAdapter(BaseConfigBean bean,
					BeanConfigCategoryInfo categoryInfo) {
				return new ConfigurationManagerAdapter(bean, categoryInfo);
			}
		};

	/**
	 * @return the factory of adapters over the ConfigurationManager
	 */
	public static ConfigManagementAdapterFactory getDefaultFactory() {
		return s_defaultFactory;
	}

	/**
	 * @param bean the bean to connect
	 * @param categoryInfo the bean's category
	 * @return the adapter of the bean
	 */
	public abstract ConfigManagementAdapter createAdapter(BaseConfigBean bean,
			BeanConfigCategoryInfo categoryInfo);
}
