/*
 * Default command security policy provider that holds no policies: asking it for any command's
 * policy by name throws UnsupportedOperationException instead of returning one.
 */
package com.ebay.security.commandSecurityPolicy;

import com.ebay.kernel.logger.Logger;

public final class DefaultCommandSecurityPolicyProviderImpl
	implements CommandSecurityPolicyProvider
{

	private static Logger s_logger = null;

	/**
	 * Creates the logger on the first call and hands back the same one after that.
	 */
	private static Logger getLogger() {
		if (s_logger == null) {
			s_logger = Logger.getInstance(DefaultCommandSecurityPolicyProviderImpl.class);
		}
		return s_logger;
	}

	public DefaultCommandSecurityPolicyProviderImpl()
	{
		// Deliberately do nothing
	}

	// Implement the CommandSecurityPolicyProvider
	public ICommandSecurityPolicy getCommandSecurityPolicy(final String cmdName) {
		// Not supported by the default provider
		throw new UnsupportedOperationException();
	}
}
