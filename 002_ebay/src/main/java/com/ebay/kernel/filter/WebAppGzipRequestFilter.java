/*
 * Checks each request's content-encoding header. If it contains "gzip" in any case, the request is
 * wrapped in GZIPRequestWrapper so that later filters and servlets read the decompressed body.
 * Otherwise the request passes through unchanged.
 */
package com.ebay.kernel.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebAppGzipRequestFilter implements Filter {

    public void destroy() {

    }

    public void doFilter(ServletRequest req, ServletResponse rsp,
            FilterChain chain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)rsp;

        String encoding = request.getHeader("content-encoding");

        // This is a substring test, so "GZIP" and "x-gzip" both match. A missing header skips
        // wrapping.
        if( encoding != null && encoding.toLowerCase().indexOf("gzip") > -1){
            request = new GZIPRequestWrapper(request);
        }

        chain.doFilter(request, response);

    }

    public void init(FilterConfig config) throws ServletException {

    }
}
