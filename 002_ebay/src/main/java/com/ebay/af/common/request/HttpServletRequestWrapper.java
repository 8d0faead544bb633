package com.ebay.af.common.request;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * This HttpServletRequestWrapper provides additional functionalities.
 * <p>
 * 1. Support a customizable class to interpret reverse-proxy configuration and
 * NAT configuration. With this support, NAT interpretation of remote IP and
 * isSecure will be translated accordingly (see INatInterpreter).
 * <p>
 * 2. The request delegate has been changed to delegate to a
 * IChainedHttpServletRequest so that the request would work correctly when being
 * forwarded or included.
 */
public class HttpServletRequestWrapper extends javax.servlet.http.HttpServletRequestWrapper implements
        IChainedHttpServletRequest {
    // nat interpreter used by this wrapper, default configured for no reverse
    // proxy and no NAT as the servlet engine itself
    private static INatInterpreter m_natIntr = new DefaultNatInterpreter();

    // lazily computed per request
    private Boolean isSSLReq;
    private String clientIP;

    /**
     * The NAT-derived flags and URL are cached on first use and never reset for the life of this
     * wrapper.
     */
    public HttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public HttpServletRequest getRealHttpRequest() {
        return (HttpServletRequest) getRequest();
    }

    /**
     * Find the original request/actual request that was being delegated. If the
     * chained request is not from HttpServletRequestWrapper, just return it, too.
     */
    public static ServletRequest findOriginalRequest(ServletRequest inRequest) {
        ServletRequest out = inRequest;
        // Unwraps any depth of chained wrappers until it reaches a request that is not one; a
        // non-chained argument is returned as is.
        while (out instanceof IChainedHttpServletRequest) {
            out = ((IChainedHttpServletRequest) out).getRealHttpRequest();
        }
        return out;
    }

    /**
     * Attempts to parse the currently-set "Host" header to find the port. If no
     * port information was set explicitly, 443 is returned for secure requests
     * and 80 otherwise.
     */
    public int getServerPort() {
        String hostHeader = ((HttpServletRequest) getRequest()).getHeader("Host");
        if (null != hostHeader) {
            // lastIndexOf so only the text after the final colon is parsed, e.g. "host:8080" gives
            // 8080.
            int posColon = hostHeader.lastIndexOf(':');

            if (posColon >= 0) {
                try {
                    // A non-numeric suffix, such as from a bracketed IPv6 host without a port,
                    // falls through to the scheme default.
                    return Integer.parseInt(hostHeader.substring(posColon + 1)); // skip over colon
                } catch (NumberFormatException e) {
                    if (getLogger().isDebugEnabled()) {
                        getLogger().log(
                                LogLevel.DEBUG,
                                "(HttpServletRequestWrapper.getServerPort)" + "Unable to parse server port "
                                        + hostHeader);
                    }
                }
            }
        }

        if (getLogger().isDebugEnabled()) {
            getLogger()
                    .log(LogLevel.DEBUG,
                            "(DelegatingRequest) Host header : " + hostHeader);
        }

        // With no Host header or no parsable port, the port is inferred from isSecure, which
        // itself follows the NAT interpreter.
        return isSecure() ? 443 : 80;
    }

    /**
     * Checks if request is secure, supporting NAT devices/proxy. The check is
     * delayed until first needed.
     */
    public boolean isSecure() {
        if (isSSLReq == null) {
            // The interpreter is read at first call, so a later setNatInterpreter does not change
            // a value already cached here.
            isSSLReq = m_natIntr.isSecure((HttpServletRequest) getRequest());
        }
        return isSSLReq;
    }

    /**
     * Returns client's IP address, supporting NAT devices/proxy.
     */
    public String getRemoteAddr() {
        if (clientIP == null) {
            clientIP = m_natIntr.getRemoteAddr((HttpServletRequest) getRequest());
        }
        return clientIP;
    }

    /**
     * Rebuild the request URL from request's headers to take into account proxying
     * and vanity URL
     */
    private StringBuffer reqURL;

    public StringBuffer getRequestURL() {
        if (reqURL == null) {
            String hostHeader = ((HttpServletRequest) getRequest()).getHeader("Host");
            // Rebuilt from Host so the URL shows the host the client used and the scheme from the
            // NAT interpreter; an empty or missing Host uses the container URL.
            if (hostHeader != null && hostHeader.length() > 0) {
                reqURL = new StringBuffer();
                if (isSecure()) {
                    reqURL.append(HTTPS_PROTOCOL);
                } else {
                    reqURL.append(HTTP_PROTOCOL);
                }
                reqURL.append(hostHeader).append(getRequestURI());
            } else {
                // A copy of the cached buffer is returned each time, so a caller appending to it
                // does not change what later callers see.
                reqURL = ((HttpServletRequest) getRequest()).getRequestURL();
            }
        }
        return new StringBuffer(reqURL);
    }

    /**
     * Returns a RequestDispatcher, taking into account possible multiple level
     * forward changes
     */
    public RequestDispatcher getRequestDispatcher(String path) {
        // get the delegate always from the wrapped request so that the
        // dispatcher is created from the current context
        final RequestDispatcher dispatcherDelegate = ((HttpServletRequest) getRequest()).getRequestDispatcher(path);
        return new RequestDispatcher() {
            public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
                // The dispatcher receives the innermost request, so chained wrappers are stripped
                // on forward and include.
                dispatcherDelegate.forward(findOriginalRequest(request), response);
            }

            public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
                dispatcherDelegate.include(findOriginalRequest(request), response);
            }
        };
    }

    /**
     * Set the NAT interpreter for the http servlet request wrapper used.
     * 
     * @param nat should not be null (use default instead)
     */
    public static void setNatInterpreter(INatInterpreter nat) {
        // Static, so this replaces the interpreter for every wrapper created afterwards and for
        // any not yet cached; a null here causes a NullPointerException on first isSecure or
        // getRemoteAddr.
        m_natIntr = nat;
    }

    private static class DefaultNatInterpreter implements INatInterpreter {

        public String getRemoteAddr(HttpServletRequest request) {
            return request.getRemoteAddr();
        }

        public boolean isSecure(HttpServletRequest request) {
            return request.isSecure();
        }
        
    }

    private Logger getLogger() {
        return m_logger;
    }

    private static final String HTTPS_PROTOCOL = "https://";
    private static final String HTTP_PROTOCOL = "http://";
    private static Logger m_logger = Logger.getInstance(HttpServletRequestWrapper.class);
}
