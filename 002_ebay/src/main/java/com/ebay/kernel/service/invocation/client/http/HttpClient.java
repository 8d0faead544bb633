/*
 * Sends an HTTP request over a socket obtained from SocketClient and returns a BlockingResponse.
 * Each call is wrapped in a markdown check, start/end registration with the action manager and an
 * optional CAL transaction. The public invoke variants all reach the protected invokeWithSelector,
 * which takes one of three paths: it hands the private startInvoke, by reflection, to a callback
 * for async execution; it passes it to a LimitedDurationInvocationHandler; or it calls it
 * directly. startInvoke delegates to doInvoke, which applies host, proxy and keep-alive settings,
 * writes the request, reads the headers and, depending on the status code, the body, and then
 * returns the socket. For 301/302 responses doInvoke may build a follow-up request and run it as a
 * nested startInvoke, tracking the chain on the Request's redirection list.
 */
package com.ebay.kernel.service.invocation.client.http;

import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.dependencyTracker.SvcDependencyMetricsCollector;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.service.invocation.HttpConfig;
import com.ebay.kernel.service.invocation.KeepAliveConfig;
import com.ebay.kernel.service.invocation.LimitedDurationInvocationConfig;
import com.ebay.kernel.service.invocation.ProxyConfig;
import com.ebay.kernel.service.invocation.SocketConfig;
import com.ebay.kernel.service.invocation.SvcChannelStatus;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.actionmanager.RemoteSvcInvocationActionManager;
import com.ebay.kernel.service.invocation.callback.CallbackHandler;
import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;
import com.ebay.kernel.service.invocation.client.exception.MessageId;
import com.ebay.kernel.service.invocation.client.exception.ProcessingException;
import com.ebay.kernel.service.invocation.client.exception.ReceivingException;
import com.ebay.kernel.service.invocation.client.exception.ReceivingTimeoutException;
import com.ebay.kernel.service.invocation.client.exception.RedirectionException;
import com.ebay.kernel.service.invocation.client.exception.SendingException;
import com.ebay.kernel.service.invocation.client.exception.SvcMarkdownException;
import com.ebay.kernel.service.invocation.client.socket.SocketClient;
import com.ebay.kernel.service.invocation.client.socket.SocketWrapper;
import com.ebay.kernel.service.invocation.helper.LimitedDurationInvocationHandler;
import com.ebay.kernel.service.invocation.transport.http.BulkReadSelector;
import com.ebay.kernel.service.invocation.transport.http.NVPair;
import com.ebay.kernel.service.invocation.transport.http.ZipReaderSelector;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Basic http client to invoke http request
 * 
 *  @see HttpConfig
 *
 */
public class HttpClient{
	
	/**
	 * Shared logger, created on first use by getLogger.
	 */
	private static Logger s_logger = null;
	/**
	 * Reflective handle to the three-argument startInvoke, so the async and limited-duration
	 * handlers can call a private method; it stays null if the lookup in the static block fails.
	 */
	private static Method s_startInvokeMethod;
	
	private SvcInvocationConfig m_svcConfig;
	private RemoteSvcInvocationActionManager m_actionMgr;
	/**
	 * Built once per client from the same config and action manager, and used by doInvoke to get
	 * and give back sockets.
	 */
	private SocketClient m_socketClient;
	private CallbackHandler m_callback;
	/**
	 * Created lazily by getLimitedDurationInvocationHandler and reused for later calls on this
	 * client.
	 */
	private LimitedDurationInvocationHandler m_handler = null;
	/**
	 * Consulted only for 201 Created responses, where it decides whether the body is read.
	 */
	private boolean readhttpResponseBody = false;
	
	static {
		try {
			// The parameter types must match startInvoke(Request, ReaderSelector, boolean)
			// exactly, and setAccessible lets outside handlers invoke the private method.
			s_startInvokeMethod = HttpClient.class.getDeclaredMethod ("startInvoke", new Class[]{Request.class, ReaderSelector.class, boolean.class});
			s_startInvokeMethod.setAccessible (true);
		} catch (Exception exp) {
			// A failed lookup is only logged, which leaves s_startInvokeMethod null for the async
			// and limited-duration paths.
			Logger.getInstance (HttpClient.class).log (LogLevel.ERROR, exp);
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param svcConfig - service config
	 * @param actionManager - {@link RemoteSvcInvocationActionManager}
	 */
	public HttpClient (SvcInvocationConfig svcConfig, RemoteSvcInvocationActionManager actionManager) {
		// Without a callback, calls run synchronously unless one is supplied later through
		// setCallbackHandler.
		this (svcConfig, actionManager, null);
	}
	
	/**
	 * Constructor
	 * 
	 * @param svcConfig - service config
	 * @param actionManager - {@link RemoteSvcInvocationActionManager}
	 * @param callback - {@link CallbackHandler}
	 */
	public HttpClient (SvcInvocationConfig svcConfig, RemoteSvcInvocationActionManager actionManager, CallbackHandler callback){
		m_svcConfig = svcConfig;
		m_actionMgr = actionManager;
		m_callback = callback;
		m_socketClient = new SocketClient (m_svcConfig, m_actionMgr);
		HttpConfig httpConfig = m_svcConfig.getHttpConfig ();
		
		// for backwards compatibility
		if (httpConfig == null) {
			httpConfig = m_svcConfig.createHttpConfig (true, false, false);
		}
	}
	
	/**
	 * Constructor. Providing a flag to read the response body on HTTP created
	 * @param svcConfig - service config
	 * @param actionManager - {@link RemoteSvcInvocationActionManager}
	 * @param callback - {@link CallbackHandler}
	 * @param readHttpRespBody - flag to read response body on HTTP created
	 */
	public HttpClient (SvcInvocationConfig svcConfig, RemoteSvcInvocationActionManager actionManager, 
			CallbackHandler callback, boolean readHttpRespBody){
		this(svcConfig,actionManager,callback);
		// Set after the delegated constructor has filled in config, action manager, callback and
		// socket client.
		this.readhttpResponseBody = readHttpRespBody;
	}
	
	/**
	 * invoke http request
	 * 
	 * @param request - http request
	 * @return response
	 * @throws BaseClientSideException
	 */
	public Response invoke (Request request) throws BaseClientSideException{
		// Detailed CAL logging is off by default.
		return invoke (request, false);
	}
	
	/**
	 * invoke http request
	 * 
	 * @param request - http request
	 * @param provideDetailedLogging flag to additional log information with CAL
	 * @return response
	 * @throws BaseClientSideException
	 */
	public Response invoke (Request request, boolean provideDetailedLogging) throws BaseClientSideException{
		// BulkReadSelector.DEFAULT_SELECTOR is used when the caller gives no selector.
		return invokeWithSelector (request, BulkReadSelector.DEFAULT_SELECTOR, provideDetailedLogging);
	}
	
	/**
	 * invoke http request along with {@link ReaderSelector}
	 * 
	 * @param request - http request
	 * @param selector - {@link ReaderSelector}
	 * @return response
	 * @throws BaseClientSideException
	 */
	public Response invokeWithSelector (Request request, ReaderSelector selector) throws BaseClientSideException{
		return invokeWithSelector (request, selector, false);
	}
	
	/**
	 * invoke http request along with {@link ReaderSelector}
	 * 
	 * @param request - http request
	 * @param selector - {@link ReaderSelector}
	 * @param provideDetailedLogging flag to additional log information with CAL
	 * @return response
	 * @throws BaseClientSideException
	 */
	public Response invokeWithSelector (Request request, ReaderSelector selector, boolean provideDetailedLogging) throws BaseClientSideException{
		// Reads m_callback at call time, so a handler set through setCallbackHandler applies to
		// later calls.
		return invokeWithSelector (request, selector, m_callback, provideDetailedLogging);
	}
	
	protected Response invokeWithSelector (Request request, ReaderSelector selector, CallbackHandler cb) throws BaseClientSideException {
		return invokeWithSelector (request, selector, cb, false);
	}
	
	protected Response invokeWithSelector (Request request, ReaderSelector selector, CallbackHandler cb, 
			boolean provideDetailedLogging) throws BaseClientSideException{
		// The async path needs both the config flag and a non-null callback. The callback receives
		// the reflective startInvoke and its arguments, and this method returns null, so callers
		// get no Response on this path.
		if (m_svcConfig.isAsyncInvocation () && cb != null){
			debug (ASYNC_INVOKE_MESSAGE);
			// The same three-element argument array is used by the limited-duration path, matching
			// startInvoke's parameter order.
			Object[] args = new Object[]{request, selector, provideDetailedLogging};
			
			cb.asyncCall (m_svcConfig, this, s_startInvokeMethod, args, m_actionMgr);
			return null;
		}
		
		// see if LimitedDurationInvocation is needed
		LimitedDurationInvocationConfig ldiConfig = m_svcConfig.getLimitedDurationInvocationConfig ();		
		// With no LimitedDurationInvocationConfig, or with it disabled, the call falls through to
		// the direct startInvoke below.
		if (ldiConfig != null && ldiConfig.isDurationLimitInvocationEnabled ()){
			return doLimitedDurationInvocation (request, selector, provideDetailedLogging);
		}
		
		return startInvoke (request, selector, provideDetailedLogging);
	}
	
	private Response doLimitedDurationInvocation (Request request, ReaderSelector selector, boolean provideDetailedLogging) 
			throws BaseClientSideException
	{
		debug (LIMITED_DURATION_INVOKE_MESSAGE);
		LimitedDurationInvocationHandler handler = getLimitedDurationInvocationHandler ();
		Object[] args = new Object[]{request, selector, provideDetailedLogging};
		
		try {
			// The handler runs startInvoke reflectively; its result is cast back to Response.
			return (Response) handler.invoke (m_svcConfig, this, s_startInvokeMethod, args, m_actionMgr);
			
	    } catch (BaseClientSideException e) {
	    	// Client-side exceptions pass through unchanged, so callers see the same types as on
	    	// the direct path.
	    	throw e;
	    	
	    } catch(Throwable t){
	    	// Unchecked exceptions and errors are rethrown as they are, without wrapping.
	    	if (t instanceof RuntimeException){
	    		throw (RuntimeException)t;
	    	}
	    	if (t instanceof Error){
	    		throw (Error)t;
	    	}
	    	
	    	// any other checked throwable is logged and no response is returned
	    	getLogger ().log (LogLevel.ERROR, t);		    	
	    	return null;
	    }
	}

	/**
	 * invoke http request and get result data along with zip support
	 * @param request - http request
	 * @param zipRootName - root tag name of zipped data
	 * @return response
	 * @throws BaseClientSideException
	 */
	public Response invokeForZipContent (Request request, String zipRootName) throws BaseClientSideException{
		// ZipReaderSelector is built from the root tag name; otherwise this is invokeWithSelector
		// without detailed logging.
		ReaderSelector selector = new ZipReaderSelector (zipRootName);
		return invokeWithSelector (request, selector, false);
	}
	
	/**
	 * invoke http request and get result data along with zip support
	 * @param request - http request
	 * @param zipRootName - root tag name of zipped data
	 * @param provideDetailedLogging flag to additional log information with CAL
	 * @return response
	 * @throws BaseClientSideException
	 */
	public Response invokeForZipContent (Request request, String zipRootName, boolean provideDetailedLogging)
	throws BaseClientSideException{
		ReaderSelector selector = new ZipReaderSelector (zipRootName);
		return invokeWithSelector (request, selector, provideDetailedLogging);
	}
	
	/**
	 * set callback handler provided on application level
	 * @param callback
	 */
	public void setCallbackHandler (CallbackHandler callback){
		// Only later invocations see the new handler.
		m_callback = callback;
	}

	private Response startInvoke (Request request, ReaderSelector selector) throws BaseClientSideException{
		// Runs as a top-level call (nested false) without detailed logging.
		return startInvoke (request, false, selector, false);
	}
	
	private Response startInvoke (Request request, ReaderSelector selector, boolean provideDetailedLogging) throws BaseClientSideException{
		// Top-level entry used by the reflective handle; nested is false because only redirect
		// follow-ups pass true.
		return startInvoke (request, false, selector, provideDetailedLogging);
	}

	private Response startInvoke (Request request, boolean nested, ReaderSelector selector, 
			boolean provideDetailedLogging) throws BaseClientSideException{
		// Any status other than MARK_UP fails fast, before registration or a transaction starts,
		// so no matching registerServiceEnd is owed.
		if (m_svcConfig.getSvcChannelStatus () != SvcChannelStatus.MARK_UP){
			Message msg = new Message (MessageId.SERVICE_MARKDOWN, Args.with (m_svcConfig.getSvcName (), 
					m_svcConfig.getSvcChannelStatus ().getName ()));
			throw new SvcMarkdownException (msg);
		}

		if (m_actionMgr != null){
			// Paired with registerServiceEnd in the finally block, so every registered start gets
			// an end even when doInvoke throws.
			m_actionMgr.registerServiceStart (m_svcConfig.getSvcName (), request.getURL (), nested);
		}

		CalTransaction transaction = null;
		if (!m_svcConfig.calTransLogDisabled ()){
			// The transaction stays null when CAL logging is disabled, and every use below checks
			// for that.
			transaction = m_svcConfig.startTransaction("HttpClient");
		}

		try{
			Response response = doInvoke (request, selector, transaction, provideDetailedLogging);
			if (transaction != null){
				// "0" marks success. When a redirect is followed, the nested call opens and
				// completes its own transaction before this one completes.
				transaction.setStatus("0");
			}
			return response;
		}catch (BaseClientSideException exp){
			if (transaction != null){
				// Only BaseClientSideException sets a failure status and message. Other exceptions
				// still complete the transaction in finally, with no status set.
				transaction.setStatus (exp.getClass().getName());
				transaction.addData ("exception", exp.getMessage());
			}
			
			throw exp;
		}finally{
			if (transaction != null){
				transaction.completed();
			}
			if (m_actionMgr != null){
				m_actionMgr.registerServiceEnd (m_svcConfig.getSvcName (), request.getURL (), nested);
			}
		}
	}

	private Response doInvoke (Request request, ReaderSelector selector,
			CalTransaction transaction, boolean provideDetailedLogging) throws BaseClientSideException,
									RedirectionException
	{			
		// Request and response sizes and timings are recorded only when the caller asked for
		// detailed logging and a transaction exists.
		boolean logTransaction = provideDetailedLogging && transaction != null; 
		
		// prepare http request
		BlockingResponse response = null;		
		// Stays UNKNOWN for status codes the switch below does not name, for example 404.
		HttpStatusEnum httpStatus = HttpStatusEnum.UNKNOWN;

		// Configured host and port override those in the URL before the proxy decision, so
		// needProxy sees the effective host.
		if (!m_svcConfig.isIgnoreConfigedSvcHost ()){
			// service host and port can be reset 
			String configedHost = m_svcConfig.getSvcHost ();
			String configedPort = m_svcConfig.getSvcPort ();
			// Either value may be set alone; the other is passed to resetHost as null.
			if (configedHost != null || configedPort != null){
				request.resetHost (configedHost, configedPort);
			}
		}
		
		boolean useProxy = false;
		ProxyConfig proxyConfig = null;
		if (m_svcConfig.getHttpConfig ().isProxyEnabled ()){
			proxyConfig = m_svcConfig.getHttpConfig ().getProxyConfig ();
			// needProxy decides per host, so a proxy-enabled config can still connect some hosts
			// directly.
			if (proxyConfig != null && proxyConfig.needProxy (request.getHost ())){
				useProxy = true;
				String proxyUserAndPwd = proxyConfig.getAuthorization ();
				if (proxyUserAndPwd != null){
					// The header is added to the request itself; on a redirect it is copied only
					// when the target is the same host.
					request.addHeader ("Proxy-Authorization", proxyUserAndPwd);
				}
			}
		}

		boolean keepAliveEnabled = m_svcConfig.getHttpConfig ().isKeepAliveEnabled ();
		// Keep-alive is forced off for proxied connections, so no Connection header is sent and
		// getSocket is told not to keep the socket.
		if (useProxy){
			// keep-alive is not used for connections through a proxy
			keepAliveEnabled = false; 
		}
		
		if (keepAliveEnabled){
			request.addHeader ("Connection", "Keep-Alive");
		}
		
		// do the invocation
		SocketWrapper socketWrapper = null;
		// Replaced by the response's status before it is read; if getSocket or the write throws,
		// the redirect check below is never reached.
		int statusCode = HttpURLConnection.HTTP_OK;
		
		try {
			// Get socket connection
			socketWrapper = m_socketClient.getSocket (request.getHost (), request.getPort (), request.isSecure (), 
					useProxy?proxyConfig:null, keepAliveEnabled);
			
			// Dependency metrics
			SvcDependencyMetricsCollector.logServiceCalls(m_svcConfig.getSvcName(), request.getHost());
			
			// Write request
			try {
				// The start time is taken in nanoseconds and converted to whole milliseconds,
				// truncating; for example, 2,900,000 ns records "2".
				long timeOfWriteStart = System.nanoTime();
				OutputStream ops = socketWrapper.getOutputStreamWrapper();
				
				// The proxy flag is passed through to writeRequest.
				request.writeRequest (ops, useProxy);
				
				// Flushing before the read is needed so buffered request bytes reach the server
				// before the client waits for a reply.
				ops.flush();
				
				if (logTransaction){
					long duration = TimeUnit.MILLISECONDS.convert(
							System.nanoTime() - timeOfWriteStart, TimeUnit.NANOSECONDS);					
					transaction.addData("bytesReq", Integer.toString(request.getLastWriteSize()));
					transaction.addData("msReq", Long.toString(duration));
				}
			} catch (IOException exp) {
				// Any IOException while writing becomes a SendingException that carries the host.
				Message msg = new Message(MessageId.SOCKET_WRITE_FAILURE, Args.with(request
						.getHost()));
				throw new SendingException(msg, exp);
			}
			
			// Read response
			try {
				long timeOfReadStart = System.nanoTime();
				// msResp covers only building the BlockingResponse, before readHeaders runs, so
				// header and body reading are not part of it.
				response = new BlockingResponse (request, socketWrapper.getInputStreamWrapper(), selector);
				if (logTransaction){
					long duration = TimeUnit.MILLISECONDS.convert(
							System.nanoTime() - timeOfReadStart, TimeUnit.NANOSECONDS);					
					transaction.addData("msResp", Long.toString(duration));
				}
			
				response.readHeaders();
				// The socket is kept only when keep-alive was requested and the response allows a
				// persistent connection; its timeout and reuse limit then come from the Keep-Alive
				// header and the config.
				if (keepAliveEnabled && isConnectionPersistent(request, response)){
					String keepAliveHdr = response.getHeader("Keep-Alive");
					updateKeepAliveInfo (socketWrapper, keepAliveHdr, m_svcConfig.getHttpConfig ().getKeepAliveConfig ());
				}
			} catch (InterruptedIOException exp) {
				// Timeouts are caught before the general Exception clause and reported with the
				// socket's read timeout.
				Message msg = new Message(MessageId.SOCKET_READ_TIMEOUT,
						Args.with(request.getHost(), socketWrapper.getReadTimeout()));
				throw new ReceivingTimeoutException(msg);
			} catch (Exception exp) {
				// Any other failure, including a runtime one such as a bad Keep-Alive number,
				// becomes a ReceivingException.
				Message msg = new Message(MessageId.SOCKET_READ_FAILURE,
						Args.with(request.getHost()));
				throw new ReceivingException(msg, exp);
			}
			
			boolean readBody;
			statusCode = response.getStatusCode ();
			
			// The status code decides both the HttpStatusEnum and whether the body is read. Error
			// statuses are read only when the request asked for server error bodies.
			switch (statusCode){
				case HttpURLConnection.HTTP_OK:
					httpStatus = HttpStatusEnum.SUCCESS;
					readBody = true;
					break;
					
				case HttpURLConnection.HTTP_NO_CONTENT:
					httpStatus = HttpStatusEnum.SUCCESS;
					readBody = false;
					break;
					
				case HttpURLConnection.HTTP_CREATED:
					httpStatus = HttpStatusEnum.SUCCESS;
					// The body of a 201 response is read only if the client was built with
					// readHttpRespBody set to true.
					readBody = readhttpResponseBody;;
					break;
					
				case HttpURLConnection.HTTP_ACCEPTED:
					httpStatus = HttpStatusEnum.SUCCESS;
					readBody = false;
					break;
					
				// Redirects leave httpStatus as UNKNOWN here; it is set after the socket is
				// returned.
				case HttpURLConnection.HTTP_MOVED_TEMP:
				case HttpURLConnection.HTTP_MOVED_PERM:
					readBody = false;
					break;
					
				case HttpURLConnection.HTTP_NOT_MODIFIED:
					httpStatus = HttpStatusEnum.HTTP_NOT_MODIFIED;
					readBody = false;
					break;
					
				case HttpURLConnection.HTTP_BAD_REQUEST:
					httpStatus = HttpStatusEnum.HTTP_BAD_REQUEST;
					readBody = request.needTryGetBodyForServerError ();
					break;
					
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					httpStatus = HttpStatusEnum.HTTP_INTERNAL_ERROR;
					readBody = request.needTryGetBodyForServerError ();
					break;
					
				default:
					// Other codes keep httpStatus UNKNOWN and follow the request's server-error
					// body setting.
					readBody = request.needTryGetBodyForServerError ();			
			}
			
			if (readBody){
				try {
					response.readBody ();
				} catch (InterruptedIOException exp) {
					// After a failed body read the stream position is unknown, so keep-alive is
					// turned off before the socket is returned in finally.
					socketWrapper.setKeepAlive(false);
					Message msg = new Message(MessageId.SOCKET_READ_TIMEOUT,
							Args.with(request.getHost(), socketWrapper.getReadTimeout()));
					throw new ReceivingTimeoutException(msg);
				} catch (ProcessingException pe) {
					socketWrapper.setKeepAlive(false);
					// A ProcessingException is rethrown as it is, not wrapped in a
					// ReceivingException.
					throw pe;
				} catch (Exception exp){
					socketWrapper.setKeepAlive(false);
					Message msg = new Message(MessageId.SOCKET_READ_FAILURE,
							Args.with(request.getHost()));
					throw new ReceivingException(msg, exp);
				}
			}
			
			// for statistics for whole request including possible following redirection
			if (m_actionMgr != null){
				// Recorded once per hop with the response's current URL, so a followed redirect
				// chain registers each step.
				m_actionMgr.registerReadSuccess (response.getCurrentURL ());
			}
			
		}finally{
			if (socketWrapper != null){
				// The socket is returned on success and on failure alike, before any redirect is
				// followed, so the follow-up request gets its own socket.
				m_socketClient.socketUsageDone (request.getHost (), request.getPort (), socketWrapper);
			}
		}
		
		if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM){
			if (m_svcConfig.getHttpConfig ().isFollowHttpRedirect ()){
				try {
					// Throws RedirectionException when the chain is too long or loops; that
					// exception is not caught here and leaves doInvoke.
					validateRedirection (response, request);
				
					// A MalformedURLException raised from here is caught below and turns the
					// response into a plain HTTP_REDIRECT result.
					Request newRequest = new Request (response.getRedirectURL ());					
					boolean sameHost = isSameHost (request, newRequest);
					// The list object is shared, so the nested call's validateRedirection sees
					// every earlier hop.
					newRequest.setRedirectionList(request.getRedirectionList());
					if (sameHost){
						// Credentials are carried over only when the redirect stays on the same
						// host and port.
						newRequest.setAuthorization (request.getAuthorization ());
					}
					newRequest.setResponseEncoding (request.getResponseEncoding ());
					newRequest.setTryGetBodyForServerError (request.needTryGetBodyForServerError ());
					
					// copy all headers
					NVPair headers[] = request.getHeaders ();
					for (int i=0 ; headers != null && i < headers.length ; i++){
						String key = headers[i].getName ();
						// Host and the two content headers are never copied to the new Request,
						// which is built from the redirect URL alone.
						if (key.equalsIgnoreCase ("Host") || key.equalsIgnoreCase ("Content-Length") 
								|| key.equalsIgnoreCase ("Content-Type")){
							continue;
						}
						// When the host differs, Authorization, Proxy-Authorization and Cookie
						// headers are dropped as well.
						if (!sameHost && (key.equalsIgnoreCase ("Authorization") 
								|| key.equalsIgnoreCase ("Proxy-Authorization")
								|| key.equalsIgnoreCase ("Cookie"))){
							continue;
						}
						newRequest.addHeader (key, headers[i].getValue ());
					}
					
					// copy cookies
					String cookies = "";
					// Each cookie value is cut at its first ';' and joined with ';'. For example,
					// "a=1; Path=/" and "b=2" give "a=1;b=2;".
					for (Iterator it = response.getCookies (); it.hasNext ();){
						String cookie = (String)it.next ();
						int idx = cookie.indexOf (";");
						cookies += (idx < 0? cookie : cookie.substring (0, idx));
						cookies += ";";
					}
					// The collected cookies are sent only to the same host, and only if at least
					// one was found.
					if (sameHost && cookies.length () > 0){
						newRequest.addHeader ("Cookie", cookies);
					}
					
					// The nested call's response is returned as it is; this hop's response is
					// discarded without a status being set.
					return startInvoke (newRequest, true, selector, provideDetailedLogging);
				
				} catch (MalformedURLException exp) {
					// if URL is not well-formed, ignore it; 
					// it is ok, do not throw exception
					httpStatus = HttpStatusEnum.HTTP_REDIRECT;
				}
			}else{
				// Redirect following is turned off, so the caller gets the 3xx response, with its
				// body unread, marked as HTTP_REDIRECT.
				httpStatus = HttpStatusEnum.HTTP_REDIRECT;
			}
		}
		
		if (response != null){
			// On paths without an exception, every returned response from this hop carries the
			// status chosen above.
			response.setRequestStatus (httpStatus);
			// bytesResp is recorded only when raw data exists; for example, a 204 response, whose
			// body is never read, may have none.
			if (logTransaction && response.getRawData () != null){
            	transaction.addData ("bytesResp", Integer.toString (response.getRawData ().length));
            }
		}
			
		return response;
		
	}
	
	private void validateRedirection(BlockingResponse response, Request request)
			throws RedirectionException {
		// With a null argument no checks are made and nothing is recorded.
		if (response == null || request == null) {
			return;
		}

		List<String> redirectList = request.getRedirectionList();
		// On the first redirect the list is seeded with the current URL, so the starting URL also
		// counts for loop detection and the limit.
		if(redirectList == null) {
			redirectList = new ArrayList<String>();
			redirectList.add(response.getCurrentURL());
			request.setRedirectionList(redirectList);
		}

		// Check if the maximum allowed number of redirections has been exceeded
		SocketConfig socketConfig = m_svcConfig.getSocketConfig();
		// Because && binds tighter than ||, this fails when a positive configured limit is
		// exceeded, or when there is no SocketConfig and the list has more than 6 entries. For
		// example, with a limit of 3, the checks before hops one to three see sizes 1, 2 and 3 and
		// pass; the fourth sees size 4 and throws. A limit of 0 or less skips the count check.
		if (socketConfig != null
				&& socketConfig.getRedirectionLimit() > 0
				&& redirectList.size() > socketConfig.getRedirectionLimit()
				|| socketConfig == null
				&& redirectList.size() > 6) 
		{
			getLogger().log(
					LogLevel.ERROR,
					"Unable to process request as the number of redirections has exceeded the max limit. URLs: "
							+ getDelimitedListAsString(redirectList));
			throw new RedirectionException(new Message(
					"Unable to process request as the number of redirections has exceeded the max limit"));
		}

		// check if there is no endless recursion happens.
		if (redirectList.contains(response.getRedirectURL())) {
			// The redirect target is already in the chain, as in A to B to A, so following it
			// would loop.
			getLogger()
					.log(
							LogLevel.ERROR,
							"Unable to process request as the server seems to be redirecting in a circular fashion.. URLs: "
									+ getDelimitedListAsString(redirectList));
			throw new RedirectionException(
					new Message(
							"Unable to process request as the server seems to be redirecting in a circular fashion."));
		}

		// The target is added only after both checks pass, so the next hop checks against it.
		redirectList.add(response.getRedirectURL());
	}
	
	private boolean isSameHost (Request original, Request redirected){
		String host = redirected.getHost ();
		String port = String.valueOf (redirected.getPort ());
		// The configured host and port replace the redirect's, matching the resetHost that
		// doInvoke will apply to the nested request, so the comparison is made against the address
		// that will actually be used.
		if (!m_svcConfig.isIgnoreConfigedSvcHost ()){
			if (m_svcConfig.getSvcHost () != null){
				host = m_svcConfig.getSvcHost ();
			}
			if (m_svcConfig.getSvcPort () != null){
				port = m_svcConfig.getSvcPort ();
			}
		}
		// Hosts are compared case-insensitively and ports as strings; a null host counts as a
		// different host.
		return host != null && host.equalsIgnoreCase (original.getHost ())
				&& port.equals (String.valueOf (original.getPort ()));
	}
	
	private String getDelimitedListAsString(List<String> redirectList) {
		Iterator<String> iter = redirectList.iterator();
		// Each URL is followed by a space, including the last one.
		StringBuilder result = new StringBuilder("");
		while (iter.hasNext()) {
			result.append(iter.next() + " ");
		}
		return result.toString();
	}

	private boolean isConnectionPersistent (Request request, Response response){
		String connectHdr = response.getConnectionHeader ();
		// HTTP/1.0 needs an explicit Keep-Alive value. For other versions the connection persists
		// unless the header says close, including when it is absent (null).
		if (request.getHttpVersion ().equalsIgnoreCase ("1.0")){
			return "Keep-Alive".equalsIgnoreCase (connectHdr);
		}
		
		return !"close".equalsIgnoreCase (connectHdr);
	}
	
	private static void debug (String message){
		getLogger().debug (message);
	}
	
	private static Logger getLogger (){
		// The first caller creates the logger on demand.
		if (s_logger == null){
			s_logger = Logger.getInstance (HttpClient.class);		
		}
		return s_logger;
	}
	
	private LimitedDurationInvocationHandler getLimitedDurationInvocationHandler (){
		// lazily created, one handler per client instance
		if (m_handler != null){
			return m_handler;
		}
		
		// The null check is repeated under the lock so that concurrent first callers do not each
		// build a handler.
		synchronized (this){
			if (m_handler == null){
				m_handler = new LimitedDurationInvocationHandler (m_svcConfig.getBeanConfigCategoryInfo ());
			}
		}
		
		return m_handler;
	}
	
	public static void updateKeepAliveInfo (SocketWrapper socket, String keepAliveHeader,
			KeepAliveConfig config){
		// The socket is marked keep-alive first; -1 below means "not given".
		socket.setKeepAlive(true);
		int timeout = -1;
		int maxNumReuse = -1;
		
		if (keepAliveHeader != null){
			// The header is lower-cased and trimmed so that, for example, "Timeout=" is found by
			// the "timeout=" search.
			keepAliveHeader = keepAliveHeader.toLowerCase().trim();
			timeout = parseValue (keepAliveHeader, "timeout=");
			maxNumReuse = parseValue (keepAliveHeader, "max=");
		}
		
		if (config != null) {
			// With no header timeout the config value is used. A larger header value is replaced
			// only when the client has control first; for example, header 30 and config 15 give 15
			// with client control and 30 without it.
			if (timeout < 0) {
				timeout = config.getTimeoutInSec();
			} else {
				if (config.getTimeoutInSec () < timeout && config.isClientControlFirst ()) {
					timeout = config.getTimeoutInSec();
				}
			}
			
			// && binds tighter than ||: a missing max always takes the config value, and a larger
			// one does so only when the client has control first. For example, max=100 and config
			// 50 give 50 with client control.
			if (maxNumReuse < 0 || maxNumReuse > config.getMaxNumReuse () && config.isClientControlFirst ()){
				maxNumReuse = config.getMaxNumReuse ();
			}
		}
		
		// The timeout stays -1 when neither the header nor a config supplies one.
		socket.setTimeout(timeout);
		// The reuse limit can only be lowered, and only by a positive value.
		if (maxNumReuse > 0 && maxNumReuse < socket.getMaxNumUse()) {
			socket.setMaxNumUse(maxNumReuse);
		}
	}
	
	private static int parseValue (String header, String name){
		// For "timeout=5, max=100", the timeout value runs from after "timeout=" to the comma,
		// giving "5", and the max value runs to the end of the string, giving "100".
		int start = header.indexOf(name);
		int end;
		if (start != -1) {
			start += name.length();
			end = header.indexOf(",", start);
			if (end == -1) {
				end = header.length();
			}

			String val = header.substring(start, end);
			if (val != null) {
				// A non-numeric value throws NumberFormatException, which doInvoke's header-read
				// clause turns into a ReceivingException.
				return Integer.parseInt(val);
			}
		}
		// -1 means the name was not found.
		return -1;
	}
	
	/**
	 * Debug text logged on entry to the async and limited-duration paths.
	 */
	private static final String ASYNC_INVOKE_MESSAGE = "Async Invocation In HttpClient";
	private static final String LIMITED_DURATION_INVOKE_MESSAGE = "Limited Duration Invocation In HttpClient";
}
