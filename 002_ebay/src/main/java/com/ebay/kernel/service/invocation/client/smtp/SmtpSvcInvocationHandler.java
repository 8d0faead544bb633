package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Notified around the delivery of each mail by an {@link EmailTransportClient}.
 */
public interface SmtpSvcInvocationHandler
{
    /**
     * Called before the mail is delivered.
     */
    public void preDelivery(MimeMessage message, InternetAddress[] toAddresses);

    /**
     * Called after the mail was delivered.
     */
    public void onSuccess(MimeMessage message, InternetAddress[] toAddresses);

    /**
     * Called when the mail could not be delivered.
     */
    public void onException(MimeMessage message, InternetAddress[] toAddresses,
                            BaseClientSideException exception);
}
