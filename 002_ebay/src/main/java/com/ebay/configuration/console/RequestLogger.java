/*
 * Adapts BaseRequestLogger for console requests. init starts the transaction under the name given
 * at construction, and getMaskedUrl rewrites query strings for logging. The remaining overrides
 * report requests as not secure and no parameter as restricted or excluded, and replace every
 * value with four asterisks.
 */
package com.ebay.configuration.console;

import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.util.Arrays;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Request logger for the console that masks query string parameter values
 * before they are logged.
 */
public class RequestLogger extends BaseRequestLogger
{	
	private final static Logger LOGGER = Logger.getInstance( RequestLogger.class );
	private static final String MASK_STRING = "****";

	public RequestLogger()
	{
		super();
	}

	public RequestLogger(String transactionName)
	{
		super(transactionName);
	}

	public void init()
	{
		init(null);
	}
	
	/**
	 * filterName is not used; a failure to start the transaction is logged as a warning and only
	 * Errors are rethrown, so request handling goes on without one.
	 */
	public void init(String filterName)
	{
		try {
			initTransaction(getTransactionName());
		}
		catch (Throwable t){
			LOGGER.log( LogLevel.WARN, t);
			if (t instanceof Error) throw (Error)t;
		}
	}
	

	/**
	 * A value is masked when secure is set or isMaskedParameter returns true for its name; tokens
	 * without '=' are copied unchanged, and an empty query returns the URL as given. Example:
	 * /p?zip=95125&&flag with secure true becomes /p?zip=****&flag, since StringTokenizer drops
	 * the empty token.
	 */
	protected final String getMaskedUrl(String url, boolean secure, CalTransaction calTransaction)
	{
		int i = url.indexOf('?');

		//If no query string return the incoming url
		if (i == -1)
			return url;

		String rest = url.substring(0, i);
		String query = url.substring(i+1);

		//If no query string parameters return the incoming url
		if (query == null || query.length() == 0)
			return url;

		StringBuilder parameters = new StringBuilder(rest);
		parameters.append('?');
		
		StringTokenizer tokenizer  = new StringTokenizer(query,"&");

		boolean first = true;
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			
			//Find param name, buyerzip=95125
			int equalsPosition = ((token != null) ? token.indexOf("=") : -1);
			
			if (equalsPosition >= 0)
			{	
				//name
				String name = token.substring(0, equalsPosition);
				//value
				String value = token.substring(equalsPosition + 1); 
			
				if (first == false)
					parameters.append('&');
				
				if (secure || isMaskedParameter(name))
					parameters.append(name).append('=').append(MASK_STRING);
				else
					parameters.append(name).append('=').append(value);

				first = false;
			}
			else
			{
				//Receive strange (non parameter)
				//like dbs_chkdgst in the query string
				if (token != null)
				{
					if (first == false)
						parameters.append('&');

					parameters.append(token);
					first=false;
				}
			}
		}
		return parameters.toString();
	}	

	protected final String getRemoteAddr(HttpServletRequest servletRequest)
	{
		return servletRequest.getRemoteAddr();
	}

    protected final boolean isSecure(HttpServletRequest servletRequest)
    {
        return false;
    }
	
	protected final boolean restrictedParameter(String parameter)
	{
		return false;
	}
	
	protected final void logUnmaskedCalEvent(HttpServletRequest req)
	{
		
	}

	protected boolean isExcluded(String paramName, CalTransaction calTransaction)
	{
		return false;
	}
	
	/**
	 * Returns an array of the same length holding only the mask; null stays null.
	 */
	protected final String[] getMaskedValues(String[] values)
	{
		if (values == null) return values;
		String[] maskedValues = new String[values.length];
		Arrays.fill(maskedValues, MASK_STRING);
		return maskedValues;
	}
	
	protected Logger getLogger()
	{
		return LOGGER;
	}
}
