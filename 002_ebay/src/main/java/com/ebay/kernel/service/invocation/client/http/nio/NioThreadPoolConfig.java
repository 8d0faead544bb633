/*
 * Holds a keep-alive time in seconds for an NIO thread pool as a configuration bean, defaulting to
 * 900 seconds. The package-private constructor writes the value straight to the field, then calls
 * init with the category and only afterwards registers the veto listener. So the 60-second floor
 * applies only to later property changes, not to the constructor's value. The listener refuses a
 * change to any other property and any keep-alive value below 60.
 */
package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.concurrent.TimeUnit;

public class NioThreadPoolConfig extends BaseConfigBean {
    private static final long serialVersionUID = 1994325093858494652L;
    
    static final int DFLT_MIN_POOL_SIZE = 0;
    static final int DFLT_MAX_POOL_SIZE = Integer.MAX_VALUE;
    /**
     * 15 * 60 = 900 seconds.
     */
    static final long DFLT_KEEP_ALIVE_TIME_IN_SEC = 15 * 60;
    
    /**
     * Lowest keep-alive value the veto listener accepts: 60 passes, 59 is refused.
     */
    static final long KEEP_ALIVE_TIME_IN_SEC_THRESHOLD = 60;
    
    static final TimeUnit DFLT_KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    
    private long m_keepAliveTimeInSec = DFLT_KEEP_ALIVE_TIME_IN_SEC;
    
    /**
     * Identity of this property; the veto listener compares incoming events against it by
     * reference.
     */
    public static final BeanPropertyInfo KEEP_ALIVE_TIME_IN_SEC = 
        createBeanPropertyInfo("m_keepAliveTimeInSec", "KEEP_ALIVE_TIME_IN_SEC", true);
    
    NioThreadPoolConfig(BeanConfigCategoryInfo category, long keepAliveTimeInSec) {
        m_keepAliveTimeInSec = keepAliveTimeInSec;
        init(category, true);
        
        addVetoableChangeListener(new NioThreadPoolVetoListener(KEEP_ALIVE_TIME_IN_SEC));
    }

    public NioThreadPoolConfig(BeanConfigCategoryInfo category) {
        this(category, DFLT_KEEP_ALIVE_TIME_IN_SEC);
    }
    
    public long getKeepAliveTimeInSec() {
        return m_keepAliveTimeInSec;
    }
    
    /**
     * Vetoes every change except one to its own property whose new value is at least the
     * threshold.
     */
    static class NioThreadPoolVetoListener implements VetoableChangeListener {

        private BeanPropertyInfo m_propertyInfo;
        
        NioThreadPoolVetoListener(BeanPropertyInfo propertyInfo) {
            m_propertyInfo = propertyInfo;
        }
        
        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            BeanPropertyInfo info = BaseConfigBean.getBeanPropertyInfo(evt);
            
            // Any other property of this bean is treated as read-only, so the change is refused.
            if (info != m_propertyInfo)
                throw new PropertyVetoException(evt.getPropertyName() + " cannot be changed.", evt);
                
            long newValue = (Long)evt.getNewValue();
            
            // Example: 120 returns and the change goes ahead, while 30 falls through to the veto
            // below.
            if (newValue >= 0 && newValue >= KEEP_ALIVE_TIME_IN_SEC_THRESHOLD)
                return;
            
            throw new PropertyVetoException(evt.getPropertyName() + 
                    " cannot be smaller than " + KEEP_ALIVE_TIME_IN_SEC_THRESHOLD, evt);
        }
    }
}
