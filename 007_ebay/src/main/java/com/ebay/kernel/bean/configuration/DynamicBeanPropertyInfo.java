package com.ebay.kernel.bean.configuration;

/**
 * Describes a property that was added to a {@link DynamicConfigBean} at run time. It has no bean
 * field; the value type is taken from the first value the property was given.
 */
public class DynamicBeanPropertyInfo extends BeanPropertyInfo {

	private static final long serialVersionUID = 8406102860011734911L;

	private final Class<?> m_valueType;

	/**
	 * @param name the property name
	 * @param valueType the type of its values, or null when the first value was null
	 */
	DynamicBeanPropertyInfo(String name, Class<?> valueType) {
		// No field is passed: the value lives in the DynamicConfigBean's map and the type in
		// m_valueType.
		super(null, name, true);
		m_valueType = valueType;
	}

	/**
	 * @return the type of the property's values, or null when unknown
	 */
	public Class<?> getValueType() {
		return m_valueType;
	}

	/**
	 * A dynamic property's type is its value type.
	 */
	@Override
	public Class<?> getFieldType() {
		// There is no field to take the type from. This is null when the first value was null, and
		// createAttribute then falls back to the value's class or String.
		return m_valueType;
	}

	@Override
	public String toString() {
		return "DynamicBeanPropertyInfo {name=" + getName() + ", valueType=" + m_valueType + "}";
	}
}
