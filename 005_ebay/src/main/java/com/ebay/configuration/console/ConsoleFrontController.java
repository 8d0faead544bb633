package com.ebay.configuration.console;

import com.ebay.kernel.context.RequestContext;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Front controller for EcvConsole webapp, so that we can do security check on
 * client IP against whitelist
 */
public class ConsoleFrontController extends BaseConsoleFrontController
{
    private static final long serialVersionUID = -5014222971526561840L;

    private final HostAuthenticationFilter m_hostAuthenticationFilter = new HostAuthenticationFilter();

    /**
     * @param config
     * @throws ServletException
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        // Do one-time stuff
        Initialization.init();
    }

    /**
     * Wraps the request so that the client IP address is resolved once, then
     * passes it on to the base filter.
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The client address is resolved once here, so every later getRemoteAddr() call made for
        // this request returns the same value.
        IpAddrRequestDelegate addrRequestDelegate = new IpAddrRequestDelegate(request);

        // Clear any application context before processing the requesst
        RequestContext.setApplicationContext( null );

        // The wrapper, not the raw request, goes down the chain, so principals and permission
        // checks built from getRemoteAddr() all see the resolved address.
        super.doFilter(addrRequestDelegate, response);
    }

    /* (non-Javadoc)
     * @see com.ebay.configuration.console.security.IConfigWebSecurityProvider#checkReadPermission(java.security.Principal)
     */
    public void checkReadPermission(Principal principal) throws SecurityException
    {
        // Read and write checks are delegated to the host filter, which throws SecurityException
        // when the client address is refused.
        m_hostAuthenticationFilter.checkReadPermission(principal);
    }

    /* (non-Javadoc)
     * @see com.ebay.configuration.console.security.IConfigWebSecurityProvider#checkWritePermission(java.security.Principal)
     */
    public void checkWritePermission(Principal principal) throws SecurityException
    {
        m_hostAuthenticationFilter.checkWritePermission(principal);
    }

    /**
     * Retrieves a Principal that can then be used to subsequently check permission (read or write)
     * @param request HttpServletRequest that is used to obtain an IP address
     * @return the principal for the request's client
     */
    public Principal getPrincipal(HttpServletRequest request)
    {
        // The principal carries only the client IP, so it is valid only for the read and write
        // checks of this filter.
        return m_hostAuthenticationFilter.getPrincipal(request);
    }

    /**
     * Forwards the original request rather than our wrapper, if the request was wrapped here.
     */
    @Override
    protected void forwardRequest(HttpServletRequest request, HttpServletResponse response, String path) throws ServletException
    {
        // Requests that arrive here unwrapped, e.g. from a subclass that skips this doFilter, are
        // forwarded unchanged.
        if (request instanceof IpAddrRequestDelegate)
        {
            IpAddrRequestDelegate ipAddrRequestDelegate = (IpAddrRequestDelegate) request;

            // The wrapper is dropped before forwarding, so the forwarded target receives the
            // request exactly as this controller got it.
            HttpServletRequest requestToUse = ipAddrRequestDelegate.getOriginalRequest();
            super.forwardRequest(requestToUse, response, path);
        }
        else
        {
            super.forwardRequest(request, response, path);
        }
    }
}
