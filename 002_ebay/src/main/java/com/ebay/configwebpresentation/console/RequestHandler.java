package com.ebay.configwebpresentation.console;

import com.ebay.configuration.console.security.IConfigWebSecurityProvider;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A console action. The front controller creates the handler named by the action's view map,
 * calls init with its own servlet configuration, then doStart, processRequest and doEnd for the
 * request.
 *
 * A handler tells the controller which view to show by setting the request attribute
 * "result_type" ("view" when it has written the response itself, "error" when it has put an
 * ErrorCollection in the "errors" attribute).
 */
public interface RequestHandler
{
    /**
     * Called once after the handler is created.
     *
     * @param config the configuration of the servlet that runs the handler
     */
    void init(ServletConfig config) throws ServletException;

    /**
     * Called before processRequest.
     */
    void doStart(HttpServletRequest request);

    /**
     * Handles the request.
     *
     * @param request the request
     * @param response the response
     * @param user the principal of the caller, as given by the security provider
     * @param securityProvider the provider that checks read and write permission of the caller
     */
    void processRequest(HttpServletRequest request, HttpServletResponse response, Principal user,
                        IConfigWebSecurityProvider securityProvider)
        throws ConfigurationConsoleException, IOException;

    /**
     * Called after processRequest returned normally.
     */
    void doEnd(HttpServletRequest request);
}
