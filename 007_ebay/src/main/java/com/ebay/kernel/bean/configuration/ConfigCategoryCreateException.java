package com.ebay.kernel.bean.configuration;

/**
 * Thrown when the configuration category of a config bean cannot be described or created, for
 * example a blank category id, or an id that another bean category already holds.
 */
public class ConfigCategoryCreateException extends Exception {

	/**
	 * Fixed so that serialized instances stay readable after the class changes; change it only
	 * when the serial form is meant to break.
	 */
	private static final long serialVersionUID = -5140386394563318218L;

	/**
	 * @param message what went wrong
	 */
	public ConfigCategoryCreateException(String message) {
		super(message);
	}

	/**
	 * @param cause the underlying failure
	 */
	public ConfigCategoryCreateException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message what went wrong
	 * @param cause the underlying failure
	 */
	public ConfigCategoryCreateException(String message, Throwable cause) {
		super(message, cause);
	}
}
