package com.ebay.af.common.request;

import javax.servlet.http.HttpServletRequest;

/**
 * A request that wraps another request. Following getRealHttpRequest from one
 * chained request to the next leads to the request the container created.
 */
public interface IChainedHttpServletRequest extends HttpServletRequest {

    /**
     * @return the request this one wraps
     */
    public HttpServletRequest getRealHttpRequest();
}
