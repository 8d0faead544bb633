package com.ebay.security.policy.application;

/**
 * An application security policy, as handed out by an {@link ApplicationSecurityPolicyProvider}.
 */
public interface IApplicationSecurityPolicy
{
}
