package com.ebay.configuration.console;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.LoggingContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.security.SensitiveParametersConfigBean;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * BaseRequestLogger encapsulates the CAL logging of http requests.
 */
public abstract class BaseRequestLogger {
  /**
   * These flags are set even when no transaction exists. complete() reads them to warn when the
   * payload was never written or excluded.
   */
  private boolean m_wroteClientInfo = false;
  private boolean m_wrotePayloadInfo = false;
  private boolean m_PayloadExcluded = false;
  /**
   * This stays null until initTransaction is called. Until then every write and status method
   * returns without doing anything.
   */
  private CalTransaction m_calTransaction = null;
  private String transactionName;

  private static final String VALUE_SEPARATOR = "&";
  private static final String QUERY_STRING_SEPARATOR = "?";
  private static final String EQUALS = "=";
  private static final String COMMA = ",";
  /**
   * This is read once when the class loads. Masking applies only when it is true.
   */
  private static final boolean isProduction = AppBuildConfig.getInstance().isProduction();

  protected BaseRequestLogger() {
    // The default transaction name "URL" is used as the CAL event type for the Payload and
    // ClientInfo events.
    this("URL");
  }

  protected BaseRequestLogger(String transactionName) {
    this.transactionName = transactionName;
  }

  public abstract void init(String transactionName);

  public final void setCommandName(String cmdName) {
    if (m_calTransaction == null)
      return;
    m_calTransaction.setName(cmdName);
  }

  public final String getCommandName() {
    if (m_calTransaction == null)
      return null;
    return m_calTransaction.getName();
  }

  /**
   * Write the payload and mask the uris and parameters if necessary.
   * 
   * @param request the servlet request
   */
  public final void writePayloadInfo(HttpServletRequest request) {
    writePayloadInfo(getPayloadInfo(request, true));
    logUnmaskedCalEvent(request);
  }

  public final void writePayloadInfo(String queryParameters) {
    // The flag is set before the null check, so a call counts as written even when nothing is
    // logged.
    this.m_wrotePayloadInfo = true;
    if (m_calTransaction == null)
      return;
    CalEvent parametersEvent = CalEventFactory.create(getTransactionName(), "Payload", "0",
                                                      queryParameters);
    parametersEvent.completed();
  }

  /**
   * <p>
   * Writes all relevant client information contained in the specified servlet request. This will add the
   * following headers to the CAL event:
   * </p>
   * <ul>
   * <li>RemoteIP: the IP address of the client that sent the request</li>
   * <li>Server: the name of server to which the request was sent</li>
   * <li>ContentLength: the content length of a POST request</li>
   * <li>Script: the URL to which the request was sent</li>
   * <li>Encoding: the HTTP header "ACCEPT-ENCODING" if present</li>
   * <li>Agent: the HTTP header "USER-AGENT" if present</li>
   * <li>Referer: the HTTP header "REFERER" if present</li>
   * <li>ForwardedFor: the HTTP header "X-FORWARDED-FOR" if present</li>
   * </ul>
   * 
   * @param servletRequest The servlet request for which client information is to be logged
   */
  public final void writeClientInfo(HttpServletRequest servletRequest) {
    m_wroteClientInfo = true;
    if (m_calTransaction == null)
      return;
    CalEvent httpHeaderEvent = CalEventFactory.create(getTransactionName(), "ClientInfo", "0", "");
    addClientInfo(servletRequest, httpHeaderEvent);
    httpHeaderEvent.completed();
  }

  /**
   * Get Remote IP address of the request
   * 
   * @param httpServletRequest
   * @return IP address of the request
   */
  protected abstract String getRemoteAddr(HttpServletRequest httpServletRequest);

  /**
   * Adds common info about the current client to the specified CAL event:
   * <ul>
   * <li>RemoteIP: the IP address of the client that sent the request</li>
   * <li>Script: path of the page being requested</li>
   * <li>Encoding: HTTP header ACCEPT-ENCODING</li>
   * <li>Agent: HTTP header USER-AGENT</li>
   * <li>Referer: HTTP header REFERER</li>
   * <li>ForwardedFor: HTTP content header X-FORWARDED-FOR</li>
   * <li>Server: host name</li>
   * </ul>
   * 
   * @param servletRequest The servlet request for which client information is to be added
   * @param httpHeaderEvent The preexisting CAL event to which client information should be added.
   */
  private final void addClientInfo(HttpServletRequest servletRequest, CalEvent httpHeaderEvent) {
    String strRemoteAddr = getRemoteAddr(servletRequest);
    if (strRemoteAddr != null) {
      httpHeaderEvent.addData("RemoteIP", strRemoteAddr);
    }

    String strServerAddr = servletRequest.getServerName();
    // Every field except RemoteIP is added only when the server name is non-null.
    if (strServerAddr != null) {
      httpHeaderEvent.addData("Server", strServerAddr);

      if (servletRequest.getMethod().equalsIgnoreCase("POST")) {
        httpHeaderEvent.addData("ContentLength", String.valueOf(servletRequest.getContentLength()));
      }

      String strRequestPath = servletRequest.getServletPath();
      if (strRequestPath != null) {
        httpHeaderEvent.addData("Script", strRequestPath);
      }
      String strEncoding = servletRequest.getHeader("ACCEPT-ENCODING");
      if (strEncoding != null) {
        httpHeaderEvent.addData("Encoding", strEncoding);
      }
      String strUserAgent = servletRequest.getHeader("USER-AGENT");
      if (strUserAgent != null) {
        httpHeaderEvent.addData("Agent", strUserAgent);
      }
      String strReferer = servletRequest.getHeader("REFERER");
      if (strReferer != null) {
        // The referer is masked when the request is secure, when the referer starts with "https",
        // or when it contains "pass" anywhere.
        if (isSecure(servletRequest) || strReferer.startsWith("https") || strReferer.indexOf("pass") != -1) {
          strReferer = getMaskedUrl(strReferer, false, this.m_calTransaction);
        }
        httpHeaderEvent.addData("Referer", strReferer);
      }
      String strForwardedFor = servletRequest.getHeader("X-FORWARDED-FOR");
      // An empty X-FORWARDED-FOR header is left out, not logged as an empty value.
      if (strForwardedFor != null && strForwardedFor.length() != 0) {
        httpHeaderEvent.addData("ForwardedFor", strForwardedFor);
      }
    }
  }

  /**
   * t must not be null, because its message is read right after the status is set.
   */
  public final void setStatus(Throwable t) {
    if (m_calTransaction != null) {
      m_calTransaction.setStatus(t);
      m_calTransaction.addData("exceptionMsg", t.getMessage());
    }
  }

  public final void setFailedStatus(String data) {
    if (m_calTransaction != null) {
      m_calTransaction.setStatus("failed");
      if (data != null) {
        m_calTransaction.addData(data);
      }
    }
  }

  /**
   * Set the status of a CalTransaction to success.
   */
  public final void setStatus() {
    if (m_calTransaction != null) {
      // "0" means success, and isSuccessTransactionTree checks for exactly this value.
      m_calTransaction.setStatus("0");
    }
  }

  /**
   * Set the status of CalTransaction to error.
   * 
   * @param status the error status
   * @param data the data associated with the error
   */
  public final void setErrorPageStatus(String status, String data) {
    if (m_calTransaction != null) {
      // A null or empty status is logged as "NoErrorLogged", so failed forwards still show up as
      // errors in CAL.
      if (status != null && status.length() > 0) {
        m_calTransaction.setStatus(status);
      } else {
        m_calTransaction.setStatus("NoErrorLogged"); // so cal can catch errors only
        // caller forwarded and failed to include a status
      }
      if (data != null) {
        m_calTransaction.addData(data);
      }
    }
  }

  /**
   * check if this successful http Servlet Request need to be logged by cal logger
   * 
   * @return true if all the following conditions return true a) the top level cal transaction is not null
   *         , b) the top level cal transaction is the current transaction c) the top cal transaction is set
   *         to success d) no child cal transaction is marked as failed.
   */
  public final boolean isSuccessTransactionTree() {
    if (m_calTransaction == null) {
      return false;
    }
    return "0".equals(m_calTransaction.getStatus())
           && CalTransactionHelper.getCurrent() == m_calTransaction
           && LoggingContext.isSuccessCalTransactionTree();
  }

  public final void complete() {
    if (m_calTransaction == null)
      return;
    // Warn if the payload was neither written nor excluded.
    if (!(m_wrotePayloadInfo || m_PayloadExcluded))
      getLogger().log(LogLevel.WARN, "Assertion failed: command and payload not written");
    // The transaction is cleared after it completes. A second complete(), and any later writes or
    // status calls, then do nothing.
    m_calTransaction.completed();
    m_calTransaction = null;
  }

  public final void setPayloadExcluded(boolean excluded) {
    m_PayloadExcluded = excluded;
  }

  public final boolean getWroteClientInfo() {
    return m_wroteClientInfo;
  }

  public final boolean getWrotePayloadInfo() {
    return m_wrotePayloadInfo;
  }

  /**
   * 
   * @return true if a request related transaction is found and status set to "failed", false otherwise.
   */
  public static boolean setCurrentRequestStatusFailed() {
    // The types are checked in this order, and only the first one found is marked failed.
    String transactionTypes[] = {"URL", "API", "URL_ADMN"};
    for (String transactionName: transactionTypes) {
      final CalTransaction transaction = CalTransactionHelper.findTransaction(transactionName);
      if (transaction != null) {
        CalTransactionHelper.transactionFailed(transactionName, "Failed");
        return true;
      }
    }
    return false;
  }

  public final CalTransaction getCalTransation() {
    return m_calTransaction;
  }

  /**
   * Builds the request URI followed by the request parameters and their values.
   * 
   * @param servletRequest the servlet request
   * @param isMasked if true, mask the payload info
   * @return The payload info.
   */
  protected final String getPayloadInfo(HttpServletRequest servletRequest, boolean isMasked) {
    // For example, URI "/a" with x=1,2 and a y with no values gives "/a?x=1,2&y". Restricted
    // parameters are left out completely, and values are not URL-encoded.
    StringBuilder bufPayloadString = new StringBuilder(servletRequest.getRequestURI());
    try {
      Enumeration<String> enumX = servletRequest.getParameterNames();
      boolean first = true;
      while (enumX.hasMoreElements()) {
        String name = enumX.nextElement();
        if (!restrictedParameter(name)) {
          String[] values = getParameterValues(servletRequest, name, isMasked);
          bufPayloadString.append(first ? QUERY_STRING_SEPARATOR : VALUE_SEPARATOR);
          bufPayloadString.append(name);
          first = false;
          if (values != null) {
            bufPayloadString.append(EQUALS);
            for (int i = 0; i < values.length; i++) {
              if (i != 0)
                bufPayloadString.append(COMMA);
              bufPayloadString.append(values[i]);
            }
          }
        }
      }
    } catch (Exception e) {
      Logger logger = getLogger();
      if (logger.isDebugEnabled())
        logger.debug(e.getMessage());
    }
    return bufPayloadString.toString();
  }

  protected abstract boolean restrictedParameter(String name);

  protected String[] getParameterValues(HttpServletRequest request, String name, boolean isMasked) {
    String[] values = request.getParameterValues(name);
    if (values == null)
      return values;
    // Values are masked only in production, only when masking is requested, and only when the
    // request is secure or the name is sensitive. Names that isExcluded accepts are returned
    // unmasked.
    if (isProduction && isMasked && (isSecure(request) || isMaskedParameter(name))) {
      if (isExcluded(name, getTransaction()))
        return values;
      return getMaskedValues(values);
    }
    return values;
  }

  protected boolean isMaskedParameter(String name) {
    // The "pass" prefix match is case-sensitive, and a null name is never masked.
    return name != null && (name.startsWith("pass") || SensitiveParametersConfigBean.getInstance().isSensitiveParameter(name));
  }

  /**
   * Initialize a cal transaction with a transaction type.
   * 
   * @param transactionType the transaction type.
   */
  protected final void initTransaction(String transactionType) {
    m_calTransaction = CalTransactionFactory.create(transactionType);
  }

  protected final CalTransaction getTransaction() {
    return m_calTransaction;
  }

  protected String getTransactionName() {
    return transactionName;
  }

  protected abstract String[] getMaskedValues(String[] values);

  protected abstract boolean isExcluded(String name, CalTransaction transaction);

  protected abstract void logUnmaskedCalEvent(HttpServletRequest servletRequest);

  protected abstract Logger getLogger();

  protected abstract String getMaskedUrl(String strReferer, boolean secure, CalTransaction calTransaction);

  protected abstract boolean isSecure(HttpServletRequest servletRequest);

}
