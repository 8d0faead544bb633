package com.ebay.kernel.bean.configuration;

import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.configuration.ObjectTypeConverter;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the config beans: objects whose settings are fields, published as the attributes of a
 * configuration category so that operations can see and change them.
 * <p>
 * A bean declares each setting as a field plus a public static final {@link BeanPropertyInfo}
 * made with {@link #createBeanPropertyInfo(String, String, boolean)}, and calls
 * {@link #init(BeanConfigCategoryInfo, boolean)} at the end of its constructor. Its setters call
 * {@link #changeProperty(BeanPropertyInfo, Object, Object)}, which runs the vetoable change
 * listeners, sets the field, publishes the value to the category and runs the property change
 * listeners. Changes made through the configuration manager take the same path into the bean.
 */
public abstract class BaseConfigBean implements Serializable {

	private static final long serialVersionUID = -1255883627689622870L;

	private static final Logger s_logger = Logger.getInstance(BaseConfigBean.class);

	/**
	 * Adapter of beans that have no configuration category: nothing is published.
	 */
	private static final ConfigManagementAdapter NO_CATEGORY_ADAPTER = new ConfigManagementAdapter() {
		public void register(boolean getInitValueFromCM) {
		}

		public void setManagedAttribute(BeanPropertyInfo info, Object value) {
		}

		public void removeManagedAttribute(BeanPropertyInfo info) {
		}

		public void setWarning(BeanPropertyInfo info, String warning) {
		}
	};

	/**
	 * The bean's properties by name, in declaration order (superclass properties first).
	 */
	private transient volatile Map<String, BeanPropertyInfo> m_propertyInfos;

	private transient List<PropertyChangeListener> m_changeListeners =
		new CopyOnWriteArrayList<PropertyChangeListener>();
	private transient Map<String, List<PropertyChangeListener>> m_propertyChangeListeners =
		new ConcurrentHashMap<String, List<PropertyChangeListener>>();
	private transient List<VetoableChangeListener> m_vetoListeners =
		new CopyOnWriteArrayList<VetoableChangeListener>();
	private transient Map<String, List<VetoableChangeListener>> m_propertyVetoListeners =
		new ConcurrentHashMap<String, List<VetoableChangeListener>>();

	private BeanConfigCategoryInfo m_categoryInfo;
	private transient volatile ConfigManagementAdapter m_cmAdapter = NO_CATEGORY_ADAPTER;

	/**
	 * Values read by loadDefaultOverrides, applied by init.
	 */
	private transient Map<String, Object> m_defaultOverrides;

	protected BaseConfigBean() {
	}

	// ---------------------------------------------------------------- property descriptions

	/**
	 * Describes a property of a bean class. Call it in a static initializer of the class that
	 * declares the field.
	 *
	 * @param fieldName the name of the instance field holding the value
	 * @param propertyName the property name, which is the attribute name in the category
	 * @param managed true when the configuration manager may change the property
	 * @return the property description
	 */
	public static BeanPropertyInfo createBeanPropertyInfo(String fieldName, String propertyName,
			boolean managed) {
		// A blank field name fails here, at class initialization of the declaring bean, rather
		// than at first use.
		if (fieldName == null || fieldName.trim().length() == 0) {
			throw new IllegalArgumentException("Field name of property " + propertyName + " is blank.");
		}
		return new BeanPropertyInfo(fieldName, propertyName, managed);
	}

	/**
	 * @param evt an event fired by a config bean
	 * @return the description of the property the event is about, or null
	 */
	public static BeanPropertyInfo getBeanPropertyInfo(PropertyChangeEvent evt) {
		Object source = evt.getSource();
		if (!(source instanceof BaseConfigBean)) {
			return null;
		}
		BaseConfigBean bean = (BaseConfigBean) source;
		BeanPropertyInfo info = bean.getPropertyInfo(evt.getPropertyName());
		// The lookup falls back to describeNewProperty for a name the bean does not have yet.
		return info != null ? info : bean.describeNewProperty(evt);
	}

	/**
	 * Describes the property of an event about a property the bean does not have yet (a property
	 * being added to a dynamic bean). Beans with a fixed set of properties have none.
	 */
	BeanPropertyInfo describeNewProperty(PropertyChangeEvent evt) {
		return null;
	}

	/**
	 * Finds the static BeanPropertyInfo fields of the bean's classes and binds them to the
	 * instance fields they name.
	 */
	private Map<String, BeanPropertyInfo> getPropertyInfoMap() {
		// The map is read once without the lock, then checked again under it, so it is built only
		// once per instance.
		Map<String, BeanPropertyInfo> infos = m_propertyInfos;
		if (infos != null) {
			return infos;
		}
		synchronized (this) {
			if (m_propertyInfos != null) {
				return m_propertyInfos;
			}
			List<Class<?>> classes = new ArrayList<Class<?>>();
			// Classes are inserted at the front, so superclass properties come first.
			// BaseConfigBean itself is never scanned.
			for (Class<?> c = getClass(); c != null && c != BaseConfigBean.class; c = c.getSuperclass()) {
				classes.add(0, c);
			}
			infos = new LinkedHashMap<String, BeanPropertyInfo>();
			for (Class<?> c : classes) {
				for (Field f : c.getDeclaredFields()) {
					// Only static fields of type BeanPropertyInfo count. Instance fields of that
					// type are ignored.
					if (!Modifier.isStatic(f.getModifiers())
							|| !BeanPropertyInfo.class.isAssignableFrom(f.getType())) {
						continue;
					}
					try {
						// setAccessible lets private static descriptions be read as well.
						f.setAccessible(true);
						BeanPropertyInfo info = (BeanPropertyInfo) f.get(null);
						// Descriptions that are still null, or that repeat a name already seen,
						// are skipped. For a duplicate name the superclass description wins.
						if (info == null || info.getFieldName() == null
								|| infos.containsKey(info.getName())) {
							continue;
						}
						// Binding uses the runtime class of this bean, not the class that declares
						// the description.
						info.bind(getClass());
						infos.put(info.getName(), info);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException("Cannot read " + f, e);
					}
				}
			}
			// The map is published only once it is complete.
			m_propertyInfos = infos;
			return infos;
		}
	}

	/**
	 * @param name a property name
	 * @return the description of the property, or null when the bean has no such property
	 */
	public BeanPropertyInfo getPropertyInfo(String name) {
		return name == null ? null : getPropertyInfoMap().get(name);
	}

	/**
	 * @return an iterator over the descriptions of all the bean's properties
	 */
	public Iterator getAllPropertyInfos() {
		// The values are copied and wrapped, so the iterator never sees later changes and its
		// remove() throws UnsupportedOperationException.
		return Collections.unmodifiableCollection(
			new ArrayList<BeanPropertyInfo>(getPropertyInfoMap().values())).iterator();
	}

	// ---------------------------------------------------------------- initialization

	/**
	 * Connects the bean to its configuration category. Call it at the end of the constructor,
	 * when the fields hold their defaults. Values read by
	 * {@link #loadDefaultOverrides(BeanConfigCategoryInfo, String, String)} replace the defaults.
	 *
	 * @param categoryInfo the bean's category; null for a bean that is not managed
	 * @param getInitValueFromCM true to take the values the category already holds (persisted,
	 * or loaded from configuration files) into the bean; false to publish the bean's values over
	 * them
	 * @throws IllegalStateException if the category cannot be created or joined
	 */
	protected void init(BeanConfigCategoryInfo categoryInfo, boolean getInitValueFromCM) {
		Map<String, BeanPropertyInfo> infos = getPropertyInfoMap();
		// Overrides are written before the bean joins its category, so they act as defaults. No
		// listener runs for them.
		applyDefaultOverrides(infos);
		m_categoryInfo = categoryInfo;
		// The bean is added to the bag even when it has no category.
		ConfigBeanBag.add(this);
		if (categoryInfo == null) {
			return;
		}
		ConfigManagementAdapter adapter =
			categoryInfo.getCmAdapterFactory().createAdapter(this, categoryInfo);
		// The adapter is set before register. If joining fails it is reverted, so a failed bean
		// publishes nothing.
		m_cmAdapter = adapter;
		try {
			adapter.register(getInitValueFromCM);
		} catch (ConfigCategoryCreateException e) {
			m_cmAdapter = NO_CATEGORY_ADAPTER;
			throw new IllegalStateException(getClass().getName()
				+ " cannot join configuration category " + categoryInfo.getCategoryId() + ": "
				+ e.getMessage(), e);
		}
	}

	private void applyDefaultOverrides(Map<String, BeanPropertyInfo> infos) {
		Map<String, Object> overrides = m_defaultOverrides;
		if (overrides == null) {
			return;
		}
		for (Map.Entry<String, Object> e : overrides.entrySet()) {
			BeanPropertyInfo info = infos.get(e.getKey());
			// An override for an unknown property is logged and skipped, and the others still
			// apply.
			if (info == null) {
				s_logger.log(LogLevel.WARN, getClass().getName() + " has no property " + e.getKey()
					+ " for its default override");
				continue;
			}
			try {
				writePropertyValue(info, convertForProperty(info, e.getValue()));
			} catch (RuntimeException ex) {
				s_logger.log(LogLevel.WARN, "Default override " + e.getKey() + "=" + e.getValue()
					+ " of " + getClass().getName() + " is not valid: " + ex.getMessage());
			}
		}
		// The overrides are cleared so a second init does not apply them again.
		m_defaultOverrides = null;
	}

	/**
	 * Reads default values for the bean's properties from an XML file in the format of the
	 * configuration category files (a ConfigurationCategory element with the category's id).
	 * The file is looked up as &lt;config root&gt;/dir/file, then as the class path resource
	 * dir/file. A missing file changes nothing. Call it before {@link #init}.
	 *
	 * @param categoryInfo the bean's category
	 * @param dir the directory of the file
	 * @param file the file name
	 */
	protected void loadDefaultOverrides(BeanConfigCategoryInfo categoryInfo, String dir, String file) {
		URL url = findDefaultOverrides(dir, file);
		// The file is looked up even when categoryInfo is null; then its contents are ignored.
		if (url == null || categoryInfo == null) {
			return;
		}
		try {
			Map values = ConfigurationManager.getInstance().loadDefaultOverrides(
				categoryInfo.getCategoryId(), url);
			if (values != null && !values.isEmpty()) {
				Map<String, Object> overrides = new LinkedHashMap<String, Object>();
				for (Object o : values.entrySet()) {
					Map.Entry e = (Map.Entry) o;
					// Keys become strings, and their order is kept for applyDefaultOverrides.
					overrides.put(String.valueOf(e.getKey()), e.getValue());
				}
				m_defaultOverrides = overrides;
			}
		} catch (Exception e) {
			s_logger.log(LogLevel.ERROR, "Cannot read default overrides of "
				+ categoryInfo.getCategoryId() + " from " + url + ": " + e.getMessage(), e);
		}
	}

	private URL findDefaultOverrides(String dir, String file) {
		// For example, dir "conf" and file "a.xml" give "conf/a.xml". A null or empty dir gives
		// the file name alone.
		String path = (dir == null || dir.length() == 0) ? file : dir + "/" + file;
		URL configRoot = RuntimeContext.getConfigRoot();
		// The file system is searched only for a file: config root. Any other root goes straight
		// to the class path.
		if (configRoot != null && "file".equals(configRoot.getProtocol())) {
			File f = new File(configRoot.getPath(), path);
			if (f.isFile()) {
				try {
					return f.toURI().toURL();
				} catch (java.net.MalformedURLException e) {
					// fall back to the class path
				}
			}
		}
		ClassLoader loader = getClass().getClassLoader();
		// With no class loader, the result is null, meaning no file.
		return loader == null ? null : loader.getResource(path);
	}

	// ---------------------------------------------------------------- values

	/**
	 * @return the id of the bean's configuration category; null for a bean that is not managed
	 */
	public String getConfigCategoryId() {
		BeanConfigCategoryInfo info = m_categoryInfo;
		return info == null ? null : info.getCategoryId();
	}

	/**
	 * @return the description of the bean's configuration category; null for a bean that is
	 * not managed
	 */
	public BeanConfigCategoryInfo getBeanConfigCategoryInfo() {
		return m_categoryInfo;
	}

	/**
	 * @param info a property of this bean
	 * @return the property's current value
	 */
	public Object getPropertyValue(BeanPropertyInfo info) {
		return readPropertyValue(info);
	}

	/**
	 * Reads a property's value; dynamic beans keep values elsewhere than in fields.
	 */
	Object readPropertyValue(BeanPropertyInfo info) {
		if (!info.isBound()) {
			info.bind(getClass());
		}
		return info.readField(this);
	}

	/**
	 * Writes a property's value without any listener.
	 */
	void writePropertyValue(BeanPropertyInfo info, Object value) {
		if (!info.isBound()) {
			info.bind(getClass());
		}
		info.writeField(this, value);
	}

	/**
	 * Converts a value to the type of a property: text is converted with
	 * {@link ObjectTypeConverter}, numbers are converted between number types.
	 *
	 * @throws IllegalArgumentException when the value cannot be converted
	 */
	Object convertForProperty(BeanPropertyInfo info, Object value) {
		Class<?> type = info.getFieldType();
		// Null and values already of the field type pass unchanged.
		if (value == null || type == null || type.isInstance(value)) {
			return value;
		}
		if (value instanceof String) {
			Object converted;
			try {
				converted = ObjectTypeConverter.convertToObject((String) value, type.getName());
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("'" + value + "' cannot be converted to "
					+ type.getName() + ": " + e.getMessage(), e);
			}
			// A null from the converter is a failure unless the text is "null" in any case. For
			// example, "abc" for an Integer is rejected, while "NULL" gives null.
			if (converted == null ? !"null".equalsIgnoreCase((String) value) : !type.isInstance(converted)) {
				throw new IllegalArgumentException("'" + value + "' is not a valid " + type.getName());
			}
			return converted;
		}
		if (value instanceof Number) {
			Number n = (Number) value;
			// Integer is taken only when the value fits. 3L gives 3, but 5000000000L falls through
			// and is rejected. Fractions are truncated: 2.9 gives 2.
			if (type == Integer.class && n.longValue() == n.intValue()) {
				return Integer.valueOf(n.intValue());
			}
			if (type == Long.class) {
				return Long.valueOf(n.longValue());
			}
			if (type == Double.class) {
				return Double.valueOf(n.doubleValue());
			}
			if (type == Float.class) {
				return Float.valueOf(n.floatValue());
			}
		}
		// For a String property, any other value becomes its toString().
		if (type == String.class) {
			return value.toString();
		}
		throw new IllegalArgumentException(value.getClass().getName() + " value " + value
			+ " does not fit property " + info.getName() + " of type " + type.getName());
	}

	/**
	 * Changes a property: runs the vetoable change listeners (a veto leaves everything as it
	 * was), sets the value, publishes it to the configuration category and runs the property
	 * change listeners. Setting the value the property already has does nothing.
	 *
	 * @param info the property
	 * @param oldValue the current value
	 * @param newValue the new value
	 * @return the outcome; not succeeded when a listener vetoed the value
	 */
	protected PropertyUpdateStatus changeProperty(BeanPropertyInfo info, Object oldValue,
			Object newValue) {
		return changeProperty(info, oldValue, newValue, new PropagationId(true, null));
	}

	PropertyUpdateStatus changeProperty(BeanPropertyInfo info, Object oldValue, Object newValue,
			PropagationId propagationId) {
		if (info == null) {
			throw new IllegalArgumentException("Property info is null.");
		}
		// An equal value returns at once, with no event, no publishing and no listener.
		if (sameValue(oldValue, newValue)) {
			return PropertyUpdateStatus.SUCCESS;
		}
		PropertyChangeEvent evt = new PropertyChangeEvent(this, info.getName(), oldValue, newValue);
		// A bean-originated id makes createChangeHistory record the party as "application".
		evt.setPropagationId(propagationId);
		try {
			// Vetoers run before the field is written. A veto stops here, and only
			// PropertyVetoException is caught.
			fireVetoableChange(evt);
		} catch (PropertyVetoException e) {
			return new PropertyUpdateStatus(false, e.getMessage(), e);
		}
		try {
			// A write refused by the field turns into a failed status, even though the vetoers
			// have already approved the value.
			writePropertyValue(info, newValue);
		} catch (IllegalArgumentException e) {
			return new PropertyUpdateStatus(false, e.getMessage(), e);
		}
		// The value is published before the change listeners run, so they already see the category
		// updated.
		m_cmAdapter.setManagedAttribute(info, newValue);
		firePropertyChange(evt);
		return PropertyUpdateStatus.SUCCESS;
	}

	/**
	 * Checks a value requested through the configuration manager: converts it and runs the
	 * vetoable change listeners.
	 *
	 * @throws PropertyVetoException if a listener vetoes it, or the property is not managed
	 * @throws IllegalArgumentException if it cannot be converted to the property's type
	 */
	void vetoManagedChange(String name, Object requested) throws PropertyVetoException {
		BeanPropertyInfo info = getPropertyInfo(name);
		// An unknown name is not checked here and passes.
		if (info == null) {
			return;
		}
		Object value = convertForProperty(info, requested);
		Object old = readPropertyValue(info);
		if (sameValue(old, value)) {
			return;
		}
		PropertyChangeEvent evt = new PropertyChangeEvent(this, name, old, value);
		evt.setPropagationId(new PropagationId(false, null));
		// This test follows the sameValue check, so a request for an unmanaged property's current
		// value passes.
		if (!info.isManaged()) {
			throw new PropertyVetoException("Property " + name + " is not managed.", evt);
		}
		fireVetoableChange(evt);
	}

	/**
	 * Takes a value changed through the configuration manager into the bean and runs the
	 * property change listeners.
	 */
	void applyManagedChange(String name, Object requested) {
		BeanPropertyInfo info = getPropertyInfo(name);
		if (info == null) {
			// An unknown name goes to adoptManagedAttribute with notification on.
			adoptManagedAttribute(name, requested, true);
			return;
		}
		Object value;
		try {
			value = convertForProperty(info, requested);
		} catch (IllegalArgumentException e) {
			// A value that cannot be converted is logged, not thrown, and the bean keeps its old
			// value.
			s_logger.log(LogLevel.ERROR, "Configuration category " + getConfigCategoryId()
				+ " changed " + name + " to a value the bean cannot take: " + e.getMessage());
			return;
		}
		Object old = readPropertyValue(info);
		if (sameValue(old, value)) {
			return;
		}
		// The value came from the category, so it is not published back. No veto listener runs
		// here.
		writePropertyValue(info, value);
		PropertyChangeEvent evt = new PropertyChangeEvent(this, name, old, value);
		evt.setPropagationId(new PropagationId(false, null));
		firePropertyChange(evt);
	}

	/**
	 * Called for an attribute of the category that the bean has no property for, found when the
	 * bean joins the category or set later through the configuration manager. Beans with a fixed
	 * set of properties ignore it.
	 *
	 * @param notify true to run the property change listeners
	 */
	void adoptManagedAttribute(String name, Object value, boolean notify) {
	}

	static boolean sameValue(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		// Object arrays are compared element by element, so setting an equal copy is not a change.
		// Primitive arrays fall to equals, so two int[]{1} differ.
		if (a instanceof Object[] && b instanceof Object[]) {
			return java.util.Arrays.equals((Object[]) a, (Object[]) b);
		}
		return a.equals(b);
	}

	// ---------------------------------------------------------------- listeners

	void fireVetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
		// General vetoers run before the per-property ones. The first veto stops all the rest.
		for (VetoableChangeListener l : m_vetoListeners) {
			l.vetoableChange(evt);
		}
		List<VetoableChangeListener> forProperty = m_propertyVetoListeners.get(evt.getPropertyName());
		if (forProperty != null) {
			for (VetoableChangeListener l : forProperty) {
				l.vetoableChange(evt);
			}
		}
	}

	void firePropertyChange(PropertyChangeEvent evt) {
		// Listeners are snapshotted, general ones first. Adding or removing one during
		// notification does not affect this event.
		List<PropertyChangeListener> all = new ArrayList<PropertyChangeListener>(m_changeListeners);
		List<PropertyChangeListener> forProperty = m_propertyChangeListeners.get(evt.getPropertyName());
		if (forProperty != null) {
			all.addAll(forProperty);
		}
		for (PropertyChangeListener l : all) {
			try {
				l.propertyChange(evt);
			} catch (RuntimeException e) {
				// one failing listener must not keep the change from the others
				s_logger.log(LogLevel.ERROR, "Property change listener " + l + " failed for "
					+ evt.getPropertyName() + " of " + getClass().getName() + ": " + e, e);
			}
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (listener != null) {
			m_changeListeners.add(listener);
		}
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		m_changeListeners.remove(listener);
	}

	public void addPropertyChangeListener(BeanPropertyInfo info, PropertyChangeListener listener) {
		if (listener != null) {
			listFor(m_propertyChangeListeners, info).add(listener);
		}
	}

	public void removePropertyChangeListener(BeanPropertyInfo info, PropertyChangeListener listener) {
		// Removing a listener creates an empty list for a property that had none.
		listFor(m_propertyChangeListeners, info).remove(listener);
	}

	public void addVetoableChangeListener(VetoableChangeListener listener) {
		if (listener != null) {
			m_vetoListeners.add(listener);
		}
	}

	public void removeVetoableChangeListener(VetoableChangeListener listener) {
		m_vetoListeners.remove(listener);
	}

	public void addVetoableChangeListener(BeanPropertyInfo info, VetoableChangeListener listener) {
		if (listener != null) {
			listFor(m_propertyVetoListeners, info).add(listener);
		}
	}

	public void removeVetoableChangeListener(BeanPropertyInfo info, VetoableChangeListener listener) {
		listFor(m_propertyVetoListeners, info).remove(listener);
	}

	private static <L> List<L> listFor(Map<String, List<L>> map, BeanPropertyInfo info) {
		// The lock makes get-then-put atomic, so two concurrent adders cannot each create a list
		// and lose one listener.
		synchronized (map) {
			List<L> list = map.get(info.getName());
			if (list == null) {
				list = new CopyOnWriteArrayList<L>();
				map.put(info.getName(), list);
			}
			return list;
		}
	}

	// ---------------------------------------------------------------- configuration management

	/**
	 * @return the adapter connecting this bean to configuration management
	 */
	public ConfigManagementAdapter getConfigManagementAdapter() {
		return m_cmAdapter;
	}

	/**
	 * Attaches a warning to a property, shown with its attribute; null clears it. A name that is
	 * no property (such as the system property ServeTrafficCfg reads) marks the whole bean: the
	 * warning then goes on each of its attributes.
	 *
	 * @param name the property name, or the name of what the warning is about
	 * @param warning the warning text, or null
	 */
	protected void setWarning(String name, String warning) {
		BeanPropertyInfo info = getPropertyInfo(name);
		if (info != null) {
			m_cmAdapter.setWarning(info, warning);
			return;
		}
		// A name that is not a property puts the warning on every property; null clears them all.
		for (BeanPropertyInfo each : getPropertyInfoMap().values()) {
			m_cmAdapter.setWarning(each, warning);
		}
	}

	/**
	 * Starts the history record of a change described by an event of this bean.
	 *
	 * @param evt the change event
	 * @return the record; complete it and pass it to {@link #addChangeHistory(PropertyChangeHistory)}
	 */
	public PropertyChangeHistory createChangeHistory(PropertyChangeEvent evt) {
		PropagationId id = evt.getPropagationId() instanceof PropagationId
			? (PropagationId) evt.getPropagationId() : null;
		// Without a PropagationId on the event, the party is null. A non-bean-originated id gives
		// "configuration".
		String party = id == null ? null : (id.isBeanOriginated() ? "application" : "configuration");
		return new PropertyChangeHistory(getConfigCategoryId(), evt.getPropertyName(),
			evt.getOldValue(), evt.getNewValue(), party);
	}

	/**
	 * Keeps a completed change record in the {@link ConfigChangeHistory}.
	 *
	 * @param history the record
	 */
	public void addChangeHistory(PropertyChangeHistory history) {
		ConfigChangeHistory.getInstance().addChangeHistory(history);
	}
}
