package com.ebay.kernel.configuration.validation;

import com.ebay.kernel.message.Message;

/**
 * Instantiation of a Validator can throw a ValidatorFactoryException if there
 * was some kind of problem. This Exception is NOT representing that a "Bad"
 * value for some Attribute hasn't been caught. Rather, it represents some kind
 * of internal system error. A problem could include unable to instantiate a
 * Validator, missing constructor, etc.
 * <p>
 *
 */
public class ValidatorFactoryException extends ValidationException {

	/**
	 * Constructs a ValidatorFactoryException object with the specified nested
	 * Message and an Exception object.
	 * 
	 * @param message
	 *            The message for this exception.
	 * @param th
	 *            The nested exception that caused this exception.
	 */
	public ValidatorFactoryException(Message message, Throwable th) {
		// Used when reflection fails; the cause carries the underlying error.
		super(message, th);
	}
	
	/**
	 * Constructs a ValidatorFactoryException object with the specified nested
	 * Message.
	 * 
	 * @param message
	 *            The message for this exception.
	 */
	public ValidatorFactoryException(Message message) {
		// Used for invalid arguments, where there is no underlying cause.
		super(message);
	}	
	
}
