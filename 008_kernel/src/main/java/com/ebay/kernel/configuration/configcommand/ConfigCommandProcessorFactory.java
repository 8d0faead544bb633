package com.ebay.kernel.configuration.configcommand;

/**
 * Holds the configuration command processor of the JVM. The runtime processor registers itself
 * when its class initializes; code outside the runtime reaches it here.
 */
public final class ConfigCommandProcessorFactory {

	private static volatile ConfigCommandProcessor s_processor;

	private ConfigCommandProcessorFactory() {
	}

	/**
	 * Makes the given processor the JVM's processor; a later registration replaces it.
	 *
	 * @param processor the processor
	 */
	public static void registerProcessor(ConfigCommandProcessor processor) {
		// The field is volatile and no lock is taken, so the last write wins and later
		// getProcessor calls see it.
		s_processor = processor;
	}

	/**
	 * @return the registered processor, or null when none is registered
	 */
	public static ConfigCommandProcessor getProcessor() {
		// Null until a processor registers, so callers must be ready for it.
		return s_processor;
	}
}
