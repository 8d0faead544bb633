package com.ebay.kernel.configuration;

/**
 * Thrown when a configuration category has no attribute of the requested name.
 */
public class AttributeNotFoundException extends ConfigurationException {

	/**
	 * Fixed, so instances serialized by compatible versions of the class can still be read.
	 */
	private static final long serialVersionUID = 3177411383409470625L;

	/**
	 * @param message the description of the missing attribute
	 * @param cause the exception that reported it
	 */
	public AttributeNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
