package com.ebay.configuration.console.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal that is only the IP address of the client; the console authorizes callers by
 * their address.
 */
public class IpAddrPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = -3386447261917327211L;

    private final String m_ipAddr;

    /**
     * @param ipAddr the client IP address (may be null when it is unknown)
     */
    public IpAddrPrincipal(String ipAddr)
    {
        m_ipAddr = ipAddr;
    }

    public String getIpAddr()
    {
        return m_ipAddr;
    }

    public String getName()
    {
        // The name is the address itself, null when it is unknown.
        return m_ipAddr;
    }

    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof IpAddrPrincipal))
        {
            return false;
        }
        String otherAddr = ((IpAddrPrincipal) other).m_ipAddr;
        return (m_ipAddr == null) ? (otherAddr == null) : m_ipAddr.equals(otherAddr);
    }

    public int hashCode()
    {
        // Agrees with equals: a null address hashes to 0.
        return (m_ipAddr == null) ? 0 : m_ipAddr.hashCode();
    }

    public String toString()
    {
        return "IpAddrPrincipal[" + m_ipAddr + "]";
    }
}
