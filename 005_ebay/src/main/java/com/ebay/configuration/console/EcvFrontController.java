package com.ebay.configuration.console;

import com.ebay.configuration.console.helper.ViewConfigCategoryXmlHelper;
import com.ebay.configwebpresentation.console.RequestHandler;
import com.ebay.kernel.context.RequestContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.presentation.config.ServeTrafficCfg;
import com.ebay.kernel.util.RequestUtil;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Console servlet front end that only serves the serve traffic
 * configuration category as XML.
 */
public class EcvFrontController extends ConsoleFrontController
{
    private static Logger s_logger = null;
    private RequestHandler m_requestHandler;

    private static final String APPLICATION_NAME = "EcvConsole";
    private static final String VIEW_CONFIG_CATEGORY_XML = "ViewConfigCategoryXml";
    private static final String ID = "id";

    private static final long serialVersionUID = -5434969273644880327L;

    /**
     * Initialise the servlet and its request handler.
     *
     * @param config
     * @throws ServletException
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // commonInit is called instead of super.init(), so ConsoleFrontController.init is skipped
        // and Initialization.init() is run directly below.
        super.commonInit(config, "EcvFrontController");

        m_requestHandler = new ViewConfigCategoryXmlHelper();

        // initialise it
        m_requestHandler.init(config);

        // Do one-time stuff
        Initialization.init();
    }

    /**
     * Returns the name of the application
     *
     * @return String application name
     */
    public String getApplicationName()
    {
    	return APPLICATION_NAME;
    }

    /**
     * Sets ApplicationContext to null before passing the request on.
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response)
                                                throws ServletException, IOException
    {
        // Clear any application context before processing the requesst
        RequestContext.setApplicationContext( null );

        // This passes into ConsoleFrontController.doFilter, which clears the context again and
        // wraps the request for IP resolution.
        super.doFilter(request, response);
    }

    /**
     * Validates the request and, if it is accepted, performs the action.
     *
     * @param request The HttpServletRequest from which the action and parameters are obtained
     * @param response The HttpServletresponse to which any view output is written
     * @throws ServletException
     * @throws IOException if there is a problem writing to the response
     */
    public void process(HttpServletRequest request, HttpServletResponse response, String commandName, Principal principal)
                                                throws ServletException, IOException
    {
        // Clear any application context before processing the requesst
        RequestContext.setApplicationContext( null );

        // The logger is looked up lazily and stored in a static field, so all instances share it.
        Logger logger = getLogger();
        if (logger.isLogEnabled(LogLevel.INFO))
        {
            try
            {
                // Logging is best effort; any failure while building the message is logged at
                // debug level and never stops the request.
                getLogger().log(LogLevel.INFO, "Action: "+getActionString(request)+", IP: "+RequestUtil.getRemoteAddr(request));
            }
            catch(Exception ex)
            {
                getLogger().debug(ex.getMessage());
            }
        }

        // Only allow the ViewConfigCategoryXml action pointed to the serve traffic config category
        String actionString = null;
        try
        {
            actionString = getActionString(request);
        }
        catch (StringIndexOutOfBoundsException ex)
        {
            // A path info of just "/" names no action, and is refused below like a wrong one
        }
        // Validation runs before any handler work; a rejected request gets 400 with the status
        // message and nothing else is written.
        ValidationStatus status = validateRequest(request, actionString);
        if (status.failed())
        {
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST, status.message());
        	return;
        }

        try
        {
            // Failures from the handler are logged and, if nothing has been committed yet,
            // reported with status 202 and a "FAILED" message rather than an error code.
            super.processRequest(request,response,m_requestHandler,principal);
        }
        catch(Exception ex)
        {
            logger.log(LogLevel.ERROR, ex);
            // Once the response is committed, sendError would throw, so only the log entry is
            // kept.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_ACCEPTED, "FAILED - "+ex.getMessage());
            }
        }
    }

    private ValidationStatus validateRequest(HttpServletRequest request, String actionString)
    {
        // The order of checks sets which message comes back: wrong action first, then a bad id,
        // then a missing forceXml.
        if (actionString != null && actionString.equals(VIEW_CONFIG_CATEGORY_XML))
        {
            String id= request.getParameter(ID);
            // The id is compared ignoring case; a null or absent id gives BAD_CONFIG_ID.
            if (id != null && (id.equalsIgnoreCase(ServeTrafficCfg.SERVE_TRAFFIC_CATEGORY_ID) || 
            		           id.equalsIgnoreCase("ebay.kernel.ecv")))
            
            {
                String forceXml = request.getParameter("forceXml");
                // Boolean.valueOf returns the canonical Boolean.TRUE, so an identity check works;
                // any value other than "true" in any case, including "", is refused.
                if (forceXml != null && Boolean.valueOf(forceXml) == Boolean.TRUE )
                {
                	return ValidationStatus.SUCCESS;
                }
                return ValidationStatus.NOT_FORCE_XML;
            }
            else
            {
                return ValidationStatus.BAD_CONFIG_ID;
            }
        }
        return ValidationStatus.NOT_VIEW_CONFIG_CATEGORY;
    }

    /**
     * Return our Logger by lazy initialization.
     *
     * @return Logger
     */
    private Logger getLogger()
    {
        // This check is not synchronized, so two threads may both create the logger; either one
        // ends up stored.
        if (s_logger == null)
        {
            s_logger = Logger.getInstance(getClass());
        }
        return s_logger;
    }

    /**
     * Immutable outcome of request validation; the shared constants below are the only instances.
     */
    private static class ValidationStatus
    {
        private boolean m_success;
        private String m_msg;

        private ValidationStatus(boolean success, String msg)
        {
            m_success = success;
            m_msg = msg;
        }

        boolean failed()
        {
        	return !m_success;
        }

        String message()
        {
        	return m_msg;
        }

        static ValidationStatus NOT_FORCE_XML = new ValidationStatus(false, "FAILED - you must use '&forceXml=true' to force XML download.\n");
        static ValidationStatus NOT_VIEW_CONFIG_CATEGORY = new ValidationStatus(false, "FAILED - Only 'ViewConfigCategoryXml' actions are accepted.");
        static ValidationStatus BAD_CONFIG_ID = new ValidationStatus(false, "FAILED - Only id='ServeTrafficCfg.SERVE_TRAFFIC_CATEGORY_ID' or id='ServeTrafficCfg.SERVE_TRAFFIC_CATEGORY_ID_ALIAS' are allowed.");
        static ValidationStatus SUCCESS = new ValidationStatus(true, "");
    }
}
