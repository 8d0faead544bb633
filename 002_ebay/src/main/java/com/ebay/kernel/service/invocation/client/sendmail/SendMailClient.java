package com.ebay.kernel.service.invocation.client.sendmail;

import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;
import com.ebay.kernel.service.invocation.client.smtp.EmailTransportClient;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * the transport client interface
 */
public interface SendMailClient extends EmailTransportClient {
    
    /**
     * gives a compiled MIME message
     *
     * @param msg Message will be send to the recipients
     * @param addrs Addresses that we want to send to. Will add to message TO
     * @throws BaseClientSideException can throw any subset of BaseClientSideException
     */
    void send(MimeMessage msg, InternetAddress[] addrs)
        throws BaseClientSideException;

    /**
     * gives a compiled MIME message
     *
     * @param msg Message will be send to the recipients
     * @throws BaseClientSideException can throw any subset of BaseClientSideException
     */
    void send(MimeMessage msg)
        throws BaseClientSideException;

    /**
     * Builds a text message from the strings and sends it with no charset set.
     */
    void sendText(String text, String subject, String to, String from)
        throws BaseClientSideException;

    /**
     * When charset is not null, it is applied to both the text and the subject.
     */
    void sendText(String text, String subject, String to, String from, String charset)
        throws BaseClientSideException;
}
