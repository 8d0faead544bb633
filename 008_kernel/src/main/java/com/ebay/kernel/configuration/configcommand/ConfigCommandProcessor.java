package com.ebay.kernel.configuration.configcommand;

/**
 * Runs configuration commands dropped as files (the runtime one is ConfigCommandListener).
 * A module whose configuration category may be changed by a command at start-up can ask the
 * processor to hold its category's dispatch, then wait until the first dispatch ran.
 */
public interface ConfigCommandProcessor {

	/**
	 * Asks the processor to defer dispatching commands until this category is ready. Must be
	 * called before the processor is initialized.
	 *
	 * @param categoryId the configuration category id
	 */
	public void setCategoryDeferredDispatch(String categoryId);

	/**
	 * Waits until the processor has dispatched the commands for the category for the first time.
	 * Must be called after the processor is initialized.
	 *
	 * @param categoryId the configuration category id
	 */
	public void waitForFirstCategoryDispatch(String categoryId);
}
