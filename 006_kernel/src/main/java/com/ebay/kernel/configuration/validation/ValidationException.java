package com.ebay.kernel.configuration.validation;

import com.ebay.kernel.exception.BaseException;
import com.ebay.kernel.message.Message;

/**
 * Validators can throw a ValidationException when the validation cannot be
 * completed because the validator encountered an Exception or some other
 * internal error. This specifically does not encompass any Exceptions that
 * could be normally thrown to represent a validation failure. These Exceptions
 * must be caught and a ValidationResults object encompassing information
 * describing the failure should be returned.
 * 
 *
 */
public class ValidationException extends BaseException {

	/**
	 * Constructs a ValidationException object with the specified nested
	 * Message and an Exception object.
	 * 
	 * @param message
	 *            The message for this exception.
	 * @param th
	 *            The nested exception that caused this exception.
	 */
	public ValidationException(Message message, Throwable th) {
		// Keep the cause so a failure while validating can be traced back to its origin.
		super(message, th);
	}
	
	/**
	 * Constructs a ValidationException object with the specified nested
	 * Message.
	 * 
	 * @param message
	 *            The message for this exception.
	 */
	public ValidationException(Message message) {
		// For internal errors that have no underlying exception.
		super(message);
	}	
	
}
