package com.ebay.kernel.configuration.validation;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;

import javax.management.InvalidAttributeValueException;

/**
 * When an AttributeContainer is created through the AttributeContainerFactory,
 * and if an AttributeDefinition in the document defines a Validator, the
 * containers methods do not automatically perform any checks to make sure that
 * a value registered in an AtrtributeHandler is correct or not. This task is
 * left to the owner of the AttributeContainer to properly utilize the
 * ValidationSupport class.
 * <p>
 * Simply put, when the user of the container registers a new AttributeHandler
 * and subsequently implements its behavior (for example, when the JMX
 * Environment informs an MBean that the value of some Attribute has changed,
 * the MBean would simply get the new value of the Attribute through the JMX
 * external interface and call
 * {@link com.ebay.kernel.jmx.cm.AttributeContainer#setAttribute(String, Object)}
 * on the proper container). At this point, its up to the user to make sure the
 * new Attribute value is valid. To do this, the container provides the
 * ValidationSupport singleton through the
 * {@link com.ebay.kernel.jmx.cm.AttributeContainer#getValidationSupport()}
 * method. The user can then call the
 * {@link ValidationSupport#validateAttribute(String, String, String, Object)}
 * method.
 * <p>
 * This method uses the Validator in an AttributeDefinition to make sure that
 * the proposed new Attribute value is valid before the AttributeHandler
 * implements the new value. If the proposed new value is valid, then the method
 * returns gracefully with no value. If the proposed new is invalid, then an
 * {@link InvalidAttributeValueException} will be thrown. Its up to the user to
 * react accordingly to the Exception.
 * <p>
 *
 */
public class ValidationSupport {

	/** Whether or not Validations will occur. */
	private static boolean m_isValidationEnabled = true;

	/**
	 * Constructor made private so that this class follows the Singleton
	 * Pattern.
	 */
	private ValidationSupport() {
		// do nothing
	}

	/**
	 * Returns whether validation inside of this class is enabled. Validation
	 * enabled really just means that the validateAttribute method will
	 * actually attempt to perform a validation of the Object passed to it.
	 * 
	 * @return <b>true</b> if validation is enabled; <b>false</b> if disabled.
	 */
	public boolean isEnabled() {
		// The flag is static, so enabling or disabling on any instance affects every caller in the
		// JVM.
		return m_isValidationEnabled;
	}

	/**
	 * This method tells the validateAttribute method to effectively perform
	 * validations.
	 */
	public void enable() {
		m_isValidationEnabled = true;
	}

	/**
	 * This method tells the validateAttribute method to not perform
	 * validations and just return gracefully on the call to
	 * validateAttribute.
	 */
	public void disable() {
		m_isValidationEnabled = false;
	}

	/**
	 * The singleton instance
	 */
	private static ValidationSupport m_Singleton = new ValidationSupport();

	/**
	 * This method returns the singleton instance of the ValidationSupport
	 * class. This allows the end user to programatically perform Validations of
	 * setAttribute New Value data in AttributeContainer classes.
	 * 
	 * @return the singleton instance of the ValidationSupport class.
	 */
	public static ValidationSupport getInstance() {
		return m_Singleton;
	}

	/**
	 * This method will allow the end user of the AttributeContainer class (i.e.
	 * interface developer) to use the Validation implementation and definition
	 * specified within the particular AttributeDefinition to validate some new
	 * Attribute value before that new value is stored internally. This basically
	 * allows a user to perform additional checks on new data rather than just
	 * using the basic JMX datatype Validations.
	 * <p>
	 * Implementation involves basically instantiating an Implementer of the
	 * {@link Validator} class and calling its
	 * {@link Validator#validate(String, Object)} method with the newAttributeValue.
	 * <p>
	 * If the Validation succeeds, or validation is disabled, this method will
	 * return <b>void</b> meaning that the calling Object can continue with
	 * storing the new value internally. Otherwise it throws an
	 * {@link InvalidAttributeValueException}.
	 * 
	 * @param categoryId
	 *            The name of the category in which Attribute lives
	 * @param validatorClassName
	 *            The name of the class used to perform the Validation
	 * @param attributeName
	 *            The name of the Attribute
	 * @param newAttributeValue
	 *            The Object that the user wants to validate the current
	 *            Attribute value against.
	 * @throws InvalidAttributeValueException
	 *             if the object handed to this method did not pass the
	 *             Validation (one of the reasons below):
	 *             <ol>
	 *             <li>The {@link Validator#validate(String, Object)} method
	 *             returned a failed result</li>
	 *             <li>Loading the Validator or calling
	 *             {@link Validator#validate(String, Object)} threw an
	 *             Exception.</li>
	 *             </ol>
	 * 
	 */
	public void validateAttribute(String categoryId, String validatorClassName,
	        String attributeName, Object newAttributeValue)
	        throws InvalidAttributeValueException {

		// If validation is disabled in ValidationSupport, we'll just return as
		// if validation was successful.
		if (!m_isValidationEnabled) {
			// Disabled means every value is accepted, even one the Validator would reject.
			return;
		}

		// A null validatorClassName skips the whole block, so attributes without a Validator
		// always pass.
		try {
			// Make sure that there actually is an Validator
			if (validatorClassName != null) {

				// Fetch the Validator for this AttributeDefinition.
				Validator theValidator = ValidatorFactory.getInstance().loadValidator(
						categoryId, validatorClassName);

				// No strings attached here. We leave it to the Validator
				// to perform its Validation and catch the result.
				ValidationResults results = theValidator.validate(attributeName, newAttributeValue);

				// Validation failed, so we need to properly notify the
				// calling object.
				if (results.failed()) {

					// We will assume that if the Validator logs or tells us
					// anything about a failure
					// that its in some legible format _that
					// we don't need to understand._

					Exception cause = results.getCausedByException();
					// Throw something that can be visible to the outside world
					// of the agent.
					if (cause != null) {
						// Only the string survives; the cause object is not attached to the JMX
						// exception.
						throw new InvalidAttributeValueException(
								results.getMessage() + " due to " + cause.toString());
					} else {
						throw new InvalidAttributeValueException(
								results.getMessage());
					}
				}
			}

		} catch (InvalidAttributeValueException e) {
			// Rethrow this Exception in order to bypass the next catch block. We do
			// not want to make an unnecessary log entry.
			throw e;

		} catch (Exception any) {

			// Covers ValidatorFactoryException, ValidationException and runtime errors thrown by
			// the Validator, all turned into a rejection.
			Message complaint = new Message(MessageId.COULD_NOT_VALIDATE,
			        Args.with(validatorClassName, any.getClass().getName(), any.getMessage()));

			// Logs only for internal errors; an ordinary validation failure is rethrown above
			// without logging.
			Logger logger = Logger.getInstance(this.getClass().getName());
			logger.log(LogLevel.ERROR, complaint, any);

			// Callers see every failure as InvalidAttributeValueException, so an invalid value and
			// a broken Validator look alike.
			throw new InvalidAttributeValueException(any.toString());
		}
	}
}
