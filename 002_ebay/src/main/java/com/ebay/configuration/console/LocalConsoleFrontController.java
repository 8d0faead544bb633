/*
 * Supplies the three security hooks of BaseConsoleFrontController by forwarding each call
 * unchanged to one LocalOnlySecurityProvider instance, obtained from getInstance when the
 * controller is constructed; a denial reaches the caller as the SecurityException the provider
 * throws.
 */
package com.ebay.configuration.console;

import com.ebay.configuration.console.security.LocalOnlySecurityProvider;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * Console front controller whose permission checks and principal lookup
 * are delegated to the {@link LocalOnlySecurityProvider}.
 */
public class LocalConsoleFrontController extends BaseConsoleFrontController
{
	private static final long serialVersionUID = -5014222971526561840L;
	
	private final LocalOnlySecurityProvider m_securityProvider = LocalOnlySecurityProvider.getInstance();

	public void checkReadPermission(Principal p) throws SecurityException {
		m_securityProvider.checkReadPermission(p);
		
	}
	public void checkWritePermission(Principal p) throws SecurityException {
		m_securityProvider.checkWritePermission(p);
		
	}
	public Principal getPrincipal(HttpServletRequest request) {
		return m_securityProvider.getPrincipal(request);
	}
}
