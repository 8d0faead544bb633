package com.ebay.kernel.bean.configuration;

/**
 * Builds a {@link BeanConfigCategoryInfo} step by step. By default the category is not persistent,
 * not managed by operations, uses the default configuration management adapter, and an id that is
 * already described makes {@link #build()} fail.
 */
public class BeanConfigCategoryInfoBuilder {

	private String m_categoryId;
	private String m_alias;
	private String m_group;
	private boolean m_persistent;
	private String m_persistFileUri;
	private boolean m_opsManagable;
	private String m_description;
	private ConfigManagementAdapterFactory m_cmAdapterFactory;
	/**
	 * Off by default, so building an id that is already described throws.
	 */
	private boolean m_returnExisting;

	public BeanConfigCategoryInfoBuilder setCategoryId(String categoryId) {
		m_categoryId = categoryId;
		return this;
	}

	public BeanConfigCategoryInfoBuilder setAlias(String alias) {
		m_alias = alias;
		return this;
	}

	public BeanConfigCategoryInfoBuilder setGroup(String group) {
		m_group = group;
		return this;
	}

	public BeanConfigCategoryInfoBuilder setPersistent(boolean persistent) {
		m_persistent = persistent;
		return this;
	}

	public BeanConfigCategoryInfoBuilder setPersistFileUri(String persistFileUri) {
		m_persistFileUri = persistFileUri;
		return this;
	}

	public BeanConfigCategoryInfoBuilder setOpsManagable(boolean opsManagable) {
		m_opsManagable = opsManagable;
		return this;
	}

	public BeanConfigCategoryInfoBuilder setDescription(String description) {
		m_description = description;
		return this;
	}

	public BeanConfigCategoryInfoBuilder setCmAdapterFactory(ConfigManagementAdapterFactory factory) {
		m_cmAdapterFactory = factory;
		return this;
	}

	public BeanConfigCategoryInfoBuilder setReturnExisting(boolean returnExisting) {
		m_returnExisting = returnExisting;
		return this;
	}

	/**
	 * @return the category description
	 * @throws ConfigCategoryCreateException if the id is blank, or already described and
	 * returnExisting is off
	 */
	public BeanConfigCategoryInfo build() throws ConfigCategoryCreateException {
		// All checks happen in create, and the setters accept anything. A null or blank id fails
		// here, not in setCategoryId. Reusing the builder with the same id fails on the second
		// build unless returnExisting is on.
		return BeanConfigCategoryInfo.create(m_categoryId, m_alias, m_group, m_persistent,
			m_opsManagable, m_persistFileUri, m_description, m_cmAdapterFactory, m_returnExisting);
	}
}
