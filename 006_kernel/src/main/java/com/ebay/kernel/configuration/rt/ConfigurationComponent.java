package com.ebay.kernel.configuration.rt;

/**
 * One ConfigurationComponent element of a configuration document: its id, its description and
 * the data it is initialized with.
 */
public class ConfigurationComponent {

	/**
	 * All three fields are final and set only by the constructor, so a component never changes
	 * once built. Null is accepted for any of them.
	 */
	private final String m_id;
	private final String m_description;
	private final String m_initData;

	/**
	 * @param id the component id
	 * @param description the component description
	 * @param initData the initialization data, as written in the document
	 */
	public ConfigurationComponent(String id, String description, String initData) {
		m_id = id;
		m_description = description;
		m_initData = initData;
	}

	public String getId() {
		return m_id;
	}

	public String getDescription() {
		return m_description;
	}

	public String getInitData() {
		return m_initData;
	}

	@Override
	public String toString() {
		// Null fields print as "null".
		return "ConfigurationComponent {id=" + m_id + ", description=" + m_description
			+ ", initData=" + m_initData + "}";
	}
}
