package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.executor.TaskExecutor;
import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * An SMTP client that delivers each mail on a task executor; the send methods return once the
 * mail is queued. A handler given to a send is notified of that mail's delivery only.
 */
public interface AsyncSmtpClient extends SmtpClient
{
    /**
     * Sends to all the recipients of the message.
     */
    public void send(MimeMessage message) throws BaseClientSideException;

    /**
     * The callback hears only of this mail's delivery.
     */
    public void send(MimeMessage message, SmtpSvcInvocationHandler callback)
        throws BaseClientSideException;

    /**
     * Sends to the given addresses instead of the message's own recipients.
     */
    public void send(MimeMessage message, InternetAddress[] toAddresses,
                     SmtpSvcInvocationHandler callback) throws BaseClientSideException;

    public void sendText(String text, String subject, String toAddressStr, String fromAddressStr,
                         SmtpSvcInvocationHandler callback) throws BaseClientSideException;

    /**
     * Same as the sendText above, with the charset of the text given.
     */
    public void sendText(String text, String subject, String toAddressStr, String fromAddressStr,
                         String charset, SmtpSvcInvocationHandler callback)
        throws BaseClientSideException;

    /**
     * @return the executor the mails are delivered on
     */
    public TaskExecutor getTaskExecutor();
}
