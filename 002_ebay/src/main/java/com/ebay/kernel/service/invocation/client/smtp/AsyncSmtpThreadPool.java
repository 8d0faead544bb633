/*
 * Keeps one static TaskExecutor shared by every caller. The executor is created in the static
 * initializer from a persistent, ops-manageable config category, using defaults of 20 core
 * threads, 26 maximum, a queue of 10, a one-day wait timeout and a ten-minute runaway limit. If
 * creation fails, the class fails to initialize and cannot be used afterwards. addTask and
 * createGroupingTransaction pass straight through to the executor.
 */
package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.cmdrunner.CrCalTransaction;
import com.ebay.kernel.executor.ExecutorPropertyBean;
import com.ebay.kernel.executor.ExecutorType;
import com.ebay.kernel.executor.Options;
import com.ebay.kernel.executor.TaskExecutor;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.resource.ResourceUtil;

import java.io.IOException;
import java.net.URL;

  /**
  * This static class permits us to consolidate the threads created
  * for the AsyncSmtpClientImpls, so there is only one group of
  * threads for all Async SMTP services.
  * You can customize the number of core/max threads.
  */
  public final class AsyncSmtpThreadPool {
	/**
	 * 1000 * 60 * 10 = 600000 ms, which is 10 minutes.
	 */
	static final long DEF_RUNAWAY_MAX_ELAPSED_TIME = 1000 * 60 * 10;
    /**
     * 1000 * 60 * 60 * 24 = 86400000 ms, which is one day.
     */
    static final long DEFAULT_WAIT_TIMEOUT = 1000L * 60 * 60 * 24;
    static final int DEFAULT_CORE_SZ = 20;
	static final int DEFAULT_MAX_THREADS = 26;
	static final int DEFAULT_QUEUE_SZ=10;
	
	private final static String CATEGORY_ID = AsyncSmtpThreadPool.class.getName();
    private final static String CATEGORY_GROUP_ID = "com.ebay.kernel.service.invocation.client.smtp";

	private static final ExecutorPropertyBean s_executorPB;
	private static final TaskExecutor s_executor;

	private static Logger s_logger;
	/**
	 * Created lazily, so it also works when createExecutorBean logs during static initialization.
	 */
	static Logger getLogger(){
		if(s_logger==null)
			s_logger = Logger.getInstance(AsyncSmtpThreadPool.class);
		return s_logger;
	}
	
	static {
			try {
	            s_executorPB = createExecutorBean();
	            s_executor = TaskExecutor.newExecutor(s_executorPB);
	        } catch (ConfigCategoryCreateException e) {
	            // A config failure aborts class initialization, and later uses of the class then
	            // fail as well.
	            throw new ExceptionInInitializerError(e);
	        }
    };
	
	
	/**
	 * The empty body only makes callers load the class, which runs the static initializer ahead of
	 * the first addTask.
	 */
	public static void init() {
	}

    /** Create default bean for configuration. */
    private static ExecutorPropertyBean createExecutorBean() throws ConfigCategoryCreateException {
	int coreSize = DEFAULT_CORE_SZ;
	int maxSize = DEFAULT_MAX_THREADS;
	int queueSize = DEFAULT_QUEUE_SZ;
	long timeout = DEFAULT_WAIT_TIMEOUT;
	long maxElapsedTime = DEF_RUNAWAY_MAX_ELAPSED_TIME;
	boolean isOpsManageable = true;
	boolean isPersistent = true;

	URL configFileUrl = null;
	try {
		configFileUrl = ResourceUtil.getResource(AsyncSmtpThreadPool.class, "DefaultAsyncSmtpThreadPool.xml");
	} catch (IOException e) {
		getLogger().log(LogLevel.ERROR,"Error in AsyncSmtpThreadPool  createExecutorBean() "+e.getMessage());
		// Unlike AsyncSmtpClientImpl, a failed resource lookup here is fatal rather than only
		// logged.
		throw new ConfigCategoryCreateException(e);
	}

	BeanConfigCategoryInfo categoryInfo = BeanConfigCategoryInfo
		.createBeanConfigCategoryInfo(CATEGORY_ID, CATEGORY_ID,
			CATEGORY_GROUP_ID,
			isPersistent, isOpsManageable,
			(configFileUrl == null ? null : configFileUrl.getFile()),
			"AsyncSmtp Thread Pool Executor Configure Bean", true);

	return new ExecutorPropertyBean(CATEGORY_ID,
        ExecutorType.BOUNDED,
        categoryInfo, coreSize, maxSize, queueSize, timeout, maxElapsedTime);
    }
 
	public static void addTask(AsyncSmtpClientImpl.AsyncSmtpTask task, Options options){
		// The future returned by the executor is discarded, so callers cannot track the task.
		s_executor.add(task,options);	
	}

	public static CrCalTransaction createGroupingTransaction(){
		return s_executor.createGroupingTransaction();
		
	}
}
