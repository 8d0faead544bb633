package com.ebay.kernel.bean.configuration;

import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationCategoryInfo;
import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.configuration.ConfigurationListener;
import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.configuration.rt.ConfigurationCategory;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.util.Date;
import java.util.Iterator;

import javax.management.AttributeChangeNotification;
import javax.management.Descriptor;
import javax.management.InvalidAttributeValueException;
import javax.management.Notification;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;

/**
 * The default {@link ConfigManagementAdapter}: one configuration category of the
 * {@link ConfigurationManager} per bean category, one attribute per bean property.
 * <p>
 * A change made through the manager (console, config command, ConfigurationHelper) is checked by
 * the category's {@link BeanCategoryValidator}, which runs the bean's veto listeners, and then
 * reaches the bean through the category's attribute change notification, which this adapter
 * listens to. A change made through the bean is published to the category here; the validator and
 * the listener then find the bean already holding the value and do nothing more.
 */
class ConfigurationManagerAdapter implements ConfigManagementAdapter, ConfigurationListener {

	/**
	 * Layer of the categories created for beans.
	 */
	static final String LAYER = "ConfigBean";

	/**
	 * Descriptor field holding a property's warning.
	 */
	static final String WARNING_FIELD = "warning";

	private static final Logger s_logger = Logger.getInstance(ConfigurationManagerAdapter.class);

	private final BaseConfigBean m_bean;
	private final BeanConfigCategoryInfo m_info;

	ConfigurationManagerAdapter(BaseConfigBean bean, BeanConfigCategoryInfo info) {
		m_bean = bean;
		m_info = info;
	}

	private String getCategoryId() {
		return m_info.getCategoryId();
	}

	/**
	 * @return the category, or null when the manager has none of this id
	 */
	private ConfigurationCategory findCategory(ConfigurationManager cm) {
		// A missing category shows up as an exception here; returning null lets register create
		// the category instead.
		try {
			return cm.getConfigurationCategory(getCategoryId());
		} catch (ConfigurationException e) {
			return null;
		}
	}

	/**
	 * The file a persistent category is written to: the given one, or "&lt;id&gt;.xml" in the
	 * persistent store when one is set. Other categories get the manager's temporary files.
	 */
	private String getDaoUrl() {
		if (m_info.getPersistFileUri() != null) {
			return m_info.getPersistFileUri();
		}
		// Example: a persistent category "Foo" with a persistent store set gives "Foo.xml".
		// Without a store, or when not persistent, the result is null.
		return m_info.isPersistent() && RuntimeContext.getPersistentStore() != null
			? getCategoryId() + ".xml" : null;
	}

	@Override
	public void register(boolean getInitValueFromCM) throws ConfigCategoryCreateException {
		ConfigurationManager cm = ConfigurationManager.getInstance();
		String id = getCategoryId();
		String validator = BeanCategoryValidator.class.getName();
		ConfigurationCategory category;
		// Lookup and creation share one class-wide lock, so two beans of the same category id
		// cannot both create it; the later one joins the first one's category.
		synchronized (ConfigurationManagerAdapter.class) {
			category = findCategory(cm);
			if (category == null) {
				ConfigurationCategoryInfo categoryInfo = new ConfigurationCategoryInfo(id,
					m_info.getAlias(), m_info.getGroup(), m_info.isPersistent(),
					m_info.isOpsManagable(), validator, m_info.getDescription(),
					new Date().toString(), getDaoUrl());
				categoryInfo.setDynamic(m_bean instanceof DynamicConfigBean);
				// Checked and runtime failures both become ConfigCategoryCreateException, so
				// callers handle a single failure type.
				try {
					cm.createConfigurationCategory(categoryInfo, LAYER);
				} catch (ConfigurationException e) {
					throw new ConfigCategoryCreateException("Cannot create configuration category "
						+ id + ": " + e.getMessage(), e);
				} catch (RuntimeException e) {
					throw new ConfigCategoryCreateException("Cannot create configuration category "
						+ id + ": " + e.getMessage(), e);
				}
				// Read back from the manager so that later steps work on the registered category,
				// not on the info built here.
				category = findCategory(cm);
				if (category == null) {
					throw new ConfigCategoryCreateException("Configuration category " + id
						+ " was not registered.");
				}
			} else if (!validator.equals(category.getValidatorClassName())) {
				// the category came from a configuration file; its own validator keeps running
				BeanCategoryValidator.setChainedValidator(id, category.getValidatorClassName());
				// Replaced only after the old validator is chained, so the file's validator still
				// runs.
				category.setValidatorClassName(validator);
			}
		}

		// Unknown attributes are adopted first, so a bean that takes them as properties also has
		// them published by the loop below.
		if (getInitValueFromCM) {
			// attributes the category holds that the bean does not know (dynamic beans adopt them)
			for (Iterator i = category.getAttributes().iterator(); i.hasNext();) {
				ConfigurationAttribute attr = (ConfigurationAttribute) i.next();
				if (m_bean.getPropertyInfo(attr.getName()) == null) {
					m_bean.adoptManagedAttribute(attr.getName(), attr.getValue(), false);
				}
			}
		}

		for (Iterator i = m_bean.getAllPropertyInfos(); i.hasNext();) {
			BeanPropertyInfo info = (BeanPropertyInfo) i.next();
			ConfigurationAttribute existing = category.getAttribute(info.getName());
			// The category's value wins only when asked for. A value that does not convert is
			// logged, and the bean's own value is then published over it.
			if (getInitValueFromCM && existing != null) {
				try {
					m_bean.writePropertyValue(info, m_bean.convertForProperty(info, existing.getValue()));
				} catch (RuntimeException e) {
					s_logger.log(LogLevel.WARN, "Configuration category " + id + " holds value "
						+ existing.getValue() + " for " + info.getName()
						+ " which does not fit the bean; the bean keeps " + m_bean.readPropertyValue(info)
						+ ": " + e.getMessage());
				}
			}
			try {
				// Every property is written back with the bean's current value, so the bean and
				// the category agree after register, except for values the category refuses.
				category.setAttribute(createAttribute(info, m_bean.readPropertyValue(info), existing));
			} catch (InvalidAttributeValueException e) {
				s_logger.log(LogLevel.WARN, "Configuration category " + id + " refused "
					+ info.getName() + ": " + e.getMessage());
			}
		}

		// The listener is added last, so the writes above do not come back to the bean as
		// notifications. A failure here leaves the category created.
		try {
			cm.addConfigurationListener(this, id);
		} catch (ConfigurationException e) {
			throw new ConfigCategoryCreateException("Cannot listen to configuration category " + id
				+ ": " + e.getMessage(), e);
		}
	}

	/**
	 * Builds the attribute of a property. The type is the property's type; the descriptor of an
	 * existing attribute (its persist policy, warning) is kept.
	 */
	private static ConfigurationAttribute createAttribute(BeanPropertyInfo info, Object value,
			ConfigurationAttribute existing) {
		// A dynamic property whose first value was null has no type. The value's class is used
		// instead, and String when the value is null too.
		Class<?> type = info.getFieldType();
		if (type == null && value != null) {
			type = value.getClass();
		}
		String typeName = type == null ? String.class.getName() : type.getName();
		Descriptor descriptor = null;
		// Reusing the existing descriptor keeps its fields, such as the persist policy and the
		// warning, when the attribute is republished.
		if (existing != null && existing.getMBeanAttributeInfo() != null) {
			descriptor = existing.getMBeanAttributeInfo().getDescriptor();
		}
		if (descriptor == null) {
			descriptor = new DescriptorSupport(new String[] {"descriptorType", "name", "displayName"},
				new Object[] {"attribute", info.getName(), info.getName()});
		}
		// Always readable; writable only when the property is managed; not an is-getter.
		ModelMBeanAttributeInfo attrInfo = new ModelMBeanAttributeInfo(info.getName(), typeName,
			"", true, info.isManaged(), false, descriptor);
		return new ConfigurationAttribute(attrInfo, value);
	}

	@Override
	public void setManagedAttribute(BeanPropertyInfo info, Object value) {
		ConfigurationManager cm = ConfigurationManager.getInstance();
		ConfigurationCategory category = findCategory(cm);
		ConfigurationAttribute existing = category == null ? null : category.getAttribute(info.getName());
		try {
			// Goes through the manager rather than the category, so the change is validated and
			// notified; the validator and listener then find the bean already holding the value.
			cm.setAttributeValue(getCategoryId(), createAttribute(info, value, existing), true);
		} catch (Exception e) {
			s_logger.log(LogLevel.ERROR, "Cannot publish " + info.getName() + "=" + value
				+ " to configuration category " + getCategoryId() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void removeManagedAttribute(BeanPropertyInfo info) {
		try {
			ConfigurationManager.getInstance().removeAttribute(getCategoryId(), info.getName());
		} catch (ConfigurationException e) {
			s_logger.log(LogLevel.ERROR, "Cannot remove " + info.getName()
				+ " from configuration category " + getCategoryId() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void setWarning(BeanPropertyInfo info, String warning) {
		ConfigurationCategory category = findCategory(ConfigurationManager.getInstance());
		ConfigurationAttribute attr = category == null ? null : category.getAttribute(info.getName());
		// With no category or attribute yet, the warning is dropped, not kept for later.
		if (attr == null || attr.getMBeanAttributeInfo() == null) {
			return;
		}
		ModelMBeanAttributeInfo attrInfo = attr.getMBeanAttributeInfo();
		Descriptor descriptor = attrInfo.getDescriptor();
		if (warning == null) {
			descriptor.removeField(WARNING_FIELD);
		} else {
			descriptor.setField(WARNING_FIELD, warning);
		}
		// The descriptor from getDescriptor is a copy, so the change takes effect only once it is
		// set back.
		attrInfo.setDescriptor(descriptor);
		attr.setMBeanAttributeInfo(attrInfo);
	}

	/**
	 * Brings a value changed through the manager into the bean.
	 */
	@Override
	public void handleNotification(Notification notification, Object handback) {
		// Only value changes reach the bean; other notifications of the category are ignored.
		if (!(notification instanceof AttributeChangeNotification)) {
			return;
		}
		AttributeChangeNotification change = (AttributeChangeNotification) notification;
		m_bean.applyManagedChange(change.getAttributeName(), change.getNewValue());
	}
}
