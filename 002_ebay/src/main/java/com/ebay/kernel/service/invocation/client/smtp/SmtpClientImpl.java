/*
 * Implements the SmtpClient calls on top of BaseSmtpClientImpl. Both text variants build a
 * MimeMessage through SmtpMessageUtil and pass it to send, which forwards to the inherited
 * sendMessage.
 */
package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * SmtpClientImpl uses the given SmtpSvcInvocationConfig bean to connect and send email.
 */
public class SmtpClientImpl extends BaseSmtpClientImpl implements SmtpClient
{
    public static final Session EMPTY_SESSION = Session.getInstance(new Properties(), null);

    public SmtpClientImpl(SmtpSvcInvocationConfig configBean)
            throws BaseClientSideException
    {
        super(configBean);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send(MimeMessage message, InternetAddress[] inetAddresses)
            throws BaseClientSideException
    {
        super.sendMessage(message, inetAddresses);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendText(String text, String subject, String toAddressStr, String fromAddressStr)
            throws BaseClientSideException
    {
        // A null charset makes SmtpMessageUtil use the plain setText and setSubject forms instead
        // of the charset forms.
        sendText(text, subject, toAddressStr, fromAddressStr, null);
    }

    /**
     * {@inheritDoc}
     */    
    @Override
    public void sendText(String text, String subject, String toAddressStr, String fromAddressStr, String charset)
            throws BaseClientSideException
    {
        // Wraps the single address in a one-element array because createMimeMessage takes a list
        // of recipients. The recipient is set as TO on the message itself, while null is passed as
        // the explicit address array.
        String[] toAddresses = new String[]{toAddressStr};
        MimeMessage message = SmtpMessageUtil.createMimeMessage(text, subject, toAddresses, fromAddressStr, charset);
        send(message, null);
    }

}
