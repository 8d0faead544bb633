package com.ebay.kernel.service.invocation.client.sendmail;

import com.ebay.kernel.service.invocation.client.smtp.SmtpSvcInvocationHandler;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Handler of a {@link SendMailClient}: besides the SMTP notifications, it is told of any failure
 * to write the queue files.
 */
public interface SendMailSvcInvocationHandler extends SmtpSvcInvocationHandler
{
    /**
     * Called when the queue files of the mail could not be written.
     */
    public void onException(MimeMessage message, InternetAddress[] toAddresses, Throwable exception);
}
