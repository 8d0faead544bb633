/*
 * Exposes one configuration category as a JMX model MBean. Reads go straight to the category.
 * Every write, through JMX or through the named operations, passes through applyAttribute: it
 * merges the new attribute with the stored one, puts it in the category, and sends a change
 * notification through the shared broadcaster, numbered from one shared sequence counter. Writes
 * are then optionally persisted through storeCategory. getMBeanInfo returns null until
 * setModelMBeanInfo has been called.
 */
package com.ebay.kernel.configuration.rt;

import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeChangeNotification;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.management.modelmbean.ModelMBean;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfo;

/**
 * The MBean of one {@link ConfigurationCategory}, registered by {@link ConfigurationManagerRt}.
 * Its JMX attributes are the category's attributes. Its operations are
 * <ul>
 * <li>getConfigurationCategory() - the category itself;</li>
 * <li>setAttribute(ConfigurationAttribute, Boolean notify[, Boolean persist]);</li>
 * <li>setAttributes(ConfigurationAttributeList, Boolean notify[, Boolean persist]) - returns the
 * attributes that were set; an attribute the category refuses is left out and its exception is
 * put on the given list (ConfigurationAttributeList.getExceptions()).</li>
 * </ul>
 * Every value that changes is announced to the category's listeners with a
 * {@link ConfigurationAttributeChangeNotification} (when notify is true), and the category is
 * stored through its DAO (when persist is true).
 */
public class ConfigurationMBean implements ModelMBean, NotificationEmitter {

	/**
	 * Used only when storing fails with an exception other than ConfigurationException.
	 */
	private static final Logger s_logger = Logger.getInstance(ConfigurationMBean.class);

	private final ConfigurationCategory m_category;
	/**
	 * Null until setModelMBeanInfo runs; volatile so a value set on one thread is seen by threads
	 * that later call getMBeanInfo.
	 */
	private volatile ModelMBeanInfo m_info;
	private final NotificationBroadcasterSupport m_broadcaster = new NotificationBroadcasterSupport();
	/**
	 * One counter for every notification this MBean sends; incrementAndGet makes the first number
	 * 1 and keeps numbers unique across threads.
	 */
	private final AtomicLong m_sequence = new AtomicLong();

	/**
	 * @param category the category this MBean manages
	 */
	public ConfigurationMBean(ConfigurationCategory category) {
		if (category == null) {
			throw new IllegalArgumentException("Configuration Category is null.");
		}
		m_category = category;
	}

	// ------------------------------------------------------------------ operations

	/**
	 * @return the managed category
	 */
	public ConfigurationCategory getConfigurationCategory() {
		return m_category;
	}

	/**
	 * Sets one attribute.
	 *
	 * @throws InvalidAttributeValueException if the category's validators refuse the value
	 * @throws ConfigurationException if the category cannot be stored
	 */
	public void setAttribute(ConfigurationAttribute attribute, Boolean notify, Boolean persist)
			throws InvalidAttributeValueException, ConfigurationException {
		// The value is set and announced before storing, so if storing fails the category already
		// holds the new value and listeners have already been told.
		applyAttribute(attribute, isTrue(notify));
		if (isTrue(persist)) {
			storeCategory();
		}
	}

	/**
	 * Sets a list of attributes. Refused attributes do not stop the others; their exceptions are
	 * added to the list's exceptions.
	 *
	 * @return the attributes that were set
	 */
	public AttributeList setAttributes(ConfigurationAttributeList attributes, Boolean notify,
			Boolean persist) {
		ConfigurationAttributeList changed = new ConfigurationAttributeList();
		if (attributes == null) {
			return changed;
		}
		// Failures are collected here and attached to the caller's list only once, after the loop,
		// so one refused attribute does not stop the rest.
		Collection<Exception> errors = new ArrayList<Exception>();
		for (Iterator i = attributes.iterator(); i.hasNext();) {
			Object o = i.next();
			ConfigurationAttribute attr = toConfigurationAttribute(o);
			try {
				applyAttribute(attr, isTrue(notify));
				changed.add(attr);
			} catch (InvalidAttributeValueException e) {
				errors.add(new ConfigurationException("Cannot set attribute "
					+ (attr == null ? null : attr.getName()) + " of " + m_category.getId() + ": "
					+ e.getMessage(), e));
			} catch (IllegalArgumentException e) {
				// A null element reaches this catch, because applyAttribute throws
				// IllegalArgumentException for it; there is no name to report.
				errors.add(new ConfigurationException("Cannot set attribute of "
					+ m_category.getId() + ": " + e.getMessage(), e));
			}
		}
		// The category is stored once for the whole batch, and only if at least one attribute was
		// set; a store failure becomes one more recorded exception, and the set attributes are
		// still returned.
		if (isTrue(persist) && changed.size() > 0) {
			try {
				storeCategory();
			} catch (ConfigurationException e) {
				errors.add(e);
			}
		}
		if (!errors.isEmpty()) {
			// Earlier exceptions on the list are kept and the new ones appended; e.g. a list
			// carrying 1 exception, with 2 refused attributes, ends up carrying 3.
			Collection<Exception> all = attributes.getExceptions() == null
				? new ArrayList<Exception>() : new ArrayList<Exception>(attributes.getExceptions());
			all.addAll(errors);
			attributes.setExceptions(all);
		}
		return changed;
	}

	private static boolean isTrue(Boolean b) {
		// Null counts as true, so flags left out of an invoke call mean notify and persist.
		return b == null || b.booleanValue();
	}

	private static ConfigurationAttribute toConfigurationAttribute(Object o) {
		// Null passes through unchanged, so applyAttribute can reject it; a plain JMX Attribute is
		// rebuilt from its name and value.
		if (o == null || o instanceof ConfigurationAttribute) {
			return (ConfigurationAttribute) o;
		}
		if (o instanceof Attribute) {
			Attribute a = (Attribute) o;
			return new ConfigurationAttribute(a.getName(), a.getValue());
		}
		throw new IllegalArgumentException("Not an attribute: " + o);
	}

	/**
	 * Sets one attribute in the category. The description of an attribute the category already
	 * has (its type, readability) is kept; descriptor fields of the new attribute (such as
	 * persistType) are added to it.
	 */
	private void applyAttribute(ConfigurationAttribute attribute, boolean notify)
			throws InvalidAttributeValueException {
		if (attribute == null) {
			throw new IllegalArgumentException("Attribute is null.");
		}
		// The existing attribute is looked up before the set, so oldValue is the value being
		// replaced.
		ConfigurationAttribute existing = m_category.getAttribute(attribute.getName());
		Object oldValue = existing == null ? null : existing.getValue();
		ConfigurationAttribute toSet = existing == null ? attribute : merge(existing, attribute);
		m_category.setAttribute(toSet);
		// A notification goes out only for a new attribute or a value that differs by same(); e.g.
		// setting "5" over a stored "5" sends nothing.
		boolean changed = existing == null || !same(oldValue, toSet.getValue());
		if (notify && changed) {
			sendNotification(new ConfigurationAttributeChangeNotification(this,
				m_sequence.incrementAndGet(), System.currentTimeMillis(),
				"Configuration attribute changed in " + m_category.getId(), toSet.getName(),
				toSet.getType(), oldValue, toSet.getValue()));
		}
	}

	private static ConfigurationAttribute merge(ConfigurationAttribute existing,
			ConfigurationAttribute attribute) {
		ModelMBeanAttributeInfo oldInfo = existing.getMBeanAttributeInfo();
		ModelMBeanAttributeInfo newInfo = attribute.getMBeanAttributeInfo();
		// Fields of the new descriptor are copied onto the existing one, except name, displayName
		// and descriptorType, which stay those of the existing attribute.
		Descriptor descriptor = oldInfo.getDescriptor();
		Descriptor newDescriptor = newInfo == null ? null : newInfo.getDescriptor();
		if (newDescriptor != null) {
			for (String field : newDescriptor.getFieldNames()) {
				if (!"name".equals(field) && !"displayName".equals(field)
						&& !"descriptorType".equals(field)) {
					descriptor.setField(field, newDescriptor.getFieldValue(field));
				}
			}
		}
		// The stored type is kept unless it is String and the new value is not a String; e.g.
		// stored java.lang.String with value Integer 5 gives type java.lang.Integer.
		String type = oldInfo.getType();
		Object value = attribute.getValue();
		if (value != null && String.class.getName().equals(type) && !(value instanceof String)) {
			// the attribute was read as text; the value now tells its real type
			type = value.getClass().getName();
		}
		// Name, description and the readable, writable and is flags come from the existing info;
		// only the type, the descriptor fields and the value can change.
		ModelMBeanAttributeInfo info = new ModelMBeanAttributeInfo(oldInfo.getName(), type,
			oldInfo.getDescription(), oldInfo.isReadable(), oldInfo.isWritable(), oldInfo.isIs(),
			descriptor);
		return new ConfigurationAttribute(info, value);
	}

	/**
	 * Object arrays are compared element by element with Arrays.equals, so two separate
	 * String[]{"a"} count as the same value; everything else uses equals.
	 */
	private static boolean same(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof Object[] && b instanceof Object[]) {
			return java.util.Arrays.equals((Object[]) a, (Object[]) b);
		}
		return a.equals(b);
	}

	// ------------------------------------------------------------------ DynamicMBean

	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException {
		// An unknown name is an error here, unlike getAttributes, which skips it.
		ConfigurationAttribute attr = m_category.getAttribute(attribute);
		if (attr == null) {
			throw new AttributeNotFoundException("Attribute " + attribute
				+ " does not exist in ConfigurationCategory " + m_category.getId());
		}
		return attr.getValue();
	}

	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
			InvalidAttributeValueException, MBeanException {
		// A standard JMX write always notifies and persists; a store failure is wrapped in
		// MBeanException.
		try {
			setAttribute(toConfigurationAttribute(attribute), Boolean.TRUE, Boolean.TRUE);
		} catch (ConfigurationException e) {
			throw new MBeanException(e, e.getMessage());
		}
	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
		// Unknown names are skipped without error, so the result can be shorter than the request.
		AttributeList list = new AttributeList();
		if (attributes == null) {
			return list;
		}
		for (String name : attributes) {
			ConfigurationAttribute attr = m_category.getAttribute(name);
			if (attr != null) {
				list.add(new Attribute(name, attr.getValue()));
			}
		}
		return list;
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		// Each JMX Attribute is converted first, then the batch is set with notify and persist
		// both true; exceptions for refused attributes are put on this local list.
		ConfigurationAttributeList list = new ConfigurationAttributeList();
		if (attributes != null) {
			for (Object o : attributes) {
				list.add(toConfigurationAttribute(o));
			}
		}
		return setAttributes(list, Boolean.TRUE, Boolean.TRUE);
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		// Null params are treated as an empty array.
		Object[] p = params == null ? new Object[0] : params;
		try {
			if ("getConfigurationCategory".equals(actionName)) {
				return getConfigurationCategory();
			}
			// The optional second and third parameters must be Booleans; a missing one is null and
			// so counts as true.
			if ("setAttribute".equals(actionName) && p.length >= 1) {
				setAttribute(toConfigurationAttribute(p[0]), p.length > 1 ? (Boolean) p[1] : null,
					p.length > 2 ? (Boolean) p[2] : null);
				return null;
			}
			if ("setAttributes".equals(actionName) && p.length >= 1) {
				// A ConfigurationAttributeList is used with its flags. A plain AttributeList goes
				// through the JMX setAttributes, so any flags are not used. Any other argument
				// gives null, and the call returns an empty list.
				ConfigurationAttributeList list = p[0] instanceof ConfigurationAttributeList
					? (ConfigurationAttributeList) p[0] : null;
				if (list == null && p[0] instanceof AttributeList) {
					return setAttributes((AttributeList) p[0]);
				}
				return setAttributes(list, p.length > 1 ? (Boolean) p[1] : null,
					p.length > 2 ? (Boolean) p[2] : null);
			}
		} catch (Exception e) {
			// Every failure, including a ClassCastException from a non-Boolean flag, reaches the
			// caller as an MBeanException.
			throw new MBeanException(e, "Operation " + actionName + " failed on "
				+ m_category.getId() + ": " + e.getMessage());
		}
		// Reached for an unknown name, or for setAttribute or setAttributes called without
		// parameters.
		throw new ReflectionException(new NoSuchMethodException(actionName),
			"ConfigurationMBean has no operation " + actionName);
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		// ModelMBeanInfoSupport, the implementation the manager gives, is an MBeanInfo
		return (MBeanInfo) m_info;
	}

	// ------------------------------------------------------------------ ModelMBean

	@Override
	public void setModelMBeanInfo(ModelMBeanInfo inModelMBeanInfo) {
		// A null info is refused, so getMBeanInfo never reverts to null once it has been set.
		if (inModelMBeanInfo == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("ModelMBeanInfo is null."));
		}
		m_info = inModelMBeanInfo;
	}

	/**
	 * The managed resource is always the category given to the constructor.
	 */
	@Override
	public void setManagedResource(Object mr, String mrType) throws InvalidTargetObjectTypeException {
		// Only the very instance given to the constructor is accepted (identity, not equals); the
		// call never changes anything.
		if (mr != m_category) {
			throw new InvalidTargetObjectTypeException("ConfigurationMBean manages only its category.");
		}
	}

	/**
	 * Reloads the category from its DAO.
	 */
	@Override
	public void load() throws MBeanException, InstanceNotFoundException {
		try {
			// Any load failure is wrapped, with the category id in the message.
			m_category.load();
		} catch (Exception e) {
			throw new MBeanException(e, "Cannot load " + m_category.getId() + ": " + e.getMessage());
		}
	}

	/**
	 * Stores the category through its DAO.
	 */
	@Override
	public void store() throws MBeanException {
		try {
			storeCategory();
		} catch (ConfigurationException e) {
			throw new MBeanException(e, e.getMessage());
		}
	}

	/**
	 * Stores the category through its DAO; the category decides whether it is written at all.
	 */
	private void storeCategory() throws ConfigurationException {
		// A ConfigurationException is passed on unchanged. Any other exception is logged and
		// wrapped, so callers handle only one exception type.
		try {
			m_category.store();
		} catch (ConfigurationException e) {
			throw e;
		} catch (Exception e) {
			s_logger.log(LogLevel.ERROR, "Cannot store ConfigurationCategory " + m_category.getId(), e);
			throw new ConfigurationException("Cannot store ConfigurationCategory "
				+ m_category.getId() + ": " + e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------------ notifications

	@Override
	public void sendNotification(Notification ntfyObj) {
		m_broadcaster.sendNotification(ntfyObj);
	}

	@Override
	public void sendNotification(String ntfyText) {
		// Uses the generic model MBean notification type and the same sequence counter as
		// attribute changes.
		sendNotification(new Notification("jmx.modelmbean.generic", this,
			m_sequence.incrementAndGet(), System.currentTimeMillis(), ntfyText));
	}

	@Override
	public void sendAttributeChangeNotification(AttributeChangeNotification notification) {
		sendNotification(notification);
	}

	@Override
	public void sendAttributeChangeNotification(Attribute oldValue, Attribute newValue) {
		// The type is taken from the new value's class, and is null when that value is null; a
		// null oldValue gives a null old value.
		sendNotification(new ConfigurationAttributeChangeNotification(this,
			m_sequence.incrementAndGet(), System.currentTimeMillis(),
			"Configuration attribute changed in " + m_category.getId(), newValue.getName(),
			newValue.getValue() == null ? null : newValue.getValue().getClass().getName(),
			oldValue == null ? null : oldValue.getValue(), newValue.getValue()));
	}

	@Override
	public void addAttributeChangeNotificationListener(NotificationListener listener,
			String attributeName, Object handback) {
		// With a null attributeName, every AttributeChangeNotification passes the filter;
		// otherwise only those for that attribute name pass.
		final String name = attributeName;
		m_broadcaster.addNotificationListener(listener, new NotificationFilter() {
			private static final long serialVersionUID = 1L;

			public boolean isNotificationEnabled(Notification n) {
				return n instanceof AttributeChangeNotification
					&& (name == null || name.equals(((AttributeChangeNotification) n).getAttributeName()));
			}
		}, handback);
	}

	@Override
	public void removeAttributeChangeNotificationListener(NotificationListener listener,
			String attributeName) throws ListenerNotFoundException {
		// attributeName is not used: every registration of this listener is removed, whatever
		// attribute it was added for.
		m_broadcaster.removeNotificationListener(listener);
	}

	@Override
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter,
			Object handback) {
		m_broadcaster.addNotificationListener(listener, filter, handback);
	}

	@Override
	public void removeNotificationListener(NotificationListener listener)
			throws ListenerNotFoundException {
		m_broadcaster.removeNotificationListener(listener);
	}

	@Override
	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter,
			Object handback) throws ListenerNotFoundException {
		m_broadcaster.removeNotificationListener(listener, filter, handback);
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		// Declares a single notification type, the standard attribute-change type.
		return new MBeanNotificationInfo[] {new MBeanNotificationInfo(
			new String[] {AttributeChangeNotification.ATTRIBUTE_CHANGE},
			AttributeChangeNotification.class.getName(), "A configuration attribute changed.")};
	}
}
