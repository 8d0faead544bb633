package com.ebay.security.policy.application;

/**
 * Supplies the application security policy that governs a named command.
 */
public interface ApplicationSecurityPolicyProvider
{
	/**
	 * @param cmdName the name of the command
	 * @return the application policy for the command
	 */
	public IApplicationSecurityPolicy getCommandSecurityPolicy(final String cmdName);
}
