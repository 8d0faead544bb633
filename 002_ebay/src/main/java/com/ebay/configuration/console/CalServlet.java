/*
 * Provides a base servlet that sends every HTTP method through doFilter into doCalProcessing,
 * which wraps the subclass's processRequest in per-request transaction logging. Each request
 * resets thread-local logging and URL state, starts memory tracing and resolves the command name
 * through getCommandName. It then records client and payload details, and may refuse
 * pre-production requests with 403. The finally block completes the RequestLogger and clears the
 * same thread-local state whether processing succeeds or fails. init records the container's
 * server info once if no version is set yet.
 */
package com.ebay.configuration.console;

import com.ebay.kernel.context.AppBuildConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

abstract class CalServlet extends HttpServlet
{
    private static final String RESPONSE_HEADER_ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
    private static final String REQUEST_HEADER_ACCESS_CONTROL_ORIGIN = "Origin";
	private static final String PREPROD_URL_TOKEN = "latest.";
	private static final long serialVersionUID = 3623478994864206599L;
	protected static final String INVALID_COMMAND_NAME = "BadCommand";
    
	protected final void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        doFilter(request, response);
    }
    protected final void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        doFilter(request, response);
    }
    /**
     * Overriding service routes every HTTP method, not only GET and POST, straight to doFilter.
     */
    protected final void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        doFilter( request, response );
    }
	
	/**
	 * Not final, so a subclass can wrap or replace the call into doCalProcessing.
	 */
	protected void doFilter( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
	    doCalProcessing( request, response );
	}
    
    private void doCalProcessing(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        // The transaction name is the same for every request handled here; init logs and swallows
        // non-Error failures when starting the transaction.
        RequestLogger requestLogger = new RequestLogger("URL_ADMN");
        requestLogger.init();
        String commandName = null;
        try
        {
        	com.ebay.kernel.context.LoggingContext.resetContext();
        	com.ebay.kernel.memtrace.MemTrace.getInstance().startCommandTracing();
        	// The inner finally writes client info even when getCommandName throws, after which
        	// the outer catch records the failure.
        	try
        	{
        		com.ebay.kernel.internal.UrlThreadLocal.cleanupAll();
        		commandName = getCommandName(request);
        		requestLogger.setCommandName(commandName);
        	}
        	finally
        	{
        		requestLogger.writeClientInfo(request);
        	}
        	addPayloadInfo(requestLogger,request);
        	if(com.ebay.kernel.context.UrlAccessCounter.isEnabled())
        		com.ebay.kernel.context.UrlAccessCounter.increment(commandName);
    		// The helpers are loaded by reflection; when those classes are absent the
    		// ClassNotFoundException is ignored and the request proceeds. Returning after the 403
    		// still runs the finally block, so the logger is completed.
    		if (isRequestToPreProd(request)) {
				// block request to pre-prod from external IP
				try {
					Class clz = Class.forName("com.ebay.kernel.util.RequestUtil");
					java.lang.reflect.Method m = clz.getMethod("getRemoteAddr",
							javax.servlet.http.HttpServletRequest.class);
					String remoteAddr = (String) m.invoke(null, request);
					clz = Class.forName("com.ebay.kernel.util.DomainIpChecker");
					m = clz.getMethod("getInstance");
					Object h = m.invoke(null);
					m = clz.getMethod("isHostInNetwork", String.class);
					h = m.invoke(h, remoteAddr);
					// The request is refused only when the network check returns false for the
					// remote address.
					if (Boolean.FALSE.equals(h)) {
						response.setStatus(403);
						requestLogger.setFailedStatus("Trying to access pre-prod flow from an external IP "
								+ request.getRemoteAddr());
						return;
					}
				} catch (ClassNotFoundException cnfe) {
				}
			}
            String corsOrigin = request.getHeader(REQUEST_HEADER_ACCESS_CONTROL_ORIGIN);
            // The Origin is echoed back only for hosts under ".ebay.com", and before processing,
            // which may commit the response.
            if (corsOrigin != null && isAllowedOrigin(corsOrigin)) 
            	response.setHeader(RESPONSE_HEADER_ACCESS_CONTROL_ALLOW_ORIGIN, corsOrigin);           		
    	    processRequest(request, response, commandName);
    	    
            requestLogger.setStatus();
        }
        catch (Throwable t)
        {
        	// A failure is logged as an error-page status when errors were recorded in the logging
        	// context, otherwise as a plain failure carrying the Throwable, and is then rethrown
        	// wrapped in ServletException.
        	com.ebay.kernel.context.ErrorsInfo errorsInfo = com.ebay.kernel.context.LoggingContext.getErrorsInfo();
        	if ( errorsInfo.hasErrors() )
        	{
        		requestLogger.setErrorPageStatus(errorsInfo.getAllErrorsLoggedStatusForCAL(), t.getMessage());
        	}
        	else
        	{
        		requestLogger.setStatus(t);	
        	}
        	throw new ServletException(t);
        }
        finally
        {
        	// Captured before complete runs, so stopCommandTracing receives the name the logger
        	// held for this request.
        	String cmdName2 = requestLogger.getCommandName();
        	try
        	{
	            // A BadCommand request always gets setStatus here, even after a failure set
	            // another status; the error-page status below is applied only to other command
	            // names.
	            if (requestLogger.getCommandName()!=null && requestLogger.getCommandName().equals(INVALID_COMMAND_NAME))
	            {
	                requestLogger.setStatus();
	            }
	       		if(!requestLogger.getWrotePayloadInfo())
	        		requestLogger.writePayloadInfo(request);
	            if (requestLogger.getCommandName()!=null && !requestLogger.getCommandName().equals(INVALID_COMMAND_NAME))
	            {
	            	com.ebay.kernel.context.ErrorsInfo errorsInfo = com.ebay.kernel.context.LoggingContext.getErrorsInfo();
	
	            	if ( errorsInfo.isErrorPage() )
	            	{
	            		requestLogger.setErrorPageStatus( errorsInfo.getAllErrorsLoggedStatusForCAL(), null );
	            	}
	            }
        	}
        	finally
        	{
	        	// The nested finally makes this cleanup run even when the status handling above
	        	// throws.
	        	requestLogger.complete();
	        	com.ebay.kernel.context.LoggingContext.resetContext();
	        	com.ebay.kernel.internal.UrlThreadLocal.cleanupAll();
	        	com.ebay.kernel.memtrace.MemTrace.getInstance().stopCommandTracing(cmdName2);        		
        	}
        }
    }

    // only origins whose host is an ebay.com subdomain are allowed
    private static boolean isAllowedOrigin(String origin) {
        // An origin without a scheme, such as a bare host name, parses with a null host and yields
        // false, as does a host equal to the suffix without its leading dot.
        try {
            String host = new URI(origin).getHost();
            return host != null && host.endsWith(".ebay.com");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * True when the server name contains "latest." or the build configuration reports
     * pre-production, so a pre-production build applies the external-address check to every host
     * name.
     */
    private static boolean isRequestToPreProd(HttpServletRequest request) {
        String url = request.getServerName();
		return url.contains(PREPROD_URL_TOKEN) || AppBuildConfig.getInstance().isPreProd();
	}
	protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response, String commandName)
                    throws ServletException, IOException;
    
	protected abstract String getCommandName(HttpServletRequest request);
    
    /**
     * The default writes payload info as soon as the command name is known; an override that skips
     * it is covered by the getWrotePayloadInfo check in the finally block.
     */
    protected void addPayloadInfo(RequestLogger requestLogger, HttpServletRequest request)
    {
    	requestLogger.writePayloadInfo(request);
    }

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
        if (com.ebay.kernel.vendor.ContainerTypeEnum.getContainerVersion()==null)
        {
            String version = config.getServletContext().getServerInfo();
            com.ebay.kernel.vendor.ContainerTypeEnum.setContainerVersion(version);
        }
	}
}
