package com.ebay.configuration.console;

import com.ebay.configuration.console.security.IConfigWebSecurityProvider;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This abstract servlet extends CalServlet and implements IConfigWebSecurityProvider; it checks the read
 * permission of the caller before a request is processed.
 */
public abstract class BaseConfigWebServlet extends CalServlet implements IConfigWebSecurityProvider {
  private static final long serialVersionUID = -7917018882664376L;

  private static final Logger LOGGER = Logger.getInstance(BaseConfigWebServlet.class);

  /**
   * entry method to process incoming http request.
   *
   * @param httpRequest the http serlvet http request
   * @param httpResponse the http serlvet http response
   * @param cmdName component command name
   * @param user the IP principle for validating user authentication
   *
   * @throws ServletException throw this exception if encounters servlet runtime errors
   * @throws IOException throw this exception if encounters IO exceptions
   */
  protected abstract void process(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                                  String cmdName, Principal user) throws ServletException,
                                                                         IOException;

  /**
   * Final so that no subclass can skip the read-permission check; process only ever runs after it
   * passes.
   */
  @Override
  protected final void processRequest(HttpServletRequest httpRequest,
                                      HttpServletResponse httpResponse, String commandName)
    throws ServletException, IOException {
    // get IP principal for validating ip authentication.
    Principal principal = getPrincipal(httpRequest);

    // validate IP principal before processing the request.
    try {
      // Any exception counts as a denial, not only security ones, and its message is both logged
      // and sent back in the 403 body.
      checkReadPermission(principal);
    } catch (Exception e) {
      LOGGER.log(LogLevel.ERROR, "Unauthorized Host: " + e.getMessage());
      sendError(httpResponse, HttpServletResponse.SC_FORBIDDEN,
                "FAILED - Cannot authenticate host.\n" + e.getMessage());
      // Returning here keeps process from running for an unauthorized caller.
      return;
    }

    process(httpRequest, httpResponse, commandName, principal);
  }

  protected void sendError(HttpServletResponse httpResponse, int scCode, String msg) {
    try {
      // An IOException while sending is only logged at debug level, so the caller carries on as if
      // the error was sent.
      httpResponse.sendError(scCode, msg);
    } catch (IOException ioe) {
      if (LOGGER.isDebugEnabled())
        LOGGER.log(LogLevel.DEBUG, "unable to send unauthorized response", ioe);
    }
  }

}
