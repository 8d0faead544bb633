package com.ebay.kernel.executor;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

/**
 * The configuration bean of an executor
 */
public class ExecutorPropertyBean extends BaseConfigBean {

    public static final int       DEFAULT_CORE_SIZE       = 10;

    public static final int       DEFAULT_MAX_SIZE        = 50;

    public static final int       DEFAULT_QUEUE_SIZE      = 500;

    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    public static final long      DEFAULT_IDLE_TIMEOUT    = 10 * 60 * 1000; // 10 minutes

    /**
     * 0 turns runaway detection off.
     */
    public static final long      DEFAULT_MAX_ELAPSED_TIME= 0;

    private static final long     serialVersionUID        = -3490158785901238554L;

    private final String m_id;
    private final ExecutorType m_type;
    
    private volatile int m_coreSize = DEFAULT_CORE_SIZE;
    private volatile int m_maxSize = DEFAULT_MAX_SIZE;
    private volatile int m_queueSize = DEFAULT_QUEUE_SIZE;
    private volatile long m_idleTimeout = DEFAULT_IDLE_TIMEOUT;
    private volatile long m_maxElapsedTime = DEFAULT_MAX_ELAPSED_TIME;
    /**
     * 0 turns the start SLA check off.
     */
    private volatile long m_taskStartSLA = 0;
    
    /**
     * The first argument must match the field name exactly, since the base bean finds the field by
     * that name.
     */
    public static final BeanPropertyInfo CORE_SIZE        = createBeanPropertyInfo("m_coreSize",       "coreSize", true);
    public static final BeanPropertyInfo MAX_SIZE         = createBeanPropertyInfo("m_maxSize",        "maxSize",  true);
    public static final BeanPropertyInfo QUEUE_SIZE       = createBeanPropertyInfo("m_queueSize",      "queueSize", true);
    public static final BeanPropertyInfo IDLE_TIMEOUT     = createBeanPropertyInfo("m_idleTimeout",    "idleTimeoutInMs", true);
    public static final BeanPropertyInfo TYPE             = createBeanPropertyInfo("m_type",           "type", true);
    public static final BeanPropertyInfo MAX_ELAPSED_TIME = createBeanPropertyInfo("m_maxElapsedTime", "maxElapsedTime", true);
    public static final BeanPropertyInfo TASK_START_SLA   = createBeanPropertyInfo("m_taskStartSLA",   "taskStartSLA", true);
    
    private static volatile Logger s_logger;
    
    /**
     * LOGGER
     */
    private static Logger getLogger() {
        // A harmless race: two threads may both fetch the logger instance.
        if (s_logger == null) {
            s_logger = Logger.getInstance(ExecutorPropertyBean.class);
        }
        return s_logger;
    }
    
    public static ExecutorPropertyBean defaultCachedExecutorProperties(
        String id, BeanConfigCategoryInfo categoryInfo)
    {
        return new ExecutorPropertyBean(id, ExecutorType.CACHED, categoryInfo);
    }
    
    public static ExecutorPropertyBean defaultFixedExecutorProperties(
        String id, BeanConfigCategoryInfo categoryInfo)
    {
        return new ExecutorPropertyBean(id, ExecutorType.FIXED, categoryInfo);
    }
    
    public static ExecutorPropertyBean defaultBoundedExecutorProperties(
        String id, BeanConfigCategoryInfo categoryInfo)
    {
        return new ExecutorPropertyBean(id, ExecutorType.BOUNDED, categoryInfo);
    }
    
    /**
     * Default Constructor
     * @param id        identifier of this executor.
     * @param type      type of thread pool: CACHED, FIXED or BOUNDED.
     * @param categoryInfo category this config belongs to
     */
    public ExecutorPropertyBean(
        String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo) 
    {
        this(id, type, categoryInfo, 
            DEFAULT_CORE_SIZE, DEFAULT_MAX_SIZE, DEFAULT_QUEUE_SIZE, DEFAULT_IDLE_TIMEOUT);
    }

    /**
     * Constructor that takes in the idle timeout
     * @param id        identifier of this executor.
     * @param type      the type of thread pool
     * @param categoryInfo category this config belongs to
     * @param timeout   the timeout
     */
    public ExecutorPropertyBean(
        String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo, 
        long timeout)
    {
        this(id, type, categoryInfo, 
            DEFAULT_CORE_SIZE, DEFAULT_MAX_SIZE, DEFAULT_QUEUE_SIZE,timeout);
    }

    /**
     * Constructor that takes in the initial size for a fixed thread pool
     * @param id        identifier of this executor.
     * @param type      the type of thread pool, CACHED or FIXEX
     * @param categoryInfo category this config belongs to
     * @param coreSize the initial size
     */
    public ExecutorPropertyBean(
        String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo, 
        int coreSize) 
    {
        this(id, type, categoryInfo,
            coreSize, DEFAULT_MAX_SIZE, DEFAULT_QUEUE_SIZE, DEFAULT_IDLE_TIMEOUT);
    }

    /**
     * Constructor that takes in the initial size and timeout for a fixed
     * thread pool.  Used for CACHED or FIXED pool types
     * @param id        identifier of this executor.
     * @param type      the type of thread pool
     * @param categoryInfo category this config belongs to
     * @param coreSize  the core size
     * @param timeout   the timeout
     */
    public ExecutorPropertyBean(
        String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo,
        int coreSize, long timeout) 
    {
        this(id, type, categoryInfo,
            coreSize, DEFAULT_MAX_SIZE, DEFAULT_QUEUE_SIZE, timeout);
    }

    /**
     * Constructor that takes in the initial size, max size and the queue size
     * for a bounded queue pool
     * @param id        identifier of this executor.
     * @param type      the type of thread pool, CACHED or FIXED or BOUNDED
     * @param categoryInfo category this config belongs to
     * @param coreSize  the core size, the initial number of threads in the pool
     * @param maxSize   the maximum number of threads allowed and the default
     *                  number of thread to keep around at any given time
     * @param queueSize the size of the queue
     */
    public ExecutorPropertyBean(
        String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo, 
        int coreSize, int maxSize, int queueSize)
    {
        this(id, type, categoryInfo, 
            coreSize, maxSize, queueSize, DEFAULT_IDLE_TIMEOUT);
    }

    /**
     * Constructor that takes in all configurable parameters
     * @param id    identifier of this executor.
     * @param type  the type of thread pool, CACHED or FIXED or BOUNDED
     * @param categoryInfo category this config belongs to
     * @param coreSize  the core size, the initial number of threads in the pool
     * @param maxSize   the maximum number of threads allowed or default
     *                  number of threads to keep around at any given time
     * @param queueSize the size of the queue
     * @param timeout   the timeout
     */
    public ExecutorPropertyBean(
        String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo, 
        int coreSize, int maxSize, int queueSize, long timeout)
    {
        this(id, type, categoryInfo, coreSize, maxSize, queueSize, timeout, DEFAULT_MAX_ELAPSED_TIME);
    }

    /**
     * Constructor that takes in all configurable parameters
     * @param id        identifier of this executor.
     * @param type      the type of thread pool, CACHED or FIXED or BOUNDED
     * @param categoryInfo category this config belongs to
     * @param coreSize  the core size, the initial number of threads in the pool
     * @param maxSize   the maximum number of threads allowed or default
     *                  number of threads to keep around at any given time
     * @param queueSize the size of the queue
     * @param timeout   the timeout
     * @param maxElapsedTime the max elapsed running time of a task in milliseconds
     */
    @SuppressWarnings("unused")
    public ExecutorPropertyBean(
        String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo,
        int coreSize, int maxSize, int queueSize, long timeout, long maxElapsedTime)
    {
        if (id == null) {
            throw new IllegalArgumentException("the id cannot be null.");
        }
        if (type == null) {
            throw new IllegalArgumentException("the type cannot be null.");
        }

        // Blank names are replaced with a placeholder name.
        if (id.trim().length() == 0) {
            // A blank id still builds a bean; the stack dump shows the caller that made it.
            id = "UNNAMED";
            ExecutorPropertyBean.getLogger().log(LogLevel.WARN,
                              "Unnamed executor");
            Thread.dumpStack();
        }

        m_id = id;
        m_type = type;

        // Applied for every type, unlike the size fields below.
        m_maxElapsedTime = maxElapsedTime;
        
        // Only the fields that matter to each type are taken from the arguments; the rest keep
        // their defaults, so a CACHED bean ignores coreSize.
        if (m_type == ExecutorType.CACHED) {
            // -- CACHED --
            m_idleTimeout = timeout;
        } else if (m_type == ExecutorType.BOUNDED) {
            // -- BOUNDED --
            m_coreSize = coreSize;
            m_maxSize = maxSize;
            m_queueSize = queueSize;
            m_idleTimeout = timeout;
        } else {
            // -- FIXED --
            m_coreSize = coreSize;
        }
        
        // Called last so registration sees the final field values.
        this.init(categoryInfo, true);
    }

    /**
     * @return the current idle timeout value
     */
    public long getIdleTimeout() {
        return m_idleTimeout;
    }

    /**
     * Set the value of the idle timeout value
     * @param idleTimeout   the idle timeout value
     * @return false if fail, true if success
     */
    public boolean setIdleTimeout(long idleTimeout) {
        // The new value is applied through the base bean's change mechanism; the return value says
        // whether the change took.
        return changeProperty(IDLE_TIMEOUT, m_idleTimeout, idleTimeout)
            .isSucceeded();
    }

    /**
     * Only used in BOUNDED executor.  Gets the number of threads to keep
     * around at any time.  This is also the max number of threads that
     * will be started.
     * @return the max size of the thread pool
     */
    public int getMaxSize() {
        return m_maxSize;
    }

    /**
     * Only used in BOUNDED executor.  Sets the max size of the thread pool
     * @param maxSize   the size of the max thread pool
     * @return false if fail, true if success
     */
    public boolean setMaxSize(int maxSize) {
        return changeProperty(MAX_SIZE, m_maxSize, maxSize).isSucceeded();
    }

    /**
     * Only used in BOUNDED executor
     * @return the size the queue
     */
    public int getQueueSize() {
        return m_queueSize;
    }

    /**
     * Only used in BOUNDED executor.
     * Set the size of the queue
     * @param queueSize the size of the queue
     * @return false if fail, true if success
     */
    public boolean setQueueSize(int queueSize) {
        return changeProperty(QUEUE_SIZE, m_queueSize, queueSize).isSucceeded();
    }

    /**
     * @return the number of threads to create when the thread pool is first 
     *         initialized if the type is 'Fixed'. 
     */
    public int getCoreSize() {
        return m_coreSize;
    }

    /**
     * Set the core size of the thread pool.  This is the number of threads
     * to create when the executor is first started for a 'Fixed' type
     * of executor
     * @param coreSize  the core size
     * @return false if fail, true if success
     */
    public boolean setCoreSize(int coreSize) {
        return changeProperty(CORE_SIZE, m_coreSize, coreSize).isSucceeded();
    }
    
    /**
     * The max elapsed time a task can run before it's considered a
     * "possible" runaway task. If this is set to 0 then any runaway
     * detection code is not invoked.
     * 
     * @return Max elapsed running time in milliseconds.
     */
    public long getMaxElapsedTime() {
    	return m_maxElapsedTime;
    }
    
    /**
     * Sets the maximum elapsed time limit for a task
     * @param maxElapsedTime the max elapsed running time in milliseconds
     * @return false if fail, true if success
     */
    public boolean setMaxElapsedTime(long maxElapsedTime) {
    	return changeProperty(MAX_ELAPSED_TIME, m_maxElapsedTime, maxElapsedTime).isSucceeded();
    }
    
    /**
     * The server level timeout for a task to start.  In other words
     * if a task doesn't get to the running state in this amount of time,
     * we can consider it broken or suspect otherwise and cancel the task
     * since the clients probably won't be watching for it anymore.
     */
    public long getTaskStartSLA() {
        return m_taskStartSLA;
    }
    
    /**
     * Sets the task's start service level amount in milliseconds.
     * @param taskStartSLA the task start SLA in milliseconds
     * @return false if fail, true if success
     */
    public boolean setTaskStartSLA(long taskStartSLA) {
        return changeProperty(TASK_START_SLA, m_taskStartSLA, taskStartSLA).isSucceeded();
    }

    /**
     * @return the identifier of this executor
     */
    public String getId() {
        return m_id;
    }

    /**
     * @return the type of the executor.
     */
    public ExecutorType getType() {
        return m_type;
    }
}
