/*
 * Sends MIME messages asynchronously by wrapping each message, its recipients and an optional
 * callback in an AsyncSmtpTask and submitting it to a TaskExecutor. The executor is either the one
 * given to the constructor or a static one shared by all instances. The send and sendText
 * overloads all end in the four-argument send; sendText first builds the message with
 * SmtpMessageUtil. On the executor thread the task calls the inherited sendMessage, so errors
 * raised during the real delivery never reach the caller of send.
 */
package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.cmdrunner.CrCalTransaction;
import com.ebay.kernel.executor.ExecutorPropertyBean;
import com.ebay.kernel.executor.ExecutorType;
import com.ebay.kernel.executor.LoggingFuture;
import com.ebay.kernel.executor.Options;
import com.ebay.kernel.executor.RunnableTask;
import com.ebay.kernel.executor.TaskExecutor;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.resource.ResourceUtil;
import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;

import java.net.URL;
import java.util.Arrays;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Async SmtpClient Implementation. Every send is submitted as a task
 * to a TaskExecutor.
 */

public class AsyncSmtpClientImpl extends BaseSmtpClientImpl implements
        AsyncSmtpClient {
    /**
     * Category id for the shared executor's configuration; its text matches AsyncSmtpThreadPool's
     * class name, which that class uses as its own category id.
     */
    private final static String CATEGORY_ID =
        "com.ebay.kernel.service.invocation.client.smtp.AsyncSmtpThreadPool";
    private final static String CATEGORY_GROUP_ID =
        "com.ebay.kernel.service.invocation.client.smtp";

    /**
     * Pool defaults for the shared executor: 40 core threads, 50 maximum, and an idle timeout of
     * 600000 ms, which is 10 minutes.
     */
    public final static int DEFAULT_CORE_SIZE = 40;
    public final static int DEFAULT_MAX_SIZE = 50;
    static final long DEFAULT_IDLE_TIMEOUT_MS = 600000L;

    /**
     * Created once when the class loads and used by every instance built without its own executor.
     */
    public final static TaskExecutor s_globalExecutor = TaskExecutor
	    .newExecutor(createExecutorBean());
    private static Logger s_logger = Logger
	    .getInstance(AsyncSmtpClientImpl.class);

    private final TaskExecutor m_executor;

    /** Create default bean for configuration. */
    private static ExecutorPropertyBean createExecutorBean() {
        // Stays null if the resource lookup or category creation throws; the error is only logged
        // and the executor bean is still built.
        BeanConfigCategoryInfo categoryInfo = null;
        try {
            // A missing resource gives a null URL, which turns into a null config file path below.
            URL configFileUrl = ResourceUtil.getResource(
                    AsyncSmtpClientImpl.class, "DefaultAsyncSmtpThreadPool.xml");
            categoryInfo = BeanConfigCategoryInfo
                    .createBeanConfigCategoryInfo(CATEGORY_ID, CATEGORY_ID,
                            CATEGORY_GROUP_ID, false, true, (configFileUrl == null ? null : configFileUrl.getFile()),
                            "AsyncSmtp Thread Pool Executor Configure Bean",
                            true);
        } catch(Exception e) {
            Logger.getInstance(AsyncSmtpClientImpl.class).log(LogLevel.ERROR, "Error in createExecutorBean "
                    + e.getMessage());
        }

        // The literal 500 sits in the same argument position where AsyncSmtpThreadPool passes its
        // queue size.
        return new ExecutorPropertyBean(CATEGORY_ID, ExecutorType.BOUNDED,
                categoryInfo, DEFAULT_CORE_SIZE, DEFAULT_MAX_SIZE, 500,
                DEFAULT_IDLE_TIMEOUT_MS);
    }

    public AsyncSmtpClientImpl(SmtpSvcInvocationConfig configBean)
	    throws BaseClientSideException {
	this(configBean, null);
    }

    public AsyncSmtpClientImpl(SmtpSvcInvocationConfig configBean,
	    TaskExecutor executor) throws BaseClientSideException {
	super(configBean);
	// A null executor falls back to the shared static one.
	m_executor = executor == null ? s_globalExecutor : executor;
    }

    @Override
    public void send(MimeMessage message) throws BaseClientSideException {
	// The cast chooses the callback overload, because a bare null would also match
	// send(MimeMessage, InternetAddress[]).
	send(message, (SmtpSvcInvocationHandler) null);
    }

    @Override
    public void send(MimeMessage message, SmtpSvcInvocationHandler callback)
	    throws BaseClientSideException {

	InternetAddress[] toAddresses = null;

	try {
	    // With more than one recipient type javax.mail returns a plain Address[], so the
	    // addresses are copied rather than cast.
	    Address[] recipients = message.getAllRecipients();
	    if (recipients != null) {
		// Copying into an InternetAddress[] throws ArrayStoreException if any recipient is another
		// Address type. When there are no recipients, toAddresses stays null and is passed on as
		// null.
		toAddresses = Arrays.copyOf(recipients, recipients.length, InternetAddress[].class);
	    }
	} catch(MessagingException e) {
	    // TODO should we log and ignore?
	    throw new BaseClientSideException(e.getMessage(), e);
	}

	send(message, toAddresses, callback);
    }

    @Override
    public void send(MimeMessage message, InternetAddress[] toAddresses)
	    throws BaseClientSideException {
	send(message, toAddresses, null);
    }

    @Override
    public void send(MimeMessage message, InternetAddress[] toAddresses,
	    SmtpSvcInvocationHandler callback) throws BaseClientSideException {

	Options options = new Options(true);
	CrCalTransaction parentTx = options.getParentCalTransaction();
	parentTx.start();

	if(message != null) {
	    try {
		LoggingFuture<Object> future = m_executor.add(
		        new AsyncSmtpTask(message, toAddresses, callback),
		        options);
		future.logParentToChildReference();
	    } finally {
		// Runs in finally, so the parent transaction is closed with status "0" even when adding
		// the task throws.
		parentTx.completed("0");
	    }
	} else {
	    throw new BaseClientSideException("Mime message cannot be null.",
		    null);
	}
    }

    @Override
    public void sendText(String text, String subject, String toAddressesStr,
	    String fromAddressStr) throws BaseClientSideException {

	sendText(text, subject, toAddressesStr, fromAddressStr,
		(SmtpSvcInvocationHandler) null);
    }

    @Override
    public void sendText(String text, String subject, String toAddressesStr,
	    String fromAddressStr, SmtpSvcInvocationHandler callback)
	    throws BaseClientSideException {

	sendText(text, subject, toAddressesStr, fromAddressStr, null, callback);
    }

    @Override
    public void sendText(String text, String subject, String toAddressesStr,
	    String fromAddressStr, String charset)
	    throws BaseClientSideException {
	sendText(text, subject, toAddressesStr, fromAddressStr, charset, null);
    }

    @Override
    public void sendText(String text, String subject, String toAddressesStr,
	    String fromAddressStr, String charset,
	    SmtpSvcInvocationHandler callback) throws BaseClientSideException {

	// The whole address string becomes a single array element; any splitting is left to
	// SmtpMessageUtil.
	String[] toAddresses = new String[] { toAddressesStr };

	MimeMessage mimeMsg = SmtpMessageUtil.createMimeMessage(text, subject,
	        toAddresses, fromAddressStr, charset);
	// Passes null recipients directly to the four-argument send, so no recipient list is extracted
	// from the built message here.
	send(mimeMsg, null, callback);
    }

    @Override
    public TaskExecutor getTaskExecutor() {
	return m_executor;
    }

    /**
     * A non-static inner class, so run can call the enclosing client's sendMessage and
     * getLogicalHostName.
     */
    class AsyncSmtpTask implements RunnableTask {

	private final MimeMessage m_mimeMsg;
	private final InternetAddress[] m_addresses;
	SmtpSvcInvocationHandler m_callBack;

	AsyncSmtpTask(MimeMessage msg, InternetAddress[] toAddresses,
	        SmtpSvcInvocationHandler callback) {
	    this.m_mimeMsg = msg;
	    this.m_addresses = toAddresses;
	    this.m_callBack = callback;
	}

	@Override
	public void run() {
	    try {
		sendMessage(m_mimeMsg, m_addresses, m_callBack);
	    } catch(Throwable i) {
		s_logger.log(LogLevel.ERROR,
		        "Error sending message " + i.getMessage());
	    }
	}

	@Override
	public String getName() {
	    // The host name is read when getName is called, so it follows later changes to the logical
	    // host property.
	    return "AsyncSmtpClient " + getLogicalHostName();
	}
    }
}
