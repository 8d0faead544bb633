package com.ebay.kernel.service.invocation;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Connection settings of a service: TCP connect timeout and retries, and the connection
 * thread pool the connect attempts run on (the shared one, or a pool of the service's own).
 */
public class ConnectionConfig extends BaseConfigBean
{
    private static final long serialVersionUID = 1L;

    /** Name of the thread pool of a bean without category. */
    static final String DEFAULT_POOL_NAME = "DefaultConnectionThreadPool";

    private int m_connectTimeout = 3000;
    public static final BeanPropertyInfo CONNECT_TIMEOUT = createBeanPropertyInfo(
        "m_connectTimeout", "CONNECT_TIMEOUT", true);

    private int m_numRetry = 2;
    public static final BeanPropertyInfo NUM_RETRY = createBeanPropertyInfo(
        "m_numRetry", "NUM_RETRY", true);

    private int m_maxAvailableThreads = 10;
    public static final BeanPropertyInfo MAX_AVAILABLE_THREADS = createBeanPropertyInfo(
        "m_maxAvailableThreads", "MAX_AVAILABLE_THREADS", true);

    private int m_maxActiveThreads = 100;
    public static final BeanPropertyInfo MAX_ACTIVE_THREADS = createBeanPropertyInfo(
        "m_maxActiveThreads", "MAX_ACTIVE_THREADS", true);

    private boolean m_useSharedThreadPool = true;
    public static final BeanPropertyInfo USE_SHARED_THREAD_POOL = createBeanPropertyInfo(
        "m_useSharedThreadPool", "USE_SHARED_THREAD_POOL", true);

    private boolean m_allowSocketInterceptor = false;
    public static final BeanPropertyInfo ALLOW_SOCKET_INTERCEPTOR = createBeanPropertyInfo(
        "m_allowSocketInterceptor", "ALLOW_SOCKET_INTERCEPTOR", true);

    private final String m_connectPoolName;

    /**
     * @param category the service's category; null for the settings of the shared pool
     */
    public ConnectionConfig(BeanConfigCategoryInfo category)
    {
        // The pool name follows from the category id: category "a.b" gives
        // "a.b.ConnectionThreadPool"; a null category takes the shared default name.
        m_connectPoolName = category == null ? DEFAULT_POOL_NAME
            : category.getCategoryId() + ".ConnectionThreadPool";
        init(category, true);
        // Throwing PropertyVetoException rejects the new value, so these bounds apply to every
        // change made through the bean's properties.
        addVetoableChangeListener(new VetoableChangeListener()
        {
            public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
            {
                // Compared by identity with the constants above, so getBeanPropertyInfo must
                // return those very instances.
                BeanPropertyInfo info = getBeanPropertyInfo(evt);
                // Timeout and both pool sizes must be at least 1; retries may be 0, meaning a
                // single attempt, but not negative.
                if (info == CONNECT_TIMEOUT || info == MAX_AVAILABLE_THREADS
                    || info == MAX_ACTIVE_THREADS)
                {
                    // Assumes int properties arrive boxed as Integer; any other type throws
                    // ClassCastException instead of a veto.
                    if (((Integer) evt.getNewValue()).intValue() < 1)
                    {
                        throw new PropertyVetoException(evt.getPropertyName()
                            + " must be at least 1.", evt);
                    }
                }
                else if (info == NUM_RETRY && ((Integer) evt.getNewValue()).intValue() < 0)
                {
                    throw new PropertyVetoException(evt.getPropertyName()
                        + " must not be negative.", evt);
                }
            }
        });
    }

    public String getConnectPoolName()
    {
        return m_connectPoolName;
    }

    /**
     * @return TCP connect timeout in milliseconds
     */
    public int getConnectTimeout()
    {
        return m_connectTimeout;
    }

    /**
     * @return number of connect attempts after the first one fails
     */
    public int getNumRetry()
    {
        // The default 2 means up to 3 attempts in all.
        return m_numRetry;
    }

    /**
     * @return number of idle threads the pool keeps
     */
    public int getMaxAvailableThreads()
    {
        return m_maxAvailableThreads;
    }

    /**
     * @return number of threads the pool may run at once
     */
    public int getMaxActiveThreads()
    {
        return m_maxActiveThreads;
    }

    /**
     * @return true when connects run on the shared default pool
     */
    public boolean isUseDefaultThreadPool()
    {
        // Reads USE_SHARED_THREAD_POOL despite the method name.
        return m_useSharedThreadPool;
    }

    /**
     * @return true when a socket interceptor context of the calling thread may take over connects
     */
    public boolean isAllowSocketInterceptor()
    {
        return m_allowSocketInterceptor;
    }
}
