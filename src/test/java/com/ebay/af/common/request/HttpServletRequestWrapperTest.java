/*
 * Tests the request wrapper against a container request built as a dynamic proxy. That request
 * reports the proxy's own socket and plain http, and it also answers the Host and
 * X-Forwarded-For/X-Forwarded-Proto headers. The first test checks the wrapper as it answers by
 * default. It then sets a header-reading interpreter through the static setNatInterpreter, so the
 * interpreter outlives the test, and the @After method sets back one that forwards to the
 * container. The second test checks that findOriginalRequest unwraps nested wrappers down to the
 * container request.
 */
package com.ebay.af.common.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

/**
 * Job W7: the wrapper answers remote address, security, port and request URL as seen by the
 * client behind a reverse proxy/NAT, through the interpreter set with setNatInterpreter, and
 * rebuilds the URL and port from the Host header.
 */
public class HttpServletRequestWrapperTest {

    /** What the container reports: the proxy's socket, plain http on port 8080. */
    private static HttpServletRequest containerRequest(final String hostHeader) {
        // Answers for the no-argument getters, keyed by method name only. Any other method, apart
        // from getHeader, answers null.
        final Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("getRemoteAddr", "10.0.0.5");
        answers.put("isSecure", Boolean.FALSE);
        answers.put("getRequestURI", "/ws/buy");
        answers.put("getRequestURL", new StringBuffer("http://app01:8080/ws/buy"));
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    // Dispatch is by method name alone, so overloads are not told apart. getHeader
                    // answers three header names and null for every other name, which makes the
                    // Host argument decide what the wrapper rebuilds.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getHeader")) {
                            if ("Host".equals(args[0])) {
                                return hostHeader;
                            }
                            if ("X-Forwarded-For".equals(args[0])) {
                                return "203.0.113.7";
                            }
                            if ("X-Forwarded-Proto".equals(args[0])) {
                                return "https";
                            }
                            return null;
                        }
                        return answers.get(method.getName());
                    }
                });
    }

    /**
     * Puts back an interpreter that forwards both questions to the container request, so a later
     * test does not inherit the header-reading one set below.
     */
    @After
    public void restoreDirectInterpreter() {
        HttpServletRequestWrapper.setNatInterpreter(new INatInterpreter() {
            public String getRemoteAddr(HttpServletRequest request) {
                return request.getRemoteAddr();
            }

            public boolean isSecure(HttpServletRequest request) {
                return request.isSecure();
            }
        });
    }

    @Test
    public void answersAsTheClientSeesThroughTheProxy() {
        // no proxy configured: the container's view, port from the Host header
        HttpServletRequestWrapper direct = new HttpServletRequestWrapper(containerRequest("shop.example.com:8443"));
        assertEquals("10.0.0.5", direct.getRemoteAddr());
        assertFalse(direct.isSecure());
        // The port comes from the part after the colon in the Host header, not from the
        // container's 8080 in its URL.
        assertEquals(8443, direct.getServerPort());
        // The URL is rebuilt from the scheme given by isSecure (false gives http), the host and
        // port from the Host header, and the path from getRequestURI.
        assertEquals("http://shop.example.com:8443/ws/buy", direct.getRequestURL().toString());

        // Reads the client's view from the forwarded headers. Every wrapper made after this call
        // uses it, so the earlier wrapper's answers were taken before the switch.
        HttpServletRequestWrapper.setNatInterpreter(new INatInterpreter() {
            public String getRemoteAddr(HttpServletRequest request) {
                return request.getHeader("X-Forwarded-For");
            }

            public boolean isSecure(HttpServletRequest request) {
                return "https".equals(request.getHeader("X-Forwarded-Proto"));
            }
        });
        HttpServletRequestWrapper proxied = new HttpServletRequestWrapper(containerRequest("shop.example.com"));
        assertEquals("203.0.113.7", proxied.getRemoteAddr());
        assertTrue(proxied.isSecure());
        // no port in the Host header: the default port of the client's scheme
        assertEquals(443, proxied.getServerPort());
        assertEquals("https://shop.example.com/ws/buy", proxied.getRequestURL().toString());

        // without a Host header the container's URL stands
        assertEquals("http://app01:8080/ws/buy",
                new HttpServletRequestWrapper(containerRequest(null)).getRequestURL().toString());
    }

    @Test
    public void findsTheContainerRequestUnderChainedWrappers() {
        HttpServletRequest inner = containerRequest("shop.example.com");
        HttpServletRequestWrapper outer = new HttpServletRequestWrapper(new HttpServletRequestWrapper(inner));
        // A request that is not a wrapper comes back as itself.
        assertSame(inner, HttpServletRequestWrapper.findOriginalRequest(outer));
        assertSame(inner, HttpServletRequestWrapper.findOriginalRequest(inner));
    }
}
