/*
 * Config bean whose property reads first look up "<category id>.<property name>" in
 * RemoteConfiguration for the current thread's profile. A value found there is converted from a
 * string to the property's field type when one is set; otherwise the base bean's value is
 * returned.
 */
package com.ebay.kernel.bean.configuration;

import com.ebay.kernel.configuration.ObjectTypeConverter;
import com.ebay.kernel.configuration.RemoteConfiguration;

public abstract class OverrideableConfigBean extends BaseConfigBean {

	@Override
	public Object getPropertyValue(BeanPropertyInfo beanPropertyInfo) {
		String propertyName = getConfigCategoryId()+"."+beanPropertyInfo.getName();
		Object value = RemoteConfiguration.getInstance().getProperty(propertyName);
		if(value!=null) {
			if(beanPropertyInfo.getFieldType()!=null) {
				value = ObjectTypeConverter.convertToObject((String)value, beanPropertyInfo.getFieldType().getName());
			}
			return value;			
		}
		return super.getPropertyValue(beanPropertyInfo);
	}
	
	private static final long serialVersionUID = -7313061968731958152L;

}
