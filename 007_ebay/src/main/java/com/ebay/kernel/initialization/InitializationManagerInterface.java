package com.ebay.kernel.initialization;

import com.ebay.kernel.initialization.Initializable.CharacteristicEnum;

/**
 * Initializes and shuts down one module: its own initializables. The modules
 * it depends on are initialized before it by the initialization processor.
 */
public interface InitializationManagerInterface {

	/**
	 * @return the modules that must be initialized before this one, or null
	 */
	ModuleInterface[] getDependentModules();

	/**
	 * @return false if the module must be initialized at start-up even when
	 *         lazy initialization is enabled
	 */
	boolean isLazyInitable();

	/**
	 * @return the state of the module
	 */
	InitializationState getState();

	/**
	 * @param characteristic a characteristic
	 * @return this module's own initializables that carry the characteristic
	 */
	Initializable[] getInitializablesWithCharacteristic(CharacteristicEnum characteristic);

	/**
	 * Initializes the module: all of its initializables, or only those with the
	 * characteristic of the context ({@link InitializationContext#getCharacteristic()}).
	 *
	 * @param context the initialization context
	 */
	void doInitialize(InitializationContext context);

	/**
	 * Shuts the initialized initializables of the module down, in the reverse
	 * order of their registration.
	 *
	 * @param context the initialization context
	 */
	void doShutdown(InitializationContext context);

	/**
	 * @return true if {@link #notifyInitDone()} is to be called once all
	 *         modules of the initialization have been initialized
	 */
	boolean isNotifyUponInitDone();

	/**
	 * Tells the initializables that asked for it that all modules of the
	 * initialization have been initialized.
	 */
	void notifyInitDone();
}
