/*
 * Configures an SMTP client invocation as a config bean: the logical host whose connection manager
 * it uses, and the number of retries. A veto listener refuses any change of logical host to one
 * for which SmtpConnectionPoolMgr has no manager.
 */
package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

public class SmtpSvcInvocationConfig extends BaseConfigBean
{

    private static final long serialVersionUID = 378306391319575472L;

        private String m_smtpLogicalHost;
        
        public static final BeanPropertyInfo SMTP_LOGICAL_HOST = createBeanPropertyInfo(
            "m_smtpLogicalHost", "SMTP_LOGICAL_HOST", true );

        private int m_numRetry = 0;
        public static final BeanPropertyInfo NUM_RETRY = createBeanPropertyInfo(
            "m_numRetry", "NUM_RETRY", true );
        
        public SmtpSvcInvocationConfig(BeanConfigCategoryInfo configCategoryInfo, String logicalHost){
            this(configCategoryInfo, logicalHost, 0);
        }
        
        public SmtpSvcInvocationConfig(BeanConfigCategoryInfo configCategoryInfo, String logicalHost, int numRetry){
            // The fields are set directly, before init and before the listener is attached, so the
            // initial logical host is not checked against the pool manager.
            m_smtpLogicalHost = logicalHost;
            m_numRetry = numRetry;
            init(configCategoryInfo, true);
            addVetoableChangeListener(SMTP_LOGICAL_HOST, new VetoableChangeListener(){
                public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
                {
                    String newValue = (String)evt.getNewValue();
                    String logicalHost = newValue;
                    // The host is accepted only if the pool manager resolves it to a connection
                    // manager, so a name never mapped by init or addSmtpConnectionMgr is vetoed.
                    if(SmtpConnectionPoolMgr.getInstance().getSmtpConnectionMgr(logicalHost) == null){
                        throw new PropertyVetoException("Logical host "+newValue+"is not available.", evt);
                    } 
                }
            });
        } 
        
        public int getNumRetry()
        {
            // Negative stored values read as 0 (for example, -3 gives 0), so callers never see a
            // negative retry count.
            return m_numRetry > 0 ? m_numRetry : 0;
        }

        public void setNumRetry(int numRetry)
        {
            changeProperty(NUM_RETRY, m_numRetry, numRetry);
        }

        public String getSmtpLogicalHost()
        {
            return m_smtpLogicalHost;
        }
        
        public void setSmtpLogicalHost(String logicalHost)
        {
            changeProperty(SMTP_LOGICAL_HOST, m_smtpLogicalHost, logicalHost);
        }
}
