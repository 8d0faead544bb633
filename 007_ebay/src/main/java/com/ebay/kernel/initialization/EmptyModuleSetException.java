package com.ebay.kernel.initialization;

/**
 * Thrown when an initialization processor is given no modules.
 */
public class EmptyModuleSetException extends InvalidModuleSetException {

	private static final long serialVersionUID = 4127630766153392207L;

	/**
	 * The message is fixed; the exception carries no other detail.
	 */
	public EmptyModuleSetException() {
		super("no modules to initialize");
	}
}
