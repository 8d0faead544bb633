package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This is a client interface for sending mail over SMTP.
 * Based on the configuration defined in com.ebay.kernel.service.invocation.client.smtp.SmtpSvcInvocationConfig
 * connection is made to a preconfigured SMTP server.
 */
public interface SmtpClient extends EmailTransportClient
{

    /**
     * Sends the given message with an array of inetAddresses
     * 
     * @param message
     *            Message to be sent
     * @param inetAddresses
     *            Array of inetAddresses 
     * @throws BaseClientSideException
     *             Thrown if an error happens
     */
    public void send(MimeMessage message, InternetAddress[] inetAddresses)
        throws BaseClientSideException;
    
    /**
     * Creates a message with the given parameters and sends the message 
     * 
     * @param text
     *            Text from which message body is created
     * @param subject
     *            Message subject
     * @param toAddressStr
     *            To address string
     * @param fromAddressStr
     *            From address string
     * @throws BaseClientSideException
     *             Thrown if an error happens
     */    
    public void sendText(String text, String subject, String toAddressStr, String fromAddressStr)
        throws BaseClientSideException;
    
    /**
     * Creates a message with the given parameters and sends the message 
     * 
     * @param text
     *            Text from which message body is created
     * @param subject
     *            Message subject
     * @param toAddressStr
     *            To address string
     * @param fromAddressStr
     *            From address string
     * @param charset
     *            Charset to be used in the message                 
     * @throws BaseClientSideException
     *             Thrown if an error happens
     */    
    public void sendText(String text, String subject, String toAddressStr, String fromAddressStr, String charset)
        throws BaseClientSideException;
}
