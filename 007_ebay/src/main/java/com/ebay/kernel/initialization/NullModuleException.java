package com.ebay.kernel.initialization;

/**
 * Thrown when a module list, or the dependent modules of a module, hold null.
 */
public class NullModuleException extends InvalidModuleSetException {

	private static final long serialVersionUID = -5339787932453406414L;

	/**
	 * Both constructors start the message with "null module", so every such failure reads alike in
	 * logs.
	 */
	public NullModuleException() {
		super("null module");
	}

	public NullModuleException(String message) {
		super("null module: " + message);
	}
}
