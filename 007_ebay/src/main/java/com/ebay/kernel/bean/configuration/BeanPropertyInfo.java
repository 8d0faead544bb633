package com.ebay.kernel.bean.configuration;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Describes one property of a config bean: the name it has in the configuration category and the
 * bean field that holds its value. Beans create these with
 * {@link BaseConfigBean#createBeanPropertyInfo(String, String, boolean)} and keep them in public
 * static final fields; the field itself is found when the bean is initialized.
 */
public class BeanPropertyInfo implements Serializable {

	private static final long serialVersionUID = -3590287402209316434L;

	private final String m_fieldName;
	private final String m_name;
	private final boolean m_managed;

	/**
	 * The bean field, found on the first bean initialized with this info.
	 */
	private transient volatile Field m_field;

	/**
	 * @param fieldName the name of the bean field holding the value; null for a property with no
	 * field (a dynamic property)
	 * @param name the property name, which is the attribute name in the configuration category
	 * @param managed true when the configuration manager may change the property
	 */
	protected BeanPropertyInfo(String fieldName, String name, boolean managed) {
		if (name == null || name.trim().length() == 0) {
			throw new IllegalArgumentException("Property name is blank.");
		}
		m_fieldName = fieldName;
		m_name = name;
		m_managed = managed;
	}

	/**
	 * @return the property name, as it appears in the configuration category
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @return the name of the bean field that holds the value
	 */
	public String getFieldName() {
		return m_fieldName;
	}

	/**
	 * @return true when the configuration manager (console, config commands) may change the
	 * property
	 */
	public boolean isManaged() {
		return m_managed;
	}

	/**
	 * @return the type of the value; primitive fields give their wrapper class (int gives
	 * Integer). Null until a bean holding the field has been initialized.
	 */
	public Class<?> getFieldType() {
		// Read once, so the check and the use see the same value.
		Field field = m_field;
		return field == null ? null : wrapperOf(field.getType());
	}

	/**
	 * @param bean a bean holding this property
	 * @return the property's value in that bean
	 */
	public Object getPropertyValue(BaseConfigBean bean) {
		return bean.getPropertyValue(this);
	}

	/**
	 * Finds the field in the given class or its superclasses. The field is usually an instance
	 * field; a static field holds the value of a singleton bean.
	 *
	 * @throws IllegalStateException if no such field exists
	 */
	void bind(Class<?> beanClass) {
		// A field is bound only once per info. Every later bean sharing this info uses the field
		// found for the first bean class, even a subclass that declares its own field of that
		// name.
		if (m_field != null || m_fieldName == null) {
			return;
		}
		// The search stops before Object. The nearest declaring class wins, so a subclass field
		// hides a superclass field of the same name.
		for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(m_fieldName);
				// Lets private and protected bean fields be read and written.
				field.setAccessible(true);
				m_field = field;
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalStateException("Property " + m_name + ": " + beanClass.getName()
			+ " has no field " + m_fieldName);
	}

	/**
	 * @return true once the field is known
	 */
	boolean isBound() {
		return m_field != null;
	}

	/**
	 * Reads the value of the property from the bean's field.
	 */
	Object readField(Object bean) {
		try {
			// Precondition: bind has found the field. With no field name, m_field stays null.
			return m_field.get(bean);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot read field " + m_fieldName, e);
		}
	}

	/**
	 * Writes the value to the bean's field. The value must already have the field's type.
	 *
	 * @throws IllegalArgumentException when the value does not fit the field (for example null
	 * for a primitive field, or a String for an int field)
	 */
	void writeField(Object bean, Object value) {
		// Checked first so the message names the property rather than the bare field type.
		if (value == null && m_field.getType().isPrimitive()) {
			throw new IllegalArgumentException("Property " + m_name + " cannot be null.");
		}
		try {
			m_field.set(bean, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot write field " + m_fieldName, e);
		}
	}

	/**
	 * @return the wrapper class of a primitive type, or the type itself
	 */
	static Class<?> wrapperOf(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		if (type == float.class) {
			return Float.class;
		}
		if (type == char.class) {
			return Character.class;
		}
		if (type == short.class) {
			return Short.class;
		}
		if (type == byte.class) {
			return Byte.class;
		}
		// The only primitive type left is void.
		return Void.class;
	}

	@Override
	public String toString() {
		return "BeanPropertyInfo {name=" + m_name + ", field=" + m_fieldName + ", managed=" + m_managed + "}";
	}
}
