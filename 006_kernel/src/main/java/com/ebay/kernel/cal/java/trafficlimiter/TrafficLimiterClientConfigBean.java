/*
 * Holds the traffic limiter client's remote address and receive timeout as managed bean
 * properties. Each property has a getter and a setter, and the setter reports whether the base
 * class's changeProperty call succeeded. The constructor stores the given address before calling
 * init, so that value is already in the field when init runs. Two further methods pass a property
 * and value straight to the config management adapter, adding or removing it there.
 */
package com.ebay.kernel.cal.java.trafficlimiter;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

public class TrafficLimiterClientConfigBean extends BaseConfigBean
{

	private static final long serialVersionUID = 72678892829L;
    private String m_remoteAddress = "";
    /**
     * Receive timeout in milliseconds, 8 unless changed.
     */
    private long m_recvTimeOutMs = 8;
    public static final BeanPropertyInfo REMOTE_ADDRESS = createBeanPropertyInfo("m_remoteAddress", "RemoteAddress", true);
    public static final BeanPropertyInfo RECV_TIMEOUT = createBeanPropertyInfo("m_recvTimeOutMs", "RecvTimeOut", true);
    
    public TrafficLimiterClientConfigBean(BeanConfigCategoryInfo categoryInfo, boolean getInitValueFromCM, String remoteAddress)
    {
        m_remoteAddress = remoteAddress;
        this.init(categoryInfo, getInitValueFromCM);
    }
    public String getRemoteAddress()
    {
        return m_remoteAddress;
    }
    public long getRecvTimeoutMs()
    {
    	return m_recvTimeOutMs;
    }
    public boolean setRemoteAddress(String remoteAddr)
    {
        return this.changeProperty(REMOTE_ADDRESS, m_remoteAddress, remoteAddr).isSucceeded();
    }
    public boolean setRecvTimeOutMs(long timeOutMs)
    {
    	return this.changeProperty(RECV_TIMEOUT, m_recvTimeOutMs, timeOutMs).isSucceeded();
    }
    
    public void removePropertyFromConfMng(BeanPropertyInfo propertyInfo)
    {
        this.getConfigManagementAdapter().removeManagedAttribute(propertyInfo);
    }
    
    public void addPropertyToConfigMng(BeanPropertyInfo propertyInfo, Object newValue)
    {
        this.getConfigManagementAdapter().setManagedAttribute(propertyInfo, newValue);
    }
}
