package com.ebay.kernel.initialization;

/**
 * Initializes a set of modules, with their dependent modules, and shuts them
 * down again in the reverse order.
 */
public interface InitializationProcessorIntf {

	/**
	 * Initializes the modules.
	 *
	 * @param context the initialization context
	 * @throws InitializationException if a module failed to initialize
	 */
	void initialize(InitializationContext context) throws InitializationException;

	/**
	 * Shuts the initialized modules down, in the reverse order of their
	 * initialization.
	 *
	 * @param context the initialization context
	 */
	void shutdown(InitializationContext context);
}
