package com.ebay.security.identityprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * C9: the deliverable identity, read through the provider installed in IdentityProviderFactory
 * from identities/&lt;deliverable&gt;.xml beside the IdentityProvider class.
 */
public class IdentityProviderTest {

	/** C9 */
	@Test
	public void identityOfDeliverableIsReadFromItsFile() {
		// Installs this provider so that the factory hands it out.
		IdentityProviderFactory.setInstance(new IdentityProviderImpl());
		IdentityProvider provider = IdentityProviderFactory.getInstance();

		provider.setIdentity("kerneltest");

		// The identity is the content of identities/kerneltest.xml, returned as it is.
		assertEquals("<identity deliverable=\"kerneltest\">\n  <principal>kerneltest-app</principal>\n</identity>",
			provider.getIdentity());
	}

	/** A deliverable without an identity file is refused, and the identity is kept. */
	@Test
	public void unknownDeliverableIsRefused() {
		IdentityProvider provider = new IdentityProviderImpl();
		provider.setIdentity("kerneltest");
		try {
			// The SecurityException names the missing file, and the earlier identity stays in
			// place.
			provider.setIdentity("nosuchdeliverable");
			fail("identity of an unknown deliverable");
		} catch (SecurityException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nosuchdeliverable.xml"));
		}
		assertTrue(provider.getIdentity().contains("kerneltest-app"));
	}
}
