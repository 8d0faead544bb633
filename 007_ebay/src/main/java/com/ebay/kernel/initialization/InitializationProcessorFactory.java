package com.ebay.kernel.initialization;

/**
 * Creates the processor for the default (not "new parallel") initialization:
 * a {@link ParallelInitializationProcessor}, which initializes the modules
 * level by level on a command runner, when Initialization.xml allows parallel
 * initialization (AllowParallelInitAttributes, see InitializationConfig);
 * otherwise a serial {@link BaseInitializationProcessor}.
 */
public class InitializationProcessorFactory {

	/** The only preference defined: the configuration decides. */
	private static final int DEFAULT_PREFERENCE = 0;

	private InitializationProcessorFactory() {
	}

	/**
	 * @param topLevelModules the modules to initialize
	 * @param initTag names the initialization in the output
	 * @return the processor
	 * @throws InvalidModuleSetException if there are no modules, a module is
	 *         null, or the dependencies form a cycle
	 */
	public static InitializationProcessorIntf getInitializationProcessor(
		ModuleInterface[] topLevelModules, String initTag) throws InvalidModuleSetException
	{
		// The short form always uses an empty component tag.
		return getInitializationProcessor(topLevelModules, DEFAULT_PREFERENCE, initTag, "");
	}

	/**
	 * @param topLevelModules the modules to initialize
	 * @param preference 0: the configuration chooses the processor
	 * @param initTag names the initialization in the output
	 * @param componentTag names the part of the start-up in the status page
	 * @return the processor
	 * @throws InvalidModuleSetException if there are no modules, a module is
	 *         null, or the dependencies form a cycle
	 * @throws IllegalArgumentException if the preference is not 0
	 */
	public static InitializationProcessorIntf getInitializationProcessor(
		ModuleInterface[] topLevelModules, int preference, String initTag, String componentTag)
		throws InvalidModuleSetException
	{
		// Any other value is rejected, not treated as the default.
		if (preference != DEFAULT_PREFERENCE) {
			throw new IllegalArgumentException("unknown initialization preference " + preference);
		}
		if (InitializationConfig.getInstance().isAllowParallelInit()) {
			// componentTag is passed only to the serial processor.
			return new ParallelInitializationProcessor(topLevelModules, initTag) {
				// the command-runner processor, level by level
			};
		}
		// The empty anonymous subclass is needed because BaseInitializationProcessor is abstract.
		return new BaseInitializationProcessor(topLevelModules, initTag, componentTag) {
			// the serial processor
		};
	}
}
