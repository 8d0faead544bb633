package com.ebay.security.commandSecurityPolicy;

/**
 * The security policy of one command, as handed out by a {@link CommandSecurityPolicyProvider}.
 */
public interface ICommandSecurityPolicy
{
}
