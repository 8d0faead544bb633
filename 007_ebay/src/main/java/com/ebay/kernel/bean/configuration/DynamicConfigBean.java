package com.ebay.kernel.bean.configuration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A config bean whose properties are added at run time by name instead of being declared as
 * fields. When it joins its configuration category it takes every attribute the category already
 * holds (for example persisted values) as a property. A bean made externally mutable also takes
 * attributes that are added later through the configuration manager.
 */
public class DynamicConfigBean extends BaseConfigBean {

	private static final long serialVersionUID = -2709460962577209224L;

	/**
	 * Name of the attribute that marks the category as open to new attributes.
	 */
	public static final String EXTERNAL_MUTABLE = "EXTERNAL_MUTABLE";

	/**
	 * Properties and values, by name, in the order they were added.
	 */
	private final Map<String, DynamicBeanPropertyInfo> m_infos = new LinkedHashMap<String, DynamicBeanPropertyInfo>();
	/**
	 * Guarded by the lock of m_infos. Both maps hold the same names, because a name enters them
	 * only through putProperty and writePropertyValue refuses unknown names.
	 */
	private final Map<String, Object> m_values = new LinkedHashMap<String, Object>();

	/**
	 * Volatile because it is read without the map lock in the veto and adopt paths.
	 */
	private volatile boolean m_externalMutable;

	/**
	 * Creates the bean and joins its category, taking the attributes the category holds.
	 *
	 * @param configCategoryInfo the bean's category
	 */
	public DynamicConfigBean(BeanConfigCategoryInfo configCategoryInfo) {
		init(configCategoryInfo, true);
	}

	/**
	 * Lets the configuration manager add new properties (attributes unknown to the bean).
	 */
	public void setExternalMutable() {
		m_externalMutable = true;
		// The marker is added only once. A bean that later joins the persisted category finds it
		// and becomes mutable again (see adoptManagedAttribute).
		if (!hasProperty(EXTERNAL_MUTABLE)) {
			// Stored without a veto or change event, unlike addProperty.
			DynamicBeanPropertyInfo info = putProperty(EXTERNAL_MUTABLE, "true");
			getConfigManagementAdapter().setManagedAttribute(info, "true");
		}
	}

	/**
	 * @param name a property name
	 * @return true when the bean has the property
	 */
	public boolean hasProperty(String name) {
		synchronized (m_infos) {
			return m_infos.containsKey(name);
		}
	}

	/**
	 * Adds a property; see {@link #addProperty(String, Object, Object)}.
	 */
	public void addProperty(String name, Object value) throws DynamicBeanPropertyCreationException {
		addProperty(name, value, null);
	}

	/**
	 * Adds a property with its first value, which also fixes the property's type. The vetoable
	 * change listeners are asked first, then the property is published to the category and the
	 * property change listeners are told (with an old value of null).
	 *
	 * @param name the property name
	 * @param value the first value
	 * @param customData data given to the listeners through the event's {@link PropagationId}
	 * @throws DynamicBeanPropertyCreationException if the name is blank or taken, or a listener
	 * vetoes the value
	 */
	public void addProperty(String name, Object value, Object customData)
			throws DynamicBeanPropertyCreationException {
		// Blank means null, empty, or whitespace only, such as "  ".
		if (name == null || name.trim().length() == 0) {
			throw new DynamicBeanPropertyCreationException("Property name is blank.");
		}
		if (hasProperty(name)) {
			throw new DynamicBeanPropertyCreationException("Property " + name + " already exists in "
				+ getConfigCategoryId() + ".");
		}
		PropertyChangeEvent evt = new PropertyChangeEvent(this, name, null, value);
		// true marks the change as made through the bean.
		evt.setPropagationId(new PropagationId(true, customData));
		try {
			// The veto runs before anything is stored, so a refused property leaves nothing
			// behind.
			fireVetoableChange(evt);
		} catch (PropertyVetoException e) {
			throw new DynamicBeanPropertyCreationException("Property " + name + " was vetoed: "
				+ e.getMessage(), e);
		}
		// Stored before publishing, so the manager's validator and listener find the bean already
		// holding the value and do nothing more.
		DynamicBeanPropertyInfo info = putProperty(name, value);
		getConfigManagementAdapter().setManagedAttribute(info, value);
		firePropertyChange(evt);
	}

	private DynamicBeanPropertyInfo putProperty(String name, Object value) {
		DynamicBeanPropertyInfo info = new DynamicBeanPropertyInfo(name,
			value == null ? null : value.getClass());
		synchronized (m_infos) {
			m_infos.put(name, info);
			m_values.put(name, value);
		}
		return info;
	}

	/**
	 * @param name a property name
	 * @return the property's value; null when the bean has no such property
	 */
	public Object getPropertyValue(String name) {
		// Answers null both for a missing property and for a property whose value is null.
		BeanPropertyInfo info = getPropertyInfo(name);
		return info == null ? null : getPropertyValue(info);
	}

	/**
	 * Changes a property; see {@link BaseConfigBean#changeProperty(BeanPropertyInfo, Object, Object)}.
	 *
	 * @return the outcome; not succeeded when the property does not exist or was vetoed
	 */
	public PropertyUpdateStatus setPropertyValue(String name, Object value) {
		return setPropertyValue(name, value, null);
	}

	/**
	 * Changes a property, giving the listeners custom data through the event's
	 * {@link PropagationId}.
	 *
	 * @return the outcome; not succeeded when the property does not exist or was vetoed
	 */
	public PropertyUpdateStatus setPropertyValue(String name, Object value, Object customData) {
		BeanPropertyInfo info = getPropertyInfo(name);
		if (info == null) {
			return new PropertyUpdateStatus(false, "Property " + name + " does not exist in "
				+ getConfigCategoryId() + ".");
		}
		return changeProperty(info, readPropertyValue(info), value, new PropagationId(true, customData));
	}

	/**
	 * Changes a property.
	 *
	 * @return the outcome; not succeeded when vetoed
	 */
	public PropertyUpdateStatus setPropertyValue(BeanPropertyInfo info, Object value) {
		return changeProperty(info, readPropertyValue(info), value);
	}

	@Override
	public BeanPropertyInfo getPropertyInfo(String name) {
		synchronized (m_infos) {
			return name == null ? null : m_infos.get(name);
		}
	}

	@Override
	public Iterator getAllPropertyInfos() {
		List<BeanPropertyInfo> infos;
		synchronized (m_infos) {
			// Copied under the lock so that concurrent adds cannot break the iteration. The
			// read-only list shows the properties as of this call.
			infos = new ArrayList<BeanPropertyInfo>(m_infos.values());
		}
		return Collections.unmodifiableList(infos).iterator();
	}

	@Override
	Object readPropertyValue(BeanPropertyInfo info) {
		synchronized (m_infos) {
			return m_values.get(info.getName());
		}
	}

	@Override
	void writePropertyValue(BeanPropertyInfo info, Object value) {
		synchronized (m_infos) {
			// Only existing properties can be written; new ones enter through putProperty.
			if (!m_infos.containsKey(info.getName())) {
				throw new IllegalArgumentException("Property " + info.getName() + " does not exist.");
			}
			m_values.put(info.getName(), value);
		}
	}

	/**
	 * Unknown attributes are vetoable only when the bean is externally mutable; otherwise the
	 * bean has no say about them.
	 */
	@Override
	void vetoManagedChange(String name, Object requested) throws PropertyVetoException {
		// Known properties, and any name on a bean that is not externally mutable, get the base
		// class check.
		if (getPropertyInfo(name) != null || !m_externalMutable) {
			super.vetoManagedChange(name, requested);
			return;
		}
		PropertyChangeEvent evt = new PropertyChangeEvent(this, name, null, requested);
		// false marks the change as coming through the manager.
		evt.setPropagationId(new PropagationId(false, null));
		fireVetoableChange(evt);
	}

	@Override
	BeanPropertyInfo describeNewProperty(PropertyChangeEvent evt) {
		Object value = evt.getNewValue();
		return new DynamicBeanPropertyInfo(evt.getPropertyName(), value == null ? null : value.getClass());
	}

	@Override
	void adoptManagedAttribute(String name, Object value, boolean notify) {
		// An existing property and its value are never replaced here.
		if (hasProperty(name)) {
			return;
		}
		if (!notify) {
			// found when joining the category
			putProperty(name, value);
			// A persisted marker reopens the bean without setExternalMutable being called.
			if (EXTERNAL_MUTABLE.equals(name)) {
				m_externalMutable = true;
			}
			return;
		}
		// A bean that is not externally mutable ignores attributes added later through the
		// manager.
		if (!m_externalMutable) {
			return;
		}
		putProperty(name, value);
		PropertyChangeEvent evt = new PropertyChangeEvent(this, name, null, value);
		evt.setPropagationId(new PropagationId(false, null));
		// Listeners learn of the new property with an old value of null, as in addProperty, but
		// marked as coming from the manager.
		firePropertyChange(evt);
	}
}
