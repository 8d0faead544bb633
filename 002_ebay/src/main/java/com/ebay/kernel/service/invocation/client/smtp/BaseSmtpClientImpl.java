/*
 * Looks up an SmtpConnectionMgr for the configured logical host and delegates every send to it,
 * passing the registered handlers and the retry count. The retry count is read from the config
 * bean on each send. A property listener replaces the manager whenever SMTP_LOGICAL_HOST changes.
 * A per-call callback is added to a copy of the handler list, so the registered list is left
 * unchanged.
 */
package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Base class for SmtpClient and AsyncSmtpClient that performs
 * send email request to SMTP service, utilizing SMTP connection manager.
 */
public class BaseSmtpClientImpl
{
	private List<SmtpSvcInvocationHandler> m_handlers = new ArrayList<SmtpSvcInvocationHandler>();
	private SmtpSvcInvocationConfig m_configBean;
	private SmtpConnectionMgr m_smtpTransactionMgr;
	
	
	public BaseSmtpClientImpl(SmtpSvcInvocationConfig bean) throws BaseClientSideException	
	{
		m_configBean = bean;
		// The constructor fails fast when no manager exists for the host.
		m_smtpTransactionMgr = SmtpConnectionPoolMgr.getInstance().getSmtpConnectionMgr(bean.getSmtpLogicalHost());
		if (m_smtpTransactionMgr == null)
			throw new BaseClientSideException("Smtp Connection Manager for (" + bean.getSmtpLogicalHost() + ") does not exist!", null);	
		m_configBean.addPropertyChangeListener(SmtpSvcInvocationConfig.SMTP_LOGICAL_HOST, new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				String newValue = (String) evt.getNewValue();
				m_smtpTransactionMgr = SmtpConnectionPoolMgr.getInstance().getSmtpConnectionMgr(newValue);
				
			}});	
	}
	
	public void sendMessage(MimeMessage message, InternetAddress[] toAddresses) throws BaseClientSideException
	{
		// getNumRetry is read on every send, so config changes apply to the next message.
		m_smtpTransactionMgr.sendMessage(message, toAddresses, m_handlers,m_configBean.getNumRetry());
	}
	
	public void sendMessage(MimeMessage message, InternetAddress[] toAddresses, SmtpSvcInvocationHandler callback) throws BaseClientSideException
	{
		if (callback == null){
			sendMessage(message, toAddresses);
		}else{
			// The copy keeps a one-off callback from being added permanently to m_handlers.
			List<SmtpSvcInvocationHandler> handlers = new ArrayList<SmtpSvcInvocationHandler>(m_handlers);
			handlers.add(callback);
			m_smtpTransactionMgr.sendMessage(message, toAddresses, handlers,m_configBean.getNumRetry());
		}
	}
	
	public void registerHandler(SmtpSvcInvocationHandler handler)
	{
		// The contains check, which uses equals, keeps the same handler from being registered
		// twice.
		if (!m_handlers.contains(handler))
			m_handlers.add(handler);	
	}
	
	public void removehandler(SmtpSvcInvocationHandler handler)
	{
		if (m_handlers.contains(handler))
			m_handlers.remove(handler);
	}
	
	public List<SmtpSvcInvocationHandler> getHandlers()
	{
		// Returns the live list, so changes made through it affect every later send.
		return m_handlers;
	}
	
	public SmtpConnectionMgr getConnectionMgr()
	{
		return m_smtpTransactionMgr;
	}
	
	public String getLogicalHostName()
	{
		return m_configBean.getSmtpLogicalHost();
	}
}
