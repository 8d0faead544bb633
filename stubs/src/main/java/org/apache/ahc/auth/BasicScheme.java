/*
 * Stand-in for the unavailable org.apache.ahc (Apache AsyncWeb HTTP client) library, which no
 * registry serves. Only the members that the kernel's non-blocking HTTP client
 * (com.ebay.kernel.service.invocation.client.http.nio) uses are provided; requests are real
 * HTTP/1.1 over java.net sockets.
 */
package org.apache.ahc.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP Basic authentication (RFC 7617): user and password, base64 encoded.
 */
public class BasicScheme {

    public BasicScheme() {
    }

    /**
     * @return the value of an Authorization or Proxy-Authorization header
     */
    public String authenticate(String user, String password) {
        String credentials = user + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
