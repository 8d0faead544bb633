/*
 * Keeps one shared IdentityProvider for the process: setInstance stores the first one given and
 * ignores later calls, and getInstance throws until one is stored.
 */
package com.ebay.security.identityprovider;

public class IdentityProviderFactory {

  private static IdentityProvider s_identityProvider;
  
  public static IdentityProvider getInstance() {
    if (s_identityProvider != null) {
      return s_identityProvider;
    }
    else {
      throw new RuntimeException("IdentityProvider is not initialized yet.");
    }
  }

  public static void setInstance(IdentityProvider ip) {
    if (s_identityProvider != null) {
      return;
    }

    synchronized (IdentityProviderFactory.class) {
      // Checked again under the lock so two first calls racing here store only one provider.
      if (s_identityProvider == null) {
        s_identityProvider = ip;
      }
    }
  }
}
