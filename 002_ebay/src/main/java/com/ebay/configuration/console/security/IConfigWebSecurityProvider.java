package com.ebay.configuration.console.security;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides who may read and who may change what the admin console shows. The console asks for
 * the principal of each request, then checks read permission before any action runs; actions
 * that change state check write permission too.
 */
public interface IConfigWebSecurityProvider
{
    /**
     * @throws SecurityException if the principal may not read
     */
    void checkReadPermission(Principal principal) throws SecurityException;

    /**
     * @throws SecurityException if the principal may not change anything
     */
    void checkWritePermission(Principal principal) throws SecurityException;

    /**
     * @return the principal for the client that made the request
     */
    Principal getPrincipal(HttpServletRequest request);
}
