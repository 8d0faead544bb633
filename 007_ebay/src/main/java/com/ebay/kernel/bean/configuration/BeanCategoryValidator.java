package com.ebay.kernel.bean.configuration;

import com.ebay.kernel.configuration.validation.ValidationResults;
import com.ebay.kernel.configuration.validation.ValidationSupport;
import com.ebay.kernel.configuration.validation.Validator;

import java.beans.PropertyVetoException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InvalidAttributeValueException;

/**
 * The validator of every config bean category. Before the configuration manager takes a new
 * attribute value, this converts it to the property's type and runs the beans' vetoable change
 * listeners; a value that cannot be converted, or that a listener vetoes, is refused and the
 * category and the beans keep their values. A validator the category had before a bean joined it
 * still runs first.
 */
public class BeanCategoryValidator extends Validator {

	/**
	 * Changing this number makes validators serialized with the old value unreadable.
	 */
	private static final long serialVersionUID = 1937564076211535911L;

	/**
	 * The validator class a category had before a bean joined it, by category id.
	 */
	private static final Map<String, String> s_chainedValidators = new ConcurrentHashMap<String, String>();

	/**
	 * Created by the ValidatorFactory with the category id.
	 *
	 * @param categoryId the category being validated
	 */
	public BeanCategoryValidator(String categoryId) {
		super(categoryId);
	}

	/**
	 * Keeps the validator that a category had before a bean joined it.
	 */
	static void setChainedValidator(String categoryId, String validatorClassName) {
		// An empty name, or this class's own name, is never chained, so the chain holds only a
		// validator the category had before.
		if (validatorClassName != null && validatorClassName.length() > 0
				&& !BeanCategoryValidator.class.getName().equals(validatorClassName)) {
			s_chainedValidators.put(categoryId, validatorClassName);
		}
	}

	@Override
	public ValidationResults validate(String attributeName, Object valueToBeValidated) {
		String categoryId = getCategoryId();
		String chained = s_chainedValidators.get(categoryId);
		// The earlier validator runs before any bean is asked; its refusal is returned at once.
		if (chained != null) {
			try {
				ValidationSupport.getInstance().validateAttribute(categoryId, chained, attributeName,
					valueToBeValidated);
			} catch (InvalidAttributeValueException e) {
				return new ValidationResults(false, e.getMessage());
			}
		}

		List<BaseConfigBean> beans = ConfigBeanBag.getBeans(categoryId);
		// The first bean that refuses stops the loop, so later beans are not asked. With no live
		// beans in the category, whatever the earlier validator accepted passes.
		for (BaseConfigBean bean : beans) {
			try {
				bean.vetoManagedChange(attributeName, valueToBeValidated);
			} catch (PropertyVetoException e) {
				return new ValidationResults(false, "Value " + valueToBeValidated + " of "
					+ attributeName + " was vetoed: " + e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				return new ValidationResults(false, "Value " + valueToBeValidated + " is not valid for "
					+ attributeName + ": " + e.getMessage(), e);
			}
		}
		return new ValidationResults(true);
	}
}
