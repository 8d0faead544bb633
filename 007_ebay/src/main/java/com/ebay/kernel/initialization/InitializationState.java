package com.ebay.kernel.initialization;

/**
 * The states an initialization manager, an initializable or an initialization
 * processor goes through: PRISTINE until it is first initialized, then
 * INITAILIZED or INITAILIZED_FAILED, and after shutdown SHUTDOWN or
 * SHUTDOWN_FAILED.
 */
public enum InitializationState {

	/** Not initialized yet. */
	PRISTINE,

	/** Initialization finished without an exception. */
	INITAILIZED,

	/** Initialization threw an exception. */
	INITAILIZED_FAILED,

	/** Shutdown finished without an exception. */
	SHUTDOWN,

	/** Shutdown threw an exception. */
	SHUTDOWN_FAILED;
}
