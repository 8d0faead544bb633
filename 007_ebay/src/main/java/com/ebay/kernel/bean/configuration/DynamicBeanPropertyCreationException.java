package com.ebay.kernel.bean.configuration;

/**
 * Thrown when a property cannot be added to, or set on, a {@link DynamicConfigBean}: a blank
 * name, a name that already exists, or a property that does not exist.
 */
public class DynamicBeanPropertyCreationException extends Exception {

	/**
	 * Fixed so that serialized instances stay readable after the class changes.
	 */
	private static final long serialVersionUID = 2607870380893567532L;

	/**
	 * @param message what went wrong
	 */
	public DynamicBeanPropertyCreationException(String message) {
		super(message);
	}

	/**
	 * @param message what went wrong
	 * @param cause the underlying failure
	 */
	public DynamicBeanPropertyCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
