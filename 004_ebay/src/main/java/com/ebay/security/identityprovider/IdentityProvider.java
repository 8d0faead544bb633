package com.ebay.security.identityprovider;

import com.ebay.kernel.initialization.InitializationException;

/**
 * Supplies the identity of the running deliverable (the application as built and deployed),
 * for example to authenticate it to other services. An implementation is installed once
 * through {@link IdentityProviderFactory#setInstance(IdentityProvider)}.
 */
public interface IdentityProvider {

	/**
	 * @return the identity of the deliverable this application was built as
	 * @throws InitializationException if the identity cannot be loaded
	 */
	String getIdentity() throws InitializationException;

	/**
	 * Switches to the identity of another deliverable.
	 *
	 * @param deliverable the deliverable name, not null
	 * @throws SecurityException if switching is not allowed (as in production) or the identity
	 *             cannot be loaded
	 */
	void setIdentity(String deliverable) throws SecurityException;
}
