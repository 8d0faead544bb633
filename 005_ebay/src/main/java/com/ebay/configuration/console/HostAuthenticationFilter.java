package com.ebay.configuration.console;

import com.ebay.configuration.console.security.IConfigWebSecurityProvider;
import com.ebay.configuration.console.security.IpAddrPrincipal;
import com.ebay.kernel.util.DomainIpChecker;
import com.ebay.kernel.util.RequestUtil;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * This class implements a host authentication filter so that our host IP address
 * can be checked against IP's of hosts in a pre-determined host list.
 * 
 * This class is solely responsible for providing the Config Console servlets with
 * an authentication/authorisation capability based upon a calling host's IP address.
 */
public class HostAuthenticationFilter implements IConfigWebSecurityProvider
{
    /**
     * Checks that the given address belongs to a host in the network.
     * 
     * @param remoteAddr (String)
     * @throws SecurityException
     */
    private void authenticateAddr(String remoteAddr) throws SecurityException
    {
        DomainIpChecker domainIpChecker = DomainIpChecker.getInstance();
        boolean allowRequest = domainIpChecker.isHostInNetwork(remoteAddr);
        
        if (! allowRequest )
        {
            // Any address that DomainIpChecker does not place in the network is refused, including
            // a null one.
            throw new SecurityException("The host with IP address "+remoteAddr+" is not authorized to run this function.\n ");
        }
    }

    /**
     * Retrieves a <code>Principal</code> for client that makes the 
     * <code>HttpServletRequest</code>.  As this filter is only concerned
     * with the client IP, this method may as well return the <code>Principal</code> 
     * object as we have everything we need to create it in the method 
     * body.
     */
    public Principal getPrincipal(HttpServletRequest request)
    {
        // The principal holds whatever RequestUtil resolves; behind ConsoleFrontController that is
        // the address already fixed by IpAddrRequestDelegate.
        String actualIpAddr = RequestUtil.getRemoteAddr(request);
        
        IpAddrPrincipal principal = new IpAddrPrincipal(actualIpAddr);
        return principal;
    }

    /* (non-Javadoc)
     * @see com.ebay.configuration.console.security.IConfigWebSecurityProvider#checkReadPermission(java.security.Principal)
     */
    public void checkReadPermission(Principal principal)
    {
    	IpAddrPrincipal ipAddrPrincipal = getIpAddrPrincipal(principal);
        // Read access needs only network membership; write access below uses the separate
        // hasUpdateAccess check.
        authenticateAddr(ipAddrPrincipal.getIpAddr());
    }

    /* (non-Javadoc)
     * @see com.ebay.configuration.console.security.IConfigWebSecurityProvider#checkWritePermission(java.security.Principal)
     */
    public void checkWritePermission(Principal principal)
    {
        IpAddrPrincipal ipAddrPrincipal = getIpAddrPrincipal(principal);
        String ipAddr = ipAddrPrincipal.getIpAddr();

        DomainIpChecker domainIpChecker = DomainIpChecker.getInstance();
        // The write check does not also call authenticateAddr; it relies on hasUpdateAccess alone.
        boolean allowRequest = domainIpChecker.hasUpdateAccess(ipAddr);
        if (! allowRequest)
        {
            throw new SecurityException("The host with IP address "+ipAddr+" is not authorized for write access.\n ");
        }
    }
    
    /** 
     * Coerces the <code>Principal</code> argument into a <code>IpAddrPrincipal</code> instance.  
     */
    private IpAddrPrincipal getIpAddrPrincipal(Principal principal)
    {
        // A null principal also fails instanceof and then throws NullPointerException on
        // getClass() rather than SecurityException.
        if (! (principal instanceof IpAddrPrincipal))
        {
            throw new SecurityException("Principal must be of type IpAddrPrincipal, but was of " + principal.getClass().getName() + " type");                
        }
        IpAddrPrincipal ipAddrPrincipal = (IpAddrPrincipal) principal;
        return ipAddrPrincipal;
    }
}
