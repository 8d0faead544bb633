package com.ebay.kernel.configuration.rt;

/**
 * How a path found in a configuration document is read by an {@link ExternalResolver}.
 */
public enum DirectoryType {

	/**
	 * The path is complete as written.
	 */
	ABSOLUTE,

	/**
	 * The path is relative to the configuration root directory.
	 */
	CONFIG_RELATIVE,

	/**
	 * The path is relative to the resolver's current directory.
	 */
	CURRENT_DIRECTORY_RELATIVE
}
