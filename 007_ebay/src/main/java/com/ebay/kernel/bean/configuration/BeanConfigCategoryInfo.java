package com.ebay.kernel.bean.configuration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes the configuration category of a config bean: its id, alias and group, whether its
 * changes are persisted (and to which file), whether operations may manage it, and its
 * description. A category id is described once per JVM; asking again for the same id fails unless
 * the caller asks for the existing description to be returned.
 *
 * @see BaseConfigBean#init(BeanConfigCategoryInfo, boolean)
 * @see BeanConfigCategoryInfoBuilder
 */
public class BeanConfigCategoryInfo implements Serializable {

	private static final long serialVersionUID = 6436812359733520339L;

	/**
	 * Every category described so far, by id.
	 */
	private static final Map<String, BeanConfigCategoryInfo> s_infos =
		new HashMap<String, BeanConfigCategoryInfo>();

	private final String m_categoryId;
	private final String m_alias;
	private final String m_group;
	private final boolean m_persistent;
	private final boolean m_opsManagable;
	private final String m_persistFileUri;
	private final String m_description;
	/**
	 * Transient: after deserialization this is null, which is why the getter falls back to the
	 * default factory.
	 */
	private final transient ConfigManagementAdapterFactory m_cmAdapterFactory;

	BeanConfigCategoryInfo(String categoryId, String alias, String group, boolean persistent,
			boolean opsManagable, String persistFileUri, String description,
			ConfigManagementAdapterFactory cmAdapterFactory) {
		m_categoryId = categoryId;
		// The manager names categories by alias as well as id; a missing alias is the id.
		m_alias = (alias == null || alias.trim().length() == 0) ? categoryId : alias;
		m_group = group;
		m_persistent = persistent;
		m_opsManagable = opsManagable;
		m_persistFileUri = persistFileUri;
		m_description = description;
		// A null factory means the default one, chosen when the description is made.
		m_cmAdapterFactory = cmAdapterFactory == null
			? ConfigManagementAdapterFactory.getDefaultFactory() : cmAdapterFactory;
	}

	/**
	 * Describes a new configuration category.
	 *
	 * @param categoryId the category id, unique in the JVM
	 * @param alias another name of the category; null for none
	 * @param group the group the category is shown in
	 * @param persistent whether changes are written to the persist file
	 * @param opsManagable whether operations (the console, config commands) manage the category
	 * @param persistFileUri the file changes are written to; null for the default file
	 * @param description the category description
	 * @return the description of the category
	 * @throws ConfigCategoryCreateException if the id is blank or already described
	 */
	public static BeanConfigCategoryInfo createBeanConfigCategoryInfo(String categoryId,
			String alias, String group, boolean persistent, boolean opsManagable,
			String persistFileUri, String description) throws ConfigCategoryCreateException {
		return createBeanConfigCategoryInfo(categoryId, alias, group, persistent, opsManagable,
			persistFileUri, description, false);
	}

	/**
	 * Describes a configuration category, or returns the description made earlier for the same id.
	 *
	 * @param returnExisting true to get the earlier description of the same id instead of an
	 * exception
	 * @see #createBeanConfigCategoryInfo(String, String, String, boolean, boolean, String, String)
	 */
	public static BeanConfigCategoryInfo createBeanConfigCategoryInfo(String categoryId,
			String alias, String group, boolean persistent, boolean opsManagable,
			String persistFileUri, String description, boolean returnExisting)
			throws ConfigCategoryCreateException {
		return create(categoryId, alias, group, persistent, opsManagable, persistFileUri,
			description, null, returnExisting);
	}

	static BeanConfigCategoryInfo create(String categoryId, String alias, String group,
			boolean persistent, boolean opsManagable, String persistFileUri, String description,
			ConfigManagementAdapterFactory cmAdapterFactory, boolean returnExisting)
			throws ConfigCategoryCreateException {
		// An id of spaces only counts as blank. It is refused before the lock is taken, so the
		// registry is never touched.
		if (categoryId == null || categoryId.trim().length() == 0) {
			throw new ConfigCategoryCreateException("Configuration category id is blank.");
		}
		// The lookup and the put share one lock. When two threads describe the same id, one
		// creates it and the other gets that description or the exception.
		synchronized (s_infos) {
			BeanConfigCategoryInfo existing = s_infos.get(categoryId);
			if (existing != null) {
				// The earlier description is returned as it is. The alias, group, persistence and
				// other arguments of this call are ignored.
				if (returnExisting) {
					return existing;
				}
				throw new ConfigCategoryCreateException("Configuration category " + categoryId
					+ " already exists.");
			}
			BeanConfigCategoryInfo info = new BeanConfigCategoryInfo(categoryId, alias, group,
				persistent, opsManagable, persistFileUri, description, cmAdapterFactory);
			// From here on, any later call for this id without returnExisting fails.
			s_infos.put(categoryId, info);
			return info;
		}
	}

	public String getCategoryId() {
		return m_categoryId;
	}

	public String getAlias() {
		return m_alias;
	}

	public String getGroup() {
		return m_group;
	}

	public boolean isPersistent() {
		return m_persistent;
	}

	public boolean isOpsManagable() {
		return m_opsManagable;
	}

	public String getPersistFileUri() {
		return m_persistFileUri;
	}

	public String getDescription() {
		return m_description;
	}

	/**
	 * @return the factory of the adapter that connects beans of this category to configuration
	 * management
	 */
	public ConfigManagementAdapterFactory getCmAdapterFactory() {
		// Needed because the transient factory is null in a deserialized copy.
		return m_cmAdapterFactory == null ? ConfigManagementAdapterFactory.getDefaultFactory()
			: m_cmAdapterFactory;
	}

	@Override
	public String toString() {
		return "BeanConfigCategoryInfo {id=" + m_categoryId + ", alias=" + m_alias + ", group="
			+ m_group + ", persistent=" + m_persistent + ", opsManagable=" + m_opsManagable
			+ ", persistFileUri=" + m_persistFileUri + "}";
	}
}
