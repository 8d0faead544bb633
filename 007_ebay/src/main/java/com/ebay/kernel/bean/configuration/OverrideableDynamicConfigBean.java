/*
 * Applies the same remote override lookup to dynamic beans. The key is "<category id>.<property
 * name>", and a remote value is converted to the DynamicBeanPropertyInfo value type when one is
 * present. Without a remote value, the DynamicConfigBean lookup applies.
 */
package com.ebay.kernel.bean.configuration;

import com.ebay.kernel.configuration.ObjectTypeConverter;
import com.ebay.kernel.configuration.RemoteConfiguration;

public class OverrideableDynamicConfigBean extends DynamicConfigBean {

	private static final long serialVersionUID = 4364438422412545642L;

	public OverrideableDynamicConfigBean(BeanConfigCategoryInfo configCategoryInfo) {
		super(configCategoryInfo);
	}

	@Override
	public Object getPropertyValue(BeanPropertyInfo beanPropertyInfo) {
		String propertyName = getConfigCategoryId()+"."+beanPropertyInfo.getName();
		Object value = RemoteConfiguration.getInstance().getProperty(propertyName);
		if(value!=null) {
			// The cast expects every property of a dynamic bean to be described by a
			// DynamicBeanPropertyInfo.
			DynamicBeanPropertyInfo dbpi = (DynamicBeanPropertyInfo)beanPropertyInfo;
			if(dbpi.getValueType()!=null) {
				value = ObjectTypeConverter.convertToObject((String)value, dbpi.getValueType().getName());
			}
			return value;			
		}
		return super.getPropertyValue(beanPropertyInfo);
	}
}
