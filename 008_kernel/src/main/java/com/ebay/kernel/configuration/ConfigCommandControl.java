package com.ebay.kernel.configuration;

/**
 * Switch for configuration commands dropped as files. Commands are off until the start-up turns
 * them on (InitializerServlet property ConfigCommandControl.enableConfigCommand=true); the
 * ConfigCommandInitializer starts its timer only when they are on.
 */
public final class ConfigCommandControl {

	/**
	 * Read by the initializer thread, written at start-up.
	 */
	private static volatile boolean s_enabled = false;

	/**
	 * Only static members; no instances.
	 */
	private ConfigCommandControl() {
	}

	/**
	 * Turns configuration commands on or off.
	 *
	 * @param enable true to let configuration commands run
	 */
	public static void enableConfigCommand(boolean enable) {
		// The field is volatile, so the initializer thread sees the new value on its next read
		// without a lock.
		s_enabled = enable;
	}

	/**
	 * @return true when configuration commands may run
	 */
	public static boolean isConfigCommandEnabled() {
		return s_enabled;
	}
}
