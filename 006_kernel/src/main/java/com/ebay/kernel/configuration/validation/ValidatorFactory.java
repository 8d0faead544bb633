package com.ebay.kernel.configuration.validation;

import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;

import java.lang.reflect.Constructor;

/**
 * SingleTon class called to instantiate a Validator class.
 * 
 */
public class ValidatorFactory {
	/**
	 * instance of ValidatorFactory class
	 */
	private static ValidatorFactory m_Singleton = new ValidatorFactory();

	// Private constructor for singleton pattern
	private ValidatorFactory() {
		// Nothing really needs done.
	}

	/**
	 * Returns the singleton instance.
	 */
	protected static ValidatorFactory getInstance() {
		// Protected, so only this package or subclasses can obtain the factory.
		return m_Singleton;
	}

	/**
	 * This method knows how to instantiate the Validator class
	 * based on the validatorClass parameter passed.
	 * This returns a new one.
	 * @param categoryId - the categoryId used in the new instance
	 * of the Validator -- this time for an AttributeContainer
	 * @param validatorClass - a String representing the name of
	 * the validator class to instiantiate.
	 * @returns a new Validator with the categoryId
	 * passed.
	 * @throws ValidatorFactoryException if a parameter is null or empty, or
	 * there was a problem instantiating the Validator
	 */
	protected Validator loadValidator(String categoryId, String validatorClass)
		throws ValidatorFactoryException {
		
		// Rejects null or empty arguments before any reflection, so Class.forName is never given
		// an empty name.
		if (categoryId == null 
				|| categoryId.equals("") 
				|| validatorClass
				== null || validatorClass.equals("")){
			// Args.with is given the raw values, so null may appear in the message.
			Message complaint = new Message(MessageId.VALIDATOR_FACTORY_FAILED_INVALID_PARAMS,
					Args.with(categoryId, validatorClass));
			throw new ValidatorFactoryException(complaint);
			
		}
		
		// Every reflective failure, including a wrong type or a missing constructor, is wrapped as
		// ValidatorFactoryException.
		try {
			
			// Instantiate the new Validator.
			Validator newValidator =
				instantiateValidator(categoryId, validatorClass);
			// No caching is done, so every validation call builds a new Validator instance.
			return newValidator;
		} catch (Exception e) {
			Message complaint = new Message(MessageId.VALIDATOR_FACTORY_FAILED,
					Args.with(validatorClass, e.getMessage()));
			// The original exception is kept as the cause for logging.
			throw new ValidatorFactoryException(complaint, e);
		}
	}

	

	/**
	 * Requires a public constructor that takes a single String; a class that is not a Validator
	 * fails the cast with ClassCastException.
	 */
	private Validator instantiateValidator(
		String validatorCatId,
		String validatorClassName)
		throws Exception {
		
			// Create a Class object for the Validator named by
			// validatorClassName
			Class klass = Class.forName(validatorClassName);

			// Get the Constructor for the new Validator that takes the
			// categoryId param
			Constructor klassConst =
				klass.getConstructor(new Class[] { String.class });

			// Create the new Validator given the class and parameters
			Validator newValidator =
				(Validator) klassConst.newInstance(
					new Object[] { validatorCatId });

			// Class.forName uses this class's loader, so the Validator must be visible to it.
			return newValidator;
	}
}
