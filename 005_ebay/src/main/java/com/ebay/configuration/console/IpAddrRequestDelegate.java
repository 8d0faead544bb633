/*
 * Wraps a servlet request and answers every call from the exact request it was given, except
 * getRemoteAddr, which returns an address resolved once through RequestUtil when the wrapper is
 * built. The front controller creates one per request before filtering, so permission checks and
 * logging that read the remote address all see that same value. getOriginalRequest hands back the
 * wrapped request so forwarding can use it instead of the wrapper. Reads, attribute changes and
 * encoding changes all act on the original request, so code that later gets the original sees the
 * same state.
 */
package com.ebay.configuration.console;

import com.ebay.kernel.util.RequestUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Simple class to wrap a HttpServletRequest by delegation. The remote IP
 * address is resolved once when the wrapper is created and returned from
 * getRemoteAddr(); every other call goes to the original request.
 */
public class IpAddrRequestDelegate extends HttpServletRequestWrapper
{
    /**
     * Kept separately from the wrapper's own request field so that getOriginalRequest, and all the
     * delegating methods below, use this exact request even if setRequest is later called on the
     * wrapper.
     */
    private final HttpServletRequest m_originalRequest; // Not base request, as this may have passed through other HttpServletRequestWrappers

    /**
     * Holds the resolved client address; it never changes after construction.
     */
    private final String m_remoteAddr;


    /**
     * @param originalRequest the request to delegate to
     */
    public IpAddrRequestDelegate(HttpServletRequest originalRequest)
    {
        // The HttpServletRequestWrapper constructor throws IllegalArgumentException for a null
        // request, so a wrapper is never built around null.
        super(originalRequest);
        m_originalRequest = originalRequest;

        // Resolved at construction, so every later getRemoteAddr call returns this same string
        // without calling RequestUtil again.
        m_remoteAddr = RequestUtil.getRemoteAddr( m_originalRequest );
    }


    /**
     * Returns the request passed to the constructor, which may itself be another wrapper, not the
     * innermost container request.
     */
    public HttpServletRequest getOriginalRequest()
    {
        return m_originalRequest;
    }


    ///////////////////////////////////////////////////////////////////////////

    /*
     * Base class (HttpServletRequestWrapper) overrides:
     */

    @Override
    public Object getAttribute(String arg0)
    {
        // Each method below calls m_originalRequest directly rather than relying on the base
        // wrapper, which keeps them tied to the constructor argument.
        return m_originalRequest.getAttribute(arg0);
    }

    @Override
    public Enumeration getAttributeNames()
    {
        return m_originalRequest.getAttributeNames();
    }

    @Override
    public String getAuthType() {
        return m_originalRequest.getAuthType();
    }

    @Override
    public String getCharacterEncoding()
    {
        return m_originalRequest.getCharacterEncoding();
    }

    @Override
    public int getContentLength()
    {
        return m_originalRequest.getContentLength();
    }

    @Override
    public String getContentType()
    {
        return m_originalRequest.getContentType();
    }

    @Override
    public String getContextPath()
    {
        return m_originalRequest.getContextPath();
    }

    @Override
    public Cookie[] getCookies()
    {
        return m_originalRequest.getCookies();
    }

    @Override
    public long getDateHeader(String arg0)
    {
        return m_originalRequest.getDateHeader(arg0);
    }

    @Override
    public String getHeader(String arg0)
    {
        return m_originalRequest.getHeader(arg0);
    }

    @Override
    public Enumeration getHeaderNames()
    {
        return m_originalRequest.getHeaderNames();
    }

    @Override
    public Enumeration getHeaders(String arg0)
    {
        return m_originalRequest.getHeaders(arg0);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException
    {
        // Input stream and reader both come from the original request, so the body is shared;
        // under the servlet rules only one of the two may be used per request.
        return m_originalRequest.getInputStream();
    }

    @Override
    public int getIntHeader(String arg0)
    {
        return m_originalRequest.getIntHeader(arg0);
    }

    public String getLocalAddr()
    {
        return m_originalRequest.getLocalAddr();
    }

    @Override
    public Locale getLocale()
    {
        return m_originalRequest.getLocale();
    }

    @Override
    public Enumeration getLocales()
    {
        return m_originalRequest.getLocales();
    }

    public String getLocalName()
    {
        return m_originalRequest.getLocalName();
    }

    public int getLocalPort()
    {
        return m_originalRequest.getLocalPort();
    }

    @Override
    public String getMethod()
    {
        return m_originalRequest.getMethod();
    }

    @Override
    public String getParameter(String arg0)
    {
        return m_originalRequest.getParameter(arg0);
    }

    @Override
    public Map getParameterMap()
    {
        return m_originalRequest.getParameterMap();
    }

    @Override
    public Enumeration getParameterNames()
    {
        return m_originalRequest.getParameterNames();
    }

    @Override
    public String[] getParameterValues(String arg0)
    {
        return m_originalRequest.getParameterValues(arg0);
    }

    @Override
    public String getPathInfo()
    {
        return m_originalRequest.getPathInfo();
    }

    @Override
    public String getPathTranslated()
    {
        return m_originalRequest.getPathTranslated();
    }

    @Override
    public String getProtocol()
    {
        return m_originalRequest.getProtocol();
    }

    @Override
    public String getQueryString()
    {
        return m_originalRequest.getQueryString();
    }

    @Override
    public BufferedReader getReader() throws IOException
    {
        return m_originalRequest.getReader();
    }

    @Override
    public String getRealPath(String arg0)
    {
        return m_originalRequest.getRealPath(arg0);
    }

    /**
     * The one method not delegated: it returns the address resolved at construction instead of
     * asking the original request.
     */
    @Override
    public String getRemoteAddr()
    {
        return m_remoteAddr;
    }

    /**
     * Still comes from the original request, so it is not derived from the resolved address that
     * getRemoteAddr returns.
     */
    @Override
    public String getRemoteHost()
    {
        return m_originalRequest.getRemoteHost();
    }

    public int getRemotePort()
    {
        return m_originalRequest.getRemotePort();
    }

    @Override
    public String getRemoteUser()
    {
        return m_originalRequest.getRemoteUser();
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String arg0)
    {
        return m_originalRequest.getRequestDispatcher(arg0);
    }

    @Override
    public String getRequestedSessionId()
    {
        return m_originalRequest.getRequestedSessionId();
    }

    @Override
    public String getRequestURI()
    {
        return m_originalRequest.getRequestURI();
    }

    @Override
    public StringBuffer getRequestURL()
    {
        return m_originalRequest.getRequestURL();
    }

    @Override
    public String getScheme()
    {
        return m_originalRequest.getScheme();
    }

    @Override
    public String getServerName()
    {
        return m_originalRequest.getServerName();
    }

    @Override
    public int getServerPort()
    {
        return m_originalRequest.getServerPort();
    }

    @Override
    public String getServletPath()
    {
        return m_originalRequest.getServletPath();
    }

    @Override
    public HttpSession getSession()
    {
        // Sessions are those of the original request, so the wrapper and the original share any
        // session state.
        return m_originalRequest.getSession();
    }

    @Override
    public HttpSession getSession(boolean arg0)
    {
        return m_originalRequest.getSession(arg0);
    }

    @Override
    public Principal getUserPrincipal()
    {
        return m_originalRequest.getUserPrincipal();
    }

    @Override
    public boolean isRequestedSessionIdFromCookie()
    {
        return m_originalRequest.isRequestedSessionIdFromCookie();
    }

    @Override
    public boolean isRequestedSessionIdFromUrl()
    {
        return m_originalRequest.isRequestedSessionIdFromUrl();
    }

    @Override
    public boolean isRequestedSessionIdFromURL()
    {
        return m_originalRequest.isRequestedSessionIdFromURL();
    }

    @Override
    public boolean isRequestedSessionIdValid()
    {
        return m_originalRequest.isRequestedSessionIdValid();
    }

    @Override
    public boolean isSecure()
    {
        return m_originalRequest.isSecure();
    }

    @Override
    public boolean isUserInRole(String arg0)
    {
        return m_originalRequest.isUserInRole(arg0);
    }

    @Override
    public void removeAttribute(String arg0)
    {
        m_originalRequest.removeAttribute(arg0);
    }

    /**
     * Attributes are stored on the original request, so they are still there after forwardRequest
     * unwraps it.
     */
    @Override
    public void setAttribute(String arg0, Object arg1)
    {
        m_originalRequest.setAttribute(arg0, arg1);
    }

    @Override
    public void setCharacterEncoding(String arg0)
                                throws UnsupportedEncodingException
    {
        // Changes the original's encoding, which by the servlet rules only affects parameter
        // decoding if called before any parameter or the reader is read.
        m_originalRequest.setCharacterEncoding(arg0);
    }
}
