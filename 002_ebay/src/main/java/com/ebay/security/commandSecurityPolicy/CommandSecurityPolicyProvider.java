package com.ebay.security.commandSecurityPolicy;

/**
 * Supplies the security policy that governs a named command.
 */
public interface CommandSecurityPolicyProvider
{
	/**
	 * @param cmdName the name of the command
	 * @return the policy for the command
	 */
	public ICommandSecurityPolicy getCommandSecurityPolicy(final String cmdName);
}
