package com.ebay.kernel.bean.configuration;

public final class ConfigProfileContext {

	/**
	 * HTTP header name
	 */
	public static final String CONFIG_PROFILE_HEADER_NAME = "X-EBAY-CONFIG-PROFILE-ID";
	/**
	 * HTTP request parameter name
	 */
	public static final String CONFIG_PROFILE_PARAM_NAME = "configProfileId";

	// inheritable thread-local: child threads get a copy of the parent's profile
	private static final ThreadLocalContext s_Context = new ThreadLocalContext();
	/**
	 * Volatile, because the value can be read from a thread other than the one that set it.
	 */
	private volatile String profile;

	/**
	 * Get configuration profile name
	 *
	 * @return configuration profile
	 */
	public String getProfile() {
		return profile;
	}

	/**
	 * Configuration profile local context
	 *
	 * @return configuration profile context
	 */
	public static ConfigProfileContext getContext() {
		return s_Context.get();
	}

	/**
	 * Clear context
	 */
	public static void reset() {
		ConfigProfileContext context = getContext();
		// Clears the profile in place; the per-thread context object itself is kept.
		context.profile = null;
	}

	/**
	 * Set configuration profile
	 *
	 * @param profile the configuration profile name
	 */
	public void setProfile(String profile) {
		this.profile = profile;
	}

	private static class ThreadLocalContext extends InheritableThreadLocal<ConfigProfileContext> {
		@Override
		protected ConfigProfileContext initialValue() {
			return new ConfigProfileContext();
		}

		@Override
		protected ConfigProfileContext childValue(ConfigProfileContext parentValue) {
			// Copies the profile into a new object so that a later setProfile in the child does
			// not change the parent.
			ConfigProfileContext childContext = new ConfigProfileContext();
			childContext.profile = parentValue.profile;
			return childContext;
		}
	}
}
