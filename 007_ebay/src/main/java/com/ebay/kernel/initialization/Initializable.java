package com.ebay.kernel.initialization;

/**
 * One piece of initialization work of a module, registered with the module's
 * {@link BaseInitializationManager}. {@link BaseInitializable} is the usual
 * base class.
 */
public interface Initializable {

	/**
	 * Characteristics of an initializable, and of an initialization pass
	 * ({@link InitializationContext#getCharacteristic()}), used by lazy
	 * initialization ({@link LazyInitializationHelper}).
	 */
	enum CharacteristicEnum {

		/** The initializable registers commands; it is run before any command can be served. */
		REGISTER_COMMANDS("RegisterCommands"),

		/** The initializable is run at start-up even when lazy initialization is enabled. */
		NO_LAZY_INIT("NoLazyInit"),

		/** A pass that initializes whole modules, whatever their initializables carry. */
		FORCE_LAZY_INIT("ForceLazyInit"),

		/** No characteristic: a pass that initializes whole modules. */
		NONE("None");

		/**
		 * This display name differs from name(). REGISTER_COMMANDS.getName() is
		 * "RegisterCommands", while name() is "REGISTER_COMMANDS". Code that compares or stores
		 * characteristics must use the form it expects.
		 */
		private final String m_name;

		private CharacteristicEnum(String name) {
			m_name = name;
		}

		/**
		 * @return the display name of the characteristic
		 */
		public String getName() {
			return m_name;
		}
	}

	/**
	 * Runs the initialization, unless it has already run successfully.
	 *
	 * @param context the initialization context
	 */
	void doInitialize(InitializationContext context);

	/**
	 * Runs the shutdown, if the initialization has run successfully.
	 *
	 * @param context the initialization context
	 */
	void doShutdown(InitializationContext context);

	/**
	 * @return the state of this initializable
	 */
	InitializationState getState();

	/**
	 * @param characteristic a characteristic
	 * @return true if this initializable carries the characteristic
	 */
	boolean hasCharacteristic(CharacteristicEnum characteristic);

	/**
	 * @param characteristic a characteristic
	 * @return the information attached for the characteristic, or null
	 */
	Object getCharacteristicInfo(CharacteristicEnum characteristic);

	/**
	 * Attaches information for a characteristic (lazy initialization keeps the
	 * set of top-level modules that reach a REGISTER_COMMANDS initializable).
	 *
	 * @param characteristic a characteristic
	 * @param info the information, or null to remove it
	 */
	void setCharacteristicInfo(CharacteristicEnum characteristic, Object info);

	/**
	 * @return true if {@link #notifyInitDone()} is to be called once all
	 *         modules of the initialization have been initialized
	 */
	boolean isNotifyUponInitDone();

	/**
	 * Called once all modules of the initialization have been initialized,
	 * when {@link #isNotifyUponInitDone()} is true.
	 */
	void notifyInitDone();
}
