/*
 * Grants read and write access only to requests whose client address is a loopback IP address.
 * getPrincipal wraps the request's remote address in an IpAddrPrincipal, and both permission
 * checks hand the principal to checkLocal, which refuses any other principal type and any address
 * that isLoopback rejects. The class keeps no mutable state and is reached through one shared
 * instance.
 */
package com.ebay.configuration.console.security;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * Security provider that lets only clients on this machine (loopback addresses) read or change
 * anything. The principal of a request is its client address.
 */
public final class LocalOnlySecurityProvider implements IConfigWebSecurityProvider
{
    private static final LocalOnlySecurityProvider s_instance = new LocalOnlySecurityProvider();

    private LocalOnlySecurityProvider()
    {
    }

    public static LocalOnlySecurityProvider getInstance()
    {
        return s_instance;
    }

    public void checkReadPermission(Principal principal) throws SecurityException
    {
        checkLocal(principal, "read");
    }

    public void checkWritePermission(Principal principal) throws SecurityException
    {
        checkLocal(principal, "write");
    }

    public Principal getPrincipal(HttpServletRequest request)
    {
        return new IpAddrPrincipal(request.getRemoteAddr());
    }

    private void checkLocal(Principal principal, String access) throws SecurityException
    {
        // A null principal fails here too, and the message then names "null" instead of a class.
        if (!(principal instanceof IpAddrPrincipal))
        {
            throw new SecurityException("Principal must be of type IpAddrPrincipal, but was "
                                        + ((principal == null) ? "null" : principal.getClass().getName()));
        }
        String addr = ((IpAddrPrincipal) principal).getIpAddr();
        if (!isLoopback(addr))
        {
            throw new SecurityException("The host with IP address " + addr + " is not authorized for "
                                        + access + " access; only local clients are.\n ");
        }
    }

    /**
     * True only for a loopback IP literal; a host name is never resolved.
     */
    private static boolean isLoopback(String addr)
    {
        if (addr == null || addr.length() == 0)
        {
            return false;
        }
        // Only IP literals are accepted, so no name lookup can happen below.
        for (int i = 0; i < addr.length(); i++)
        {
            char c = addr.charAt(i);
            boolean ok = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')
                         || c == '.' || c == ':' || c == '[' || c == ']';
            if (!ok)
            {
                return false;
            }
        }
        try
        {
            String literal = addr;
            // A bracketed IPv6 form such as "[::1]" is cut down to "::1" before it is parsed.
            if (literal.startsWith("[") && literal.endsWith("]"))
            {
                literal = literal.substring(1, literal.length() - 1);
            }
            return InetAddress.getByName(literal).isLoopbackAddress();
        }
        catch (UnknownHostException e)
        {
            return false;
        }
    }
}
