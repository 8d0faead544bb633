package com.ebay.kernel.configuration.rt;

/**
 * One ConstructorParam element of a configuration document: a named constructor argument with
 * its type name and its value as text.
 */
public class ConstructorParam {

	/**
	 * Values are kept exactly as given, null included. The type is only a name here, and nothing
	 * in this class converts the value to it.
	 */
	private final String m_name;
	private final String m_type;
	private final String m_value;

	/**
	 * @param name the parameter name
	 * @param type the fully qualified type name of the parameter
	 * @param value the value as text
	 */
	public ConstructorParam(String name, String type, String value) {
		m_name = name;
		m_type = type;
		m_value = value;
	}

	public String getName() {
		return m_name;
	}

	public String getType() {
		return m_type;
	}

	public String getValue() {
		return m_value;
	}

	@Override
	public String toString() {
		return "ConstructorParam {name=" + m_name + ", type=" + m_type + ", value=" + m_value + "}";
	}
}
