package com.ebay.kernel.initialization;

/**
 * A module: a unit of initialization. Each module class offers a public static
 * getInstance() method, which is what module list files name
 * ({@link ModuleListLoader}, {@link ParallelModuleListLoader}).
 */
public interface ModuleInterface {

	/**
	 * @return the manager that initializes and shuts down this module
	 */
	InitializationManagerInterface getInitializationManager();
}
