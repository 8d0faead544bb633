package com.ebay.af.common.request;

import javax.servlet.http.HttpServletRequest;

/**
 * Interprets a request that came through a reverse proxy or NAT device, whose
 * socket shows the proxy's address and scheme rather than the client's.
 * Installed with {@link HttpServletRequestWrapper#setNatInterpreter(INatInterpreter)}.
 */
public interface INatInterpreter {

    /**
     * @return the IP address of the client that sent the request
     */
    public String getRemoteAddr(HttpServletRequest request);

    /**
     * @return true if the client sent the request over a secure channel
     */
    public boolean isSecure(HttpServletRequest request);
}
