/*
 * Supplies texts for the validation package's five message keys, one row each, in the same
 * key-and-text shape as the runtime package. ValidationSupport and ValidatorFactory build Messages
 * from these keys with as many arguments as each text has placeholders.
 */
package com.ebay.kernel.configuration.validation;

import com.ebay.kernel.message.BaseMessageText;

/**
 * Provides a Message Text for each MessageId in {@link MessageId}
 * 
 * 
 */
public class MessageText extends BaseMessageText {

	/**
	 * Public and without arguments, so the class can be created with no parameters; it adds
	 * nothing to the parent's setup.
	 */
	public MessageText() {
		super();
	}

	/**
	 * MessageText for the messageIds.
	 * 
	 */
	private static final Object[][] m_Contents = { { MessageId.VALIDATION_SUCCESSFUL,
			"{0} successfully validated Attribute with name {1} with data {2}." }, { MessageId.VALIDATOR_FACTORY_FAILED,
			"ValidatorFactory failed to load Validator class {0} because {1}." },
			{ MessageId.VALIDATION_DISABLED, "Validation is disabled in ValidationSupport class, therefore, validation passed." },
			{ MessageId.COULD_NOT_VALIDATE, "Unable to Validate using validator {0} because {1} : {2}." },
			{ MessageId.VALIDATOR_FACTORY_FAILED_INVALID_PARAMS, "ValidatorFactory.loadValidator called with invalid params: "
					+ "categoryId = {0}; validatorClass = {1}" } };

	/**
	 * Provides the MessageId/MessageText key/value pairs.
	 */
	@Override
    public Object[][] getContents() {
		// Returns the shared static array itself, not a copy.
		return m_Contents;
	}
}
