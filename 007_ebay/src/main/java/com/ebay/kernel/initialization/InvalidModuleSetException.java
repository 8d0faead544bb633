package com.ebay.kernel.initialization;

/**
 * Thrown when a set of modules cannot be initialized as given: it is empty,
 * holds a null module, or its dependencies form a cycle.
 */
public class InvalidModuleSetException extends Exception {

	private static final long serialVersionUID = -2271484460233384575L;

	public InvalidModuleSetException() {
		super();
	}

	/**
	 * Checked, unlike InitializationException, so processor constructors and the factory must
	 * declare it.
	 */
	public InvalidModuleSetException(String message) {
		super(message);
	}
}
