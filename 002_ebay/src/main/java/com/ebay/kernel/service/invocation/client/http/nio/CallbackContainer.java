/*
 * Turns async HTTP client events into calls on an application NioAsyncCallback, so that at most
 * one of the response, exception or timeout handlers runs per request. Each of those handlers
 * follows the same steps. It claims the request through an atomic flag and copies the caller's
 * thread locals into the callback thread. It then opens a CalTransaction, updates the service
 * markdown failure count and calls the app callback. Last, it closes the transaction with IDs from
 * CalLogInfo and the time elapsed since the request started. Data chunks skip the flag and share
 * one NioAsyncResponse with the later onResponse.
 */
package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.calwrapper.CalEventHelper;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.service.invocation.SvcChannelStatus;
import com.ebay.kernel.service.invocation.client.http.Request;
import com.ebay.kernel.threadlocal.ThreadLocalRegistry;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.ahc.AsyncHttpClientCallback;
import org.apache.ahc.codec.HttpRequestMessage;
import org.apache.ahc.codec.HttpResponseMessage;
import org.apache.mina.common.RuntimeIOException;

/**
 * POJO for callback.
 */
class CallbackContainer implements AsyncHttpClientCallback {
    /**
     * Appended after the event name in the debug message logged when a repeated or late event is
     * dropped.
     */
    private static final String MSG_DO_NOTHING = 
        ": the request has already been handled; return immediately.";
    
    /**
     * Package-visible type used both for the callback transactions and for the immediate events
     * sent on exception and timeout.
     */
    static final String TRANS_TYPE = "AsyncCb";
    private static final String CB_TYPE_ON_RESPONSE = "onResponse";
    private static final String CB_TYPE_ON_TIMEOUT = "onTimeout";
    private static final String CB_TYPE_ON_EXCEPTION = "onException";

    /**
     * Reported as the target URL when the context holds no Request.
     */
    private static final String UNKNOWN_URL = "UnknownUrl";
    
    /** The context data given by its caller */
    private final CallbackContext m_context;
    /** to indicate whether has been handled or not */
    private final AtomicBoolean m_isCompleted = new AtomicBoolean(false);
    
    /** {@link HttpRequestMessage} to wrap the real request */
    private HttpRequestMessage m_request;
    
    /** {@link NioAsyncResponse} to wrap the real response */
    private NioAsyncResponse asyncResponse;
    
    private static final Logger s_logger = 
        Logger.getInstance(CallbackContainer.class);
    
    /**
     * Simple constructor
     * 
     * @param data
     *            the call back data.
     */
    public CallbackContainer(CallbackContext data) {
        // The context is fixed for the container's life; every handler reads the request,
        // callback, markdown handler and log IDs from it.
        m_context = data;
    }
    
    /* return the {@link HttpRequestMessage} object. */
    HttpRequestMessage getRequestMessage() {
        return m_request;
    }
    
    /** Sets the {@link HttpRequestMessage} object */
    void setRequestMessage(HttpRequestMessage request) {
        // Must be set before any data or response event, because m_request is read only when the
        // NioAsyncResponse is first built; a later set does not reach a wrapper that already
        // exists.
        m_request = request;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResponseData(byte[] data, HttpResponseMessage message) {
        // Chunks pass without the once-only check, so any number may arrive before onResponse;
        // with no app callback they are dropped.
        NioAsyncCallback appCb = m_context.getAppCallback();
        if (appCb != null) {
            // Built lazily so the chunks and the final onResponse share one wrapper instance.
            if (asyncResponse == null) {
                asyncResponse = new NioAsyncResponse(m_request, message);
            }          
          appCb.onResponseData(data, asyncResponse);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onResponse(HttpResponseMessage message) {
        // If another terminal event already claimed this request, returns without resetting the
        // failure count or calling back.
        if (!shouldHandle(CB_TYPE_ON_RESPONSE, null))
            return;
        
        // A response resets the count that handleServiceMarkdown increments, so only unbroken runs
        // of exceptions and timeouts can mark the service down.
        m_context.getServiceMarkdownHandler().clearFailureCount();
        CalTransaction transaction = null;
        // Computed before the try so the catch and finally blocks can still report it if context
        // transfer throws.
        String targetUrl = getTargetUrl();
        try {
            // transfer context from calling thread
            ThreadLocalRegistry.getInstance().transferContext(
                    m_context.getThreadLocals());

            // If the context transfer throws first, transaction stays null and endTransaction does
            // nothing.
            transaction = startTransaction(m_context.getCbTransactionName());

            NioAsyncCallback appCb = m_context.getAppCallback();
            if (appCb != null) {
                if (asyncResponse == null) {
                    asyncResponse = new NioAsyncResponse(m_request, message);
                }
                appCb.onResponse(asyncResponse);
            }
        } catch (Exception e) {
            // Exceptions from the app callback are logged, not propagated to the caller of
            // onResponse.
            handleUnexpectException(e, CB_TYPE_ON_RESPONSE, targetUrl);
        } finally {
            if (transaction != null) {
                // Status "0" is set even when the app callback threw, since the catch block does
                // not change it.
                transaction.setStatus("0");
            }
            endTransaction(transaction, targetUrl, null);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onException(Throwable cause) {        
        if (!shouldHandle(CB_TYPE_ON_EXCEPTION, cause))
            return;

        CalTransaction transaction = null;
        // Unwrapped once here so the app callback, the transaction status and the stack trace data
        // all see the same underlying cause.
        Throwable realCause = getRealCause(cause);   
        String targetUrl = getTargetUrl();  
        try {
            // transfer context from calling thread 
            ThreadLocalRegistry.getInstance().transferContext(
                    m_context.getThreadLocals());
            transaction = startTransaction(m_context.getCbTransactionName());
            
            // Unlike a response, an exception counts toward the markdown threshold.
            handleServiceMarkdown();             
            // Sent straight away, on top of the transaction, with the target URL as its data.
            CalEventHelper.sendImmediate(TRANS_TYPE,
                    "Payload", "0",
                    targetUrl);
            NioAsyncCallback appCb = m_context.getAppCallback();
            if (appCb != null) {
                appCb.onException(realCause);
            }
        } catch (Exception e) {
            handleUnexpectException(e, CB_TYPE_ON_EXCEPTION, targetUrl);
        } finally {
            if (transaction != null) {
                // Status comes from the cause; endTransaction also attaches its stack trace under
                // "st".
                transaction.setStatus(realCause);
            }
            endTransaction(transaction, targetUrl, realCause);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTimeout() {
        if (!shouldHandle(CB_TYPE_ON_TIMEOUT, null))
            return;
        
        CalTransaction transaction = null;
        String targetUrl = getTargetUrl();
        try {
            // transfer context from calling thread
            ThreadLocalRegistry.getInstance().transferContext(
                    m_context.getThreadLocals());
            transaction = startTransaction(m_context.getCbTransactionName());
            
            // A timeout counts as a failure in the same way an exception does.
            handleServiceMarkdown();                 
            CalEventHelper.sendImmediate(TRANS_TYPE,
                    "Payload", "0",
                    targetUrl);
            
            NioAsyncCallback appCb = m_context.getAppCallback();
            if (appCb != null) {
                appCb.onTimeout();
            }
        } catch (Exception e) {
            handleUnexpectException(e, CB_TYPE_ON_TIMEOUT, targetUrl);
        } finally {
            if (transaction != null) {
                // The event name is the status; no stack trace is attached because there is no
                // cause.
                transaction.setStatus(CB_TYPE_ON_TIMEOUT);
            }
            endTransaction(transaction, targetUrl, null);
        }
    }
    
    @Override
    public void onClosed() {
        // Only logs; it does not claim the request, so a later terminal event still runs.
        if (s_logger.isDebugEnabled()) {
            s_logger.log(LogLevel.DEBUG, "onClosed: " + m_context.getRequest().getURL());
        }
    }
    
    /**
     * Increments the handler's failure count and marks the channel APP_MARK_DOWN once the count
     * reaches the configured threshold. With a threshold of 3, the third consecutive exception or
     * timeout with no response between them flips the status, and each later failure sets it
     * again.
     */
    private void handleServiceMarkdown() {
        NioSvcInvocationConfig config = m_context.getSvcConfig();
        if (m_context.getServiceMarkdownHandler().incrementFailureCount() >=
                config.getConsecutiveFailureThreshold()) {
            config.setSvcChannelStatus(SvcChannelStatus.APP_MARK_DOWN);
        }
    }

    /**
     * compareAndSet lets exactly one caller win, even across threads; every later call, of any
     * event type, returns false. The debug log carries the cause, unwrapped the same way as in the
     * handlers.
     */
    private boolean shouldHandle(String eventStr, Throwable t) {
        // It is possible that either more than one types of events are raised
        // on a specified request or one event is sent more than once. But the
        // user is only expected to handle it only once.
        boolean set = m_isCompleted.compareAndSet(false, true);
        if (!set && s_logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(200);
            sb.append(eventStr).append(MSG_DO_NOTHING).append("\n");
            sb.append("Target URL: ").append(m_context.getRequest().getURL());
            s_logger.log(LogLevel.DEBUG, sb.toString(), getRealCause(t));
        }
        
        return set;
    }

    /**
     * Only logs; the URL is appended directly after the message with no separator.
     */
    private void handleUnexpectException(Throwable unexpected, String onEventType, String remoteUrl) { 
        Throwable cause = getRealCause(unexpected);
        s_logger.log(LogLevel.ERROR,
                onEventType + ": unexpected exception while processing the notification!" +
                remoteUrl,
                cause);
    }

    /**
     * Unwraps one level only, and only for a RuntimeIOException with a non-null cause; any other
     * throwable is returned as given.
     */
    private Throwable getRealCause(Throwable t) {
        if (t == null) {
            return null;
        }
        
        Throwable realCause = t;
        if (t instanceof RuntimeIOException && t.getCause() != null) {
            realCause = t.getCause();
        }
        
        return realCause;
    }    

    /**
     * Falls back to UNKNOWN_URL when the context has no Request.
     */
    private String getTargetUrl() {
        String url = UNKNOWN_URL;
        Request targetUrl = m_context.getRequest();
        if (targetUrl != null) {
            url = targetUrl.getURL();
        }
        
        return url;
    }
        
    /**
     * Each handler run creates a new transaction, named from the log info.
     */
    private CalTransaction startTransaction(String transactionName) {
        CalTransaction transaction = CalTransactionFactory.create(
            TRANS_TYPE);
        transaction.setName(transactionName);
                
        return transaction;
    }
    
    /**
     * Adds the child, parent and parent-thread IDs so the callback can be tied to the request's
     * transaction tree. Duration runs from request start, not from callback start. For example, a
     * start of 1,000,000,000 ns and an end of 1,250,000,000 ns give 250,000,000 / 1e6 = 250.0 ms.
     */
    private void endTransaction(CalTransaction transaction, String targetUrl, Throwable exception) {
        if (transaction != null) {
            transaction.addData("id", m_context.getChildId());
            transaction.addData("pid", m_context.getParentId());
            transaction.addData("pThreadId", m_context.getParentCalThreadId());
            if (exception != null) {
                transaction.addData("st", exceptionAsString(exception));
            }

            transaction.completedWithOverride(
                    (System.nanoTime() - m_context.getRequestStartTime()) / 1.0e6f);                        
        } 
    }
    
    /**
     * Renders the full stack trace as text; the 500-character starting buffer grows as needed.
     */
    private String exceptionAsString(final Throwable t) {
        StringWriter sw = null;
        PrintWriter pw = null;
        try {
            sw = new StringWriter(500);
            pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            return sw.getBuffer().toString();
        } finally {
            try {
                if (sw != null) {
                    sw.close();
                }
                if (pw != null) {
                    pw.close();
                }
            } catch (IOException ioe) { }
        }
    }

    /**
     * Defines a few IDs which are necessary for the CAL transaction (e.g., parent/child hierarchy 
     * tree) and are used for the entire request.
     */
    static class CalLogInfo {
        private final String m_parentCalThreadIdInHex;
        private final String m_parentId;
        private final String m_childId;
        private final String m_cbTransactionName;
        
        // The start time of the request.
        private final long m_requestStartTime;
        
        /**
         * IDs are turned into strings once here, so each callback reuses them without formatting
         * again.
         */
        CalLogInfo(int parentCalThreadId, long parentId, long childId, String cbTransactionName,
                long requestStartTime) {
            // Example: 255 gives "0XFF"; a negative value gives its 32-bit two's-complement form,
            // so -1 gives "0XFFFFFFFF".
            m_parentCalThreadIdInHex = toHexString(parentCalThreadId);
            m_parentId = String.valueOf(parentId);
            m_childId = String.valueOf(childId);
            m_cbTransactionName = cbTransactionName;
            // Expected to be a System.nanoTime reading, because endTransaction subtracts it from
            // System.nanoTime().
            m_requestStartTime = requestStartTime;
        }
        
        private String toHexString(int value) {
            return "0X" + Integer.toHexString(value).toUpperCase();
        }
    }
    
    // Used internally to hold data that the callback will need
    static class CallbackContext {
        private final Request m_request;
        private final NioAsyncHttpClient m_client;
        private final NioAsyncCallback m_appCallback;
        private final NioAsyncHttpClientImpl.ServiceMarkdownHandler m_svcMarkdownHandler;
        private final Map<ThreadLocal, Object> m_threadLocals;
        private final CalLogInfo m_logInfo;
        
        CallbackContext(Request request,
                NioAsyncHttpClient client,
                NioAsyncCallback appCallback,
                NioAsyncHttpClientImpl.ServiceMarkdownHandler svcMarkdownHandler,
                CalLogInfo logInfo
                ) {
            m_request = request;
            m_client = client;
            m_appCallback = appCallback;
            m_svcMarkdownHandler = svcMarkdownHandler;
            // Captured in the thread that builds the context and restored in the callback thread
            // by each terminal handler.
            m_threadLocals = ThreadLocalRegistry.getInstance().getTransferrableContext();
            m_logInfo = logInfo;
        }       
        
        Request getRequest() {
            return m_request;
        }
        
        NioAsyncHttpClient getClient() {
            return m_client;
        }
        
        NioSvcInvocationConfig getSvcConfig() {
            // Read through the client on each call, so markdown checks use the client's current
            // configuration object.
            return m_client.getConfiguration();
        }
        
        NioAsyncCallback getAppCallback() {
            return m_appCallback;
        }
        
        NioAsyncHttpClientImpl.ServiceMarkdownHandler getServiceMarkdownHandler() {
            return m_svcMarkdownHandler;
        }
        
        Map<ThreadLocal, Object> getThreadLocals() {
            return m_threadLocals;
        }
        
        String getParentCalThreadId() {
            // Returns the hex text built once in CalLogInfo.
            return m_logInfo.m_parentCalThreadIdInHex;
        }
        
        String getParentId() {
            return m_logInfo.m_parentId;
        }
        
        String getChildId() {
            return m_logInfo.m_childId;
        }
        
        String getCbTransactionName() {
            return m_logInfo.m_cbTransactionName;
        }       
        
        long getRequestStartTime() {
            return m_logInfo.m_requestStartTime;
        }
    }
}
