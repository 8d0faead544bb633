package com.ebay.kernel.initialization;

/**
 * Base class of modules. A module class is a singleton with a public static
 * getInstance() method and passes its initialization manager to this
 * constructor. Every module created is listed by
 * {@link InitializationModuleStatus}.
 */
public abstract class BaseModule implements ModuleInterface {

	private final InitializationManagerInterface m_initializationManager;

	/**
	 * @param initializationManager the manager that initializes this module
	 */
	protected BaseModule(InitializationManagerInterface initializationManager) {
		m_initializationManager = initializationManager;
		// Every instance is registered, whether or not a processor initializes it. The status list
		// only grows.
		InitializationModuleStatus.getInstance().addModule(this);
	}

	/**
	 * @see ModuleInterface#getInitializationManager()
	 */
	public InitializationManagerInterface getInitializationManager() {
		return m_initializationManager;
	}

	/**
	 * @return the class name of the module
	 */
	public String toString() {
		return getClass().getName();
	}
}
