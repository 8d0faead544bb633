package com.ebay.kernel.configuration.validation;

import com.ebay.kernel.message.BaseMessageId;

/**
 * All MessageIds must implement the BaseMessageId interface
 * so that MessageIds can be used with the com.ebay.kernel.message
 * classes.
 * 
 *
 */
public interface MessageId extends BaseMessageId {

	/* Prefix is the package of this file */
	public static final String PACKAGE = 
		MessageId.class.getPackage().getName() + ".";

	/**
	 * The string suffix is the key into MessageText, and it must match there exactly.
	 */
	public static final String VALIDATION_SUCCESSFUL = 
		PACKAGE + "ValidationSuccessful";
    public static final String VALIDATOR_FACTORY_FAILED = 
    	PACKAGE + "ValidatorFactoryFailed";
    public static final String VALIDATION_DISABLED =
    	PACKAGE + "ValidationDisabled";
    public static final String COULD_NOT_VALIDATE =
    	PACKAGE + "CouldNotValidate";
	/**
	 * The suffix reads "ValidationFactory…" while the constant name says "ValidatorFactory"; the
	 * string is what is looked up.
	 */
	public static final String VALIDATOR_FACTORY_FAILED_INVALID_PARAMS =
		PACKAGE + "ValidationFactoryFailedInvalidParams";
}
