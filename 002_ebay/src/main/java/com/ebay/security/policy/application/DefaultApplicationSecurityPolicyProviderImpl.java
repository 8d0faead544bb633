/*
 * Default application security policy provider that holds no policies: its
 * getCommandSecurityPolicy throws UnsupportedOperationException for any command name instead of
 * returning an IApplicationSecurityPolicy.
 */
package com.ebay.security.policy.application;

import com.ebay.kernel.logger.Logger;

public final class DefaultApplicationSecurityPolicyProviderImpl
	implements ApplicationSecurityPolicyProvider
{

	private static Logger s_logger = null;

	/**
	 * Creates the logger on the first call and hands back the same one after that.
	 */
	private static Logger getLogger() {
		if (s_logger == null) {
			s_logger = Logger.getInstance(DefaultApplicationSecurityPolicyProviderImpl.class);
		}
		return s_logger;
	}

	public DefaultApplicationSecurityPolicyProviderImpl()
	{
		// Deliberately do nothing
	}

	// Implement the ApplicationSecurityPolicyProvider
	public IApplicationSecurityPolicy getCommandSecurityPolicy(final String cmdName) {
		// Not supported by the default provider
		throw new UnsupportedOperationException();
	}
}
