/*
 * Routes administration console requests. getCommandName reduces the request path to a command
 * name and maps "resources" and "error" to internal commands. The base class calls process only
 * after the read-permission check passes. process looks up a view map from a ViewMapManager cached
 * in the servlet context, may run a RequestHandler class named by that map, then resolves a view
 * path and forwards to it. The target context travels from process to forwardRequest through a
 * thread-local that is set just before the forward and cleared after it.
 */
package com.ebay.configuration.console;

import com.ebay.configuration.console.helper.ValidateInternalsHelper;
import com.ebay.configwebpresentation.console.ConfigurationConsoleException;
import com.ebay.configwebpresentation.console.RequestHandler;
import com.ebay.kernel.context.ServerContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.IOException;
import java.io.Writer;
import java.security.Principal;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseConsoleFrontController extends BaseConfigWebServlet {

  private static final Logger LOGGER = Logger.getInstance(BaseConsoleFrontController.class);

  private static final String PARAMETER_COMPONENT = "component";
  private static final String RE_PARAMETER_COMPONENT = "recomponent";

  private static final String VI_ACTION_STRING = "ValidateInternals";
  private static final String VI2_ACTION_STRING = "ValidateInternals2";

  private static final String DEFAULT_CONTEXT = "/admin";
  /**
   * Holds the context name of the current thread's pending forward; process sets it and removes it
   * in a finally block so a reused container thread never sees a stale value.
   */
  private static final ThreadLocal<String> REQUEST_CONTEXT = new ThreadLocal<String>();

  private static final String APPLICATION_NAME = "Console";

  private static final long serialVersionUID = 5623621888883870355L;

  /*
   * (non-Javadoc)
   * 
   * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    commonInit(config, "ConsoleFrontController");
  }

  /**
   * Runs the servlet's own init before registering the component status pages; the name only
   * labels the two lines printed to standard output.
   */
  protected void commonInit(ServletConfig config, String name) throws ServletException {
    System.out.println(name + "::init()");
    super.init(config);
    // Register all the component specific diagnostic pages
    ValidateInternalsHelper.registerComponentStatusPages();

    System.out.println(name + "::init() - DONE");
  }

  public String getApplicationName() {
    return APPLICATION_NAME;
  }

  @Override
  protected String getCommandName(HttpServletRequest request) {
    String cmdName;
    // Any exception while reading the path leaves the command name null instead of failing the
    // request.
    try {
      cmdName = getActionString(request);
    } catch (Exception e) {
      cmdName = null;
    }

    // A leading slash is dropped only when something follows it, so "/x" becomes "x" while "/"
    // stays as it is.
    if ((cmdName == null) && (getViewManager().getViewMap(cmdName) == null)) {
      cmdName = null;
    } else if (cmdName.length() > 1 && cmdName.startsWith("/")) {
      cmdName = cmdName.substring(1);
    }
    // Two path names are rewritten to internal commands: "resources" becomes
    // ValidateInternalsResources and "error" becomes ValidateInternalsError, which process renders
    // without a view map.
    if ("resources".equals(cmdName))
      return "ValidateInternalsResources";
    if ("error".equals(cmdName))
      return "ValidateInternalsError";
    return cmdName;
  }

  @Override
  public void process(HttpServletRequest request, HttpServletResponse response, String commandName,
                      Principal principal) throws ServletException, IOException {
    // Failures while building the log line go only to debug, so logging can never stop the
    // request.
    if (LOGGER.isLogEnabled(LogLevel.INFO))
      try {
        LOGGER.log(LogLevel.INFO, "Action: " + getActionString(request) + ", IP: "
                                  + request.getRemoteAddr());
      } catch (Exception ex) {
        LOGGER.debug(ex.getMessage());
      }
    String actionString = commandName;
    // The error command writes its page directly and skips view map lookup and forwarding.
    if ("ValidateInternalsError".equals(actionString)) {
      handleErrorPageRequest(request, response);
      return;
    }

    // no need to call check permission here, it will be done in the parent
    // invoker code

    // Determine if the actionString needs to be modified. We have this
    // conditional
    // logic here because we are using the same actions for both the
    // Menu portlet choices and the component specific action choices.
    // We need different view maps depending on the parameters now.
    if (VI_ACTION_STRING.equalsIgnoreCase(actionString))
      if ((request.getParameter(PARAMETER_COMPONENT) != null)
          || (request.getParameter(RE_PARAMETER_COMPONENT) != null))
        actionString = VI2_ACTION_STRING;

    // Retrieve the view screenflow map. If necessary, create it.
    ViewMapManager viewmapper = getViewManager();

    // Retrieve the view map associated with the action string
    // If not found, then the viewmap is null
    ViewMap viewMap = viewmapper.getViewMap(actionString);
    // An action with no view map is answered with 400 before any handler runs.
    if (viewMap == null) {
      sendError(response, HttpServletResponse.SC_BAD_REQUEST,
                "FAILED - Cannot find View Map for " + actionString + ".\n");
      return;
    }

    // Set the context path with the context relative path
    // prepended to the property value.
    request.setAttribute("context_path",
                         this.getServletContext().getRealPath("/"));

    // An IOException from the handler is only logged at debug and view resolution continues. Any
    // other exception is logged as an error and ends the request, with status 202 and the message
    // sent only if nothing has been committed yet.
    try {
      processRequest(viewMap, request, response, principal);
    } catch (IOException ioe) {
      if (LOGGER.isDebugEnabled())
        LOGGER.log(LogLevel.DEBUG, ioe);
    } catch (Exception ex) {
      LOGGER.log(LogLevel.ERROR, ex);
      if (!response.isCommitted())
        sendError(response, 202, "FAILED - " + ex.getMessage());
      return;
    }

    // A null view path gives 400 plus an error log. The literal path "none" ends the request
    // without forwarding, leaving the response to whatever the handler wrote.
    String path = viewmapper.getView(request, actionString);
    if (path == null) {
      sendError(response, HttpServletResponse.SC_BAD_REQUEST,
                "FAILED - Cannot find path for " + actionString + ".\n");
      LOGGER.log(LogLevel.ERROR, "Cannot find path for " + actionString + ".\n");
      return;
    }

    if (path.equals("none"))
      return;

    // Retrieve context for forward request
    REQUEST_CONTEXT.set(viewmapper.getContext(request, actionString));

    // Forward the view
    try {
      // The forward sits inside try/finally so the thread-local context is cleared even when
      // forwarding throws.
      forwardRequest(request, response, path);
    } finally {
      REQUEST_CONTEXT.remove();
    }
  }

  protected void forwardRequest(HttpServletRequest request, HttpServletResponse response,
                                String path) throws ServletException {
    ServletContext ctx = null;
    String context = REQUEST_CONTEXT.get();
    // An empty context name falls back to "/admin"; any other value is looked up as a context
    // through the servlet context reached via the session, and getSession() creates a session if
    // the request has none.
    if (!"".equals(context)) {
      ctx = request.getSession().getServletContext().getContext(context);
    } else {
      ctx = request.getSession().getServletContext().getContext(DEFAULT_CONTEXT);
    }
    RequestDispatcher disp = ctx.getRequestDispatcher(path);
    try {
      disp.forward(request, response);
    } catch (IOException e) {
      if (LOGGER.isDebugEnabled())
        LOGGER.log(LogLevel.DEBUG, e);
    }
  }

  private void handleErrorPageRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException {
    response.setContentType("text/html");
    String scCodeStr = (String) request.getAttribute("set_sc_code");
    // The status comes from the "set_sc_code" request attribute: "404" gives 404, while a missing
    // or unparsable value such as "abc" keeps 500.
    int scCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    if (scCodeStr != null)
      try {
        scCode = Integer.parseInt(scCodeStr);
      } catch (NumberFormatException nfe) {
        // just use default error code if the set sc_code can't be parsed.
      }
    response.setStatus(scCode);
    Writer out = response.getWriter();
    out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r");
    out.write("<html><HEAD>\r");
    out.write("<META name=\"GENERATOR\" content=\"IBM WebSphere Studio\">\r");
    out.write("<meta http-equiv=\"Pragma\" content=\"no-cache\">\r");
    out.write("<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\r");
    out.write("<meta http-equiv=\"expires\" content=\"0\">\r");
    out.write("<TITLE>Administration Console</TITLE>");
    out.write("</HEAD><body>\r");
    out.write("<table><tr>\r");
    out.write("<td valign=\"middle\"><a href=\"ValidateInternals\">");
    out.write("<IMG SRC=\"resources/images/logo.gif\" border=\"0\"></a></td>\r");
    out
      .write("<td valign=\"middle\"><font face=\"arial\" size=\"5\" valign=\"middle\"><B>Administration Console</B></font><p>\r");
    out
      .write("<font face=\"arial\" size=\"3\" valign=\"middle\"><B>Host:&nbsp;");
    out.write(ServerContext.getFullHostName());
    out.write("</B></font><p>\r");
    out.write("</td></tr></table><p>\r");
    // Each message in the ErrorCollection stored under "errors" becomes one red list item; with no
    // such attribute only the header table is written.
    ErrorCollection errors = (ErrorCollection) request.getAttribute("errors");
    if (errors != null) {
      out.write("<UL>\r");
      for (String errorMsg : errors.getErrors()) {
        out.write("<LI><font color=\"#FF0000\">");
        out.write(errorMsg);
        out.write("</font></LI>\r");
      }
      out.write("</UL></body>\r");
    }
  }

  /**
   * Called by the service method to process the request of a servlet.
   */
  private void processRequest(ViewMap map, HttpServletRequest request, HttpServletResponse response,
                              Principal principal) throws ConfigurationConsoleException, IOException {
    // When the map names a handler, its class name is trimmed, loaded through this servlet's class
    // loader and instantiated and initialized anew for every request. Any failure becomes a
    // ConfigurationConsoleException, which process turns into the 202 response.
    if (map.useRequestHandler()) {
      String requestHandlerClass = map.getRequestHandler();
      if (requestHandlerClass == null) {
        throw new ConfigurationConsoleException("Request handler is null");
      }
      // Instantiate the request handler.
      RequestHandler requestHandler = null;
      try {
        requestHandler = (RequestHandler) getClass().getClassLoader().loadClass(
                                                                                requestHandlerClass
                                                                                                   .trim())
                                                    .newInstance();
        requestHandler.init(this.getServletConfig());
      } catch (ClassNotFoundException e) {
        throw new ConfigurationConsoleException(
                                                "ClassNotFound exception instantiating RequestHandler "
                                                                    + requestHandlerClass);
      } catch (Exception ae) {
        throw new ConfigurationConsoleException("Error instantiating RequestHandler "
                                                                + requestHandlerClass + ": "
                                                                + ae.getMessage());
      }
      processRequest(request, response, requestHandler, principal);
    } else {
      // Without a handler, the action string minus its first character is stored as COMMAND_NAME,
      // but only when the action is longer than two characters.
      String actionString = getActionString(request);
      if ((actionString != null) && (actionString.length() > 2)) {
        String commandName = actionString.substring(1, actionString.length());
        request.setAttribute("COMMAND_NAME", commandName);
      }
    }
  }

  /**
   * Called by the processRequest method to handle a request by a RequestHandler.
   * 
   * @param request the HttpServletRequest
   * @param response the HttpServletResponse
   * @param requestHandler the RequestHandler
   */
  protected void processRequest(HttpServletRequest request, HttpServletResponse response,
                                RequestHandler requestHandler, Principal principal)
    throws ConfigurationConsoleException, IOException {
    // The handler's lifecycle runs in the order doStart, processRequest, doEnd; if processRequest
    // throws, doEnd is not called.
    requestHandler.doStart(request);
    requestHandler.processRequest(request, response, principal, this);
    requestHandler.doEnd(request);
  }

  /**
   * Gets the viewmanager from the servletcontext If it does not exist, create it.
   */
  private ViewMapManager getViewManager() {
    // The manager is created and initialized on first use and then shared by all requests through
    // the "screenflowmanager" servlet context attribute.
    ViewMapManager vm = (ViewMapManager) this.getServletContext().getAttribute("screenflowmanager");
    if (vm == null) {
      vm = new ViewMapManager();
      vm.init(this.getServletContext());
      this.getServletContext().setAttribute("screenflowmanager", vm);
    }
    return vm;
  }

  /*
   * Returns "screen flow map" key. Anything after the first slash.
   */
  protected String getActionString(HttpServletRequest request) {
    // Null or empty path info is returned unchanged. Otherwise one leading slash is removed and
    // the text up to the next slash is kept: "/ValidateInternals/x" gives "ValidateInternals", and
    // "//abc/x" gives "/abc".
    String result = request.getPathInfo();
    if ((result == null) || (result.length() == 0))
      return result;
    // Skip a leading slash; a second one is also tolerated
    if (result.charAt(0) == '/')
      result = result.substring(1);
    int p;
    if (result.charAt(0) == '/')
      p = result.indexOf('/', 1);
    else
      p = result.indexOf('/');
    // When no further slash exists, the whole remaining path is the key.
    if (p != -1)
      result = result.substring(0, p);
    return result;
  }

}
