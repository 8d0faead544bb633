package com.ebay.kernel.executor;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration bean for one executor. Every property is volatile so a running executor sees
 * values changed through the setters without further locking. Only the fields that match the type
 * are taken from the constructor; the others keep their defaults.
 */
public class ExecutorPropertyBean extends BaseConfigBean {
    public final static int DEFAULT_CORE_SIZE = 10;
    public final static int DEFAULT_MAX_SIZE = 50;
    public final static int DEFAULT_QUEUE_SIZE = 500;
    public final static long DEFAULT_IDLE_TIMEOUT = 600000L;  // 10 min
    /**
     * Zero is the default and carries no limit value of its own; Overrides also treats zero as
     * "not overridden".
     */
    public final static long DEFAULT_MAX_ELAPSED_TIME = 0L;

    private static final long serialVersionUID = -3490158785901238554L;
    private volatile int m_coreSize = DEFAULT_CORE_SIZE;
    private volatile int m_maxSize = DEFAULT_MAX_SIZE;
    private volatile int m_queueSize = DEFAULT_QUEUE_SIZE;
    private volatile long m_idleTimeout = DEFAULT_IDLE_TIMEOUT; // 10 min
    private volatile long m_maxElapsedTime = DEFAULT_MAX_ELAPSED_TIME;
    private volatile long m_taskStartSLA = 0L;
    private final String m_id;
    private final ExecutorType m_type;

    /**
     * The first argument must match the field name exactly, and the boolean passed is true for
     * every property here.
     */
    public final static BeanPropertyInfo CORE_SIZE = createBeanPropertyInfo("m_coreSize", "coreSize", true);
    public final static BeanPropertyInfo MAX_SIZE = createBeanPropertyInfo("m_maxSize", "maxSize", true);
    public final static BeanPropertyInfo QUEUE_SIZE = createBeanPropertyInfo("m_queueSize", "queueSize", true);
    public final static BeanPropertyInfo IDLE_TIMEOUT = createBeanPropertyInfo("m_idleTimeout", "idleTimeoutInMs", true);
    /**
     * The type is registered like the other properties, but m_type is final and has no setter.
     */
    public final static BeanPropertyInfo TYPE = createBeanPropertyInfo("m_type", "type", true);
    public final static BeanPropertyInfo MAX_ELAPSED_TIME = createBeanPropertyInfo("m_maxElapsedTime", "maxElapsedTime", true);
    public final static BeanPropertyInfo TASK_START_SLA = createBeanPropertyInfo("m_taskStartSLA", "taskStartSLA", true);

    private static final Logger s_logger = LoggerFactory.getLogger(ExecutorPropertyBean.class);

    /**
     * Create an executor property with default CACHED properties
     */
    public static ExecutorPropertyBean defaultCachedExecutorProperties(String id, BeanConfigCategoryInfo categoryInfo) {
        return new ExecutorPropertyBean(id, ExecutorType.CACHED, categoryInfo);
    }

    /**
     * Create an executor property with default FIXED properties
     */
    public static ExecutorPropertyBean defaultFixedExecutorProperties(String id, BeanConfigCategoryInfo categoryInfo) {
        return new ExecutorPropertyBean(id, ExecutorType.FIXED, categoryInfo);
    }

    /**
     * Create an executor property with default BOUNDED properties
     */
    public static ExecutorPropertyBean defaultBoundedExecutorProperties(String id, BeanConfigCategoryInfo categoryInfo) {
        return new ExecutorPropertyBean(id, ExecutorType.BOUNDED, categoryInfo);
    }

    /**
     * Instantiate an ExecutorPropertyBean.
     *
     * @param id           unique executor id
     * @param type         executor type
     * @param categoryInfo configuration category information
     */
    public ExecutorPropertyBean(String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo) {
        // Every constructor chains to the eight-argument form, so validation and type filtering
        // happen in one place.
        this(id, type, categoryInfo, DEFAULT_CORE_SIZE, DEFAULT_MAX_SIZE, DEFAULT_QUEUE_SIZE, DEFAULT_IDLE_TIMEOUT, DEFAULT_MAX_ELAPSED_TIME);
    }

    /**
     * Instantiate an ExecutorPropertyBean
     *
     * @param id           unique executor id
     * @param type         executor type
     * @param categoryInfo configuration category information
     * @param idleTimeoutInMs    idle timeout in milliseconds
     */
    public ExecutorPropertyBean(String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo, long idleTimeoutInMs) {
        this(id, type, categoryInfo, DEFAULT_CORE_SIZE, DEFAULT_MAX_SIZE, DEFAULT_QUEUE_SIZE, idleTimeoutInMs, DEFAULT_MAX_ELAPSED_TIME);
    }

    /**
     * Instantiate an ExecutorPropertyBean
     *
     * @param id           unique executor id
     * @param type         executor type
     * @param categoryInfo configuration category information
     * @param coreSize     number of core threads
     */
    public ExecutorPropertyBean(String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo, int coreSize) {
        this(id, type, categoryInfo, coreSize, DEFAULT_MAX_SIZE, DEFAULT_QUEUE_SIZE, DEFAULT_IDLE_TIMEOUT, DEFAULT_MAX_ELAPSED_TIME);
    }

    /**
     * Instantiate an ExecutorPropertyBean
     *
     * @param id           unique executor id
     * @param type         executor type
     * @param categoryInfo configuration category information
     * @param coreSize     number of core threads (for FIXED and BOUNDED types)
     * @param idleTimeoutInMs    idle timeout in milliseconds
     */
    public ExecutorPropertyBean(String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo, int coreSize, long idleTimeoutInMs) {
        this(id, type, categoryInfo, coreSize, DEFAULT_MAX_SIZE, DEFAULT_QUEUE_SIZE, idleTimeoutInMs, DEFAULT_MAX_ELAPSED_TIME);
    }

    /**
     * Instantiate an ExecutorPropertyBean.
     *
     * @param id           unique executor id
     * @param type         executor type
     * @param categoryInfo configuration category information
     * @param coreSize     number of core threads (for FIXED and BOUNDED types)
     * @param maxSize      maximum number of threads (for BOUNDED type)
     * @param queueSize    queue size (for BOUNDED type)
     */
    public ExecutorPropertyBean(String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo, int coreSize, int maxSize, int queueSize) {
        this(id, type, categoryInfo, coreSize, maxSize, queueSize, DEFAULT_IDLE_TIMEOUT, DEFAULT_MAX_ELAPSED_TIME);
    }

    /**
     * Instantiate an ExecutorPropertyBean.
     *
     * @param id           unique executor id
     * @param type         executor type
     * @param categoryInfo configuration category information
     * @param coreSize     number of core threads (for FIXED and BOUNDED types)
     * @param maxSize      maximum number of threads (for BOUNDED type)
     * @param queueSize    queue size (for BOUNDED type)
     * @param idleTimeoutInMs    idle timeout in milliseconds
     */
    public ExecutorPropertyBean(String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo, int coreSize, int maxSize, int queueSize, long idleTimeoutInMs) {
        // Passing 0L here equals DEFAULT_MAX_ELAPSED_TIME.
        this(id, type, categoryInfo, coreSize, maxSize, queueSize, idleTimeoutInMs, 0L);
    }

    /**
     * Instantiate an ExecutorPropertyBean.
     *
     * @param id             unique executor id
     * @param type           executor type
     * @param categoryInfo   configuration category information
     * @param coreSize       number of core threads (for FIXED and BOUNDED types)
     * @param maxSize        maximum number of threads (for BOUNDED type)
     * @param queueSize      queue size (for BOUNDED type)
     * @param idleTimeoutInMs      idle timeout in milliseconds
     * @param maxElapsedTime the max elapsed time between the scheduled time and end of execution
     */
    public ExecutorPropertyBean(String id, ExecutorType type, BeanConfigCategoryInfo categoryInfo, int coreSize, int maxSize, int queueSize, long idleTimeoutInMs, long maxElapsedTime) {
        // Null id or type is rejected before anything is assigned. A blank id is only replaced,
        // not rejected.
        if (id == null) {
            throw new IllegalArgumentException("the id cannot be null.");
        }

        if (type == null) {
            throw new IllegalArgumentException("the type cannot be null.");
        }

        // A whitespace-only id such as "  " becomes "UNNAMED". The warning and stack dump show
        // which caller created the executor without a name.
        if (id.trim().length() == 0) {
            id = "UNNAMED";
            s_logger.warn("Unnamed executor");
            Thread.dumpStack();
        }

        m_id = id;
        m_type = type;
        // Max elapsed time is kept for every type, unlike the pool settings below.
        m_maxElapsedTime = maxElapsedTime;
        // CACHED keeps only the idle timeout, so any sizes passed in are dropped and the size
        // defaults of 10, 50 and 500 remain.
        if (m_type == ExecutorType.CACHED) {
            m_idleTimeout = idleTimeoutInMs;
        } else if (m_type == ExecutorType.BOUNDED) {
            m_coreSize = coreSize;
            m_maxSize = maxSize;
            m_queueSize = queueSize;
            m_idleTimeout = idleTimeoutInMs;
        } else {
            // Fixed
            m_coreSize = coreSize;
        }

        // init runs last so the category sees the final field values, including the ones the type
        // filter left at their defaults.
        init(categoryInfo, true);
    }

    /**
     * Get the idle timeout
     *
     * @return long idle timeout in milliseconds
     */
    public long getIdleTimeout() {
        return m_idleTimeout;
    }

    /**
     * Set the idle timeout
     *
     * @param idleTimeout idle timeout in milliseconds
     */
    public boolean setIdleTimeout(long idleTimeout) {
        // The change goes through changeProperty rather than a direct field write, so the result
        // is whatever that call reports. A false return means the value was not applied.
        return changeProperty(IDLE_TIMEOUT, m_idleTimeout, idleTimeout).isSucceeded();
    }

    /**
     * Get the maximum thread pool size
     *
     * @return int maximum thread pool size
     */
    public int getMaxSize() {
        return m_maxSize;
    }

    /**
     * Set the maximum thread pool size
     *
     * @param maxSize maximum thread pool size
     */
    public boolean setMaxSize(int maxSize) {
        return changeProperty(MAX_SIZE, m_maxSize, maxSize).isSucceeded();
    }

    /**
     * Get the queue size
     *
     * @return int queue size
     */
    public int getQueueSize() {
        return m_queueSize;
    }

    /**
     * Set the queue size
     *
     * @param queueSize queue size
     */
    public boolean setQueueSize(int queueSize) {
        return changeProperty(QUEUE_SIZE, m_queueSize, queueSize).isSucceeded();
    }

    /**
     * Get the thread pool core size
     *
     * @return int core size
     */
    public int getCoreSize() {
        return m_coreSize;
    }

    /**
     * Set the thread pool core size
     *
     * @param coreSize core size
     */
    public boolean setCoreSize(int coreSize) {
        return changeProperty(CORE_SIZE, m_coreSize, coreSize).isSucceeded();
    }

    public long getMaxElapsedTime() {
        return m_maxElapsedTime;
    }

    public boolean setMaxElapsedTime(long maxElapsedTime) {
        return changeProperty(MAX_ELAPSED_TIME, m_maxElapsedTime, maxElapsedTime).isSucceeded();
    }

    public long getTaskStartSLA() {
        return m_taskStartSLA;
    }

    /**
     * The task start SLA can only be set here, since no constructor takes it, so it starts at 0.
     */
    public boolean setTaskStartSLA(long taskStartSLA) {
        return changeProperty(TASK_START_SLA, m_taskStartSLA, taskStartSLA).isSucceeded();
    }

    /**
     * Get the id
     *
     * @return String id
     */
    public String getId() {
        return m_id;
    }

    /**
     * Get the executor type
     *
     * @return ExecutorType
     */
    public ExecutorType getType() {
        return m_type;
    }
}
