package com.ebay.kernel.configuration.rt;

import com.ebay.kernel.configuration.ConfigurationContext;
import com.ebay.kernel.context.AppBuildConfig;

/**
 * The runtime ConfigurationContext, loaded by name by {@link ConfigurationContext#getInstance()}.
 * The application is identified by its deliverable name, or by its pool name when the build
 * configuration names no deliverable.
 */
public class ConfigurationContextRt extends ConfigurationContext {

	/**
	 * Created by ConfigurationContext through reflection.
	 */
	public ConfigurationContextRt() {
		super();
	}

	@Override
	public String getApplicationId() {
		AppBuildConfig config = AppBuildConfig.getInstance();
		String deliverable = config.getDeliverable();
		// An empty deliverable counts as absent, so the pool name is returned both when the
		// deliverable is null and when it is "".
		if (deliverable != null && deliverable.length() > 0) {
			return deliverable;
		}
		return config.getPoolName();
	}
}
