/*
 * Checks that a category created with a validator class name has each attribute value passed
 * through that validator before the configuration manager stores it. PositiveValidator accepts
 * only Integer values above zero. The test stores 5, has -1 refused with a ConfigurationException
 * that carries the validator's message, then reads 5 back, showing that a refused set leaves the
 * earlier value in place.
 */
package com.ebay.kernel.configuration.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationCategoryInfo;
import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.configuration.ConfigurationManager;

import org.junit.Test;

/**
 * Job C5: a category's validator class, loaded by ValidationSupport, decides which attribute
 * values the configuration manager takes.
 */
public class CategoryValidatorTest {

	/** Accepts only positive Integer values. */
	public static class PositiveValidator extends Validator {
		private static final long serialVersionUID = 1L;

		public PositiveValidator(String categoryId) {
			super(categoryId);
		}

		@Override
		public ValidationResults validate(String attributeName, Object value) {
			// A value that is not an Integer, such as the String "5", fails the instanceof check
			// and takes the refusing branch, and so does an Integer of zero.
			if (value instanceof Integer && ((Integer) value).intValue() > 0) {
				return new ValidationResults(true);
			}
			return new ValidationResults(false, attributeName + " must be positive");
		}
	}

	@Test
	public void validatorRefusesBadValueAndCategoryKeepsOldOne() throws Exception {
		String id = "test.c5.Validated";
		ConfigurationManager cm = ConfigurationManager.getInstance();
		cm.createConfigurationCategory(new ConfigurationCategoryInfo(id, id, "Test", false, false,
			PositiveValidator.class.getName(), "validated", null, null), "Test");

		cm.setAttributeValue(id, new ConfigurationAttribute("Size", Integer.valueOf(5)));
		assertEquals(Integer.valueOf(5), cm.getAttributeValue(id, "Size"));
		try {
			// -1 fails the validator, so the set must throw, and the refusing result's text "Size
			// must be positive" is expected inside the exception's message.
			cm.setAttributeValue(id, new ConfigurationAttribute("Size", Integer.valueOf(-1)));
			fail("-1 must be refused");
		} catch (ConfigurationException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("must be positive"));
		}
		assertEquals(Integer.valueOf(5), cm.getAttributeValue(id, "Size"));
	}
}
