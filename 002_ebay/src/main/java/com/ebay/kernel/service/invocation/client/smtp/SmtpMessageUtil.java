package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Defines useful methods that makes things easier for SMTP clients. 
 * 
 */
public class SmtpMessageUtil
{
    /**
     * A property-less Session, used here only to build MimeMessage objects.
     */
    private final static Session EMPTY_SESSION = Session.getInstance(new Properties(), null);
    
    /**
     * Creates a MimeMessage with the given parameters
     * 
     * @param text
     *            Text from which message body is created
     * @param subject
     *            Message subject
     * @param toAddressesStr
     *            To address as string            
     * @param fromAddressStr           
     *            From address as String
     * @param charset
     *            Charset to be used in the mime message           
     * @throws BaseClientSideException
     *             Thrown if an error happens
     */
    public static MimeMessage createMimeMessage(String text, String subject, String[] toAddressesStr,
            String fromAddressStr, String charset) throws BaseClientSideException
    {
        try
        {
            // Recipients are checked and parsed before the from address, so a bad recipient is
            // reported first.
            if (toAddressesStr == null || toAddressesStr.length <= 0)
                throw new BaseClientSideException("To address cannot be null or empty", null);

            InternetAddress[] toAddress = getInetAddresses(toAddressesStr);

            if (fromAddressStr == null || fromAddressStr.equals(""))
                throw new BaseClientSideException("From address cannot be null or empty", null);
            
            InternetAddress fromAddress = new InternetAddress(fromAddressStr);
            MimeMessage message = new MimeMessage(EMPTY_SESSION);
            
            if(charset == null){
                message.setText(text);
            }else{
                message.setText(text, charset);
            }
            
            // With a null subject, no Subject header is set.
            if (subject != null) {
                if(charset == null){
                    message.setSubject(subject);
                }else{
                    message.setSubject(subject, charset);
                }            
            }
            
            if (fromAddress != null) {
                message.setFrom(fromAddress);
            }
             
            message.setRecipients(MimeMessage.RecipientType.TO, toAddress);
            return message;
        }catch(MessagingException e){
            // AddressException is a MessagingException, so unparsable addresses also surface as
            // BaseClientSideException.
            throw new BaseClientSideException(e.getMessage(), e);
        }        
    }

    /**
     * Returns the SMTP reply-code, or -1 if it cannot be determined.
     * 
     * @param e
     *          Exception from which to determine reply-code
     */
    public static int getSmtpReplyCode(MessagingException e)
    {
        // The first three characters are read as the reply code. "550 User unknown" gives 550,
        // while "Connection refused" or a message shorter than three characters gives -1.
        String msg = e.getMessage();
        if (msg == null || msg.length() < 3)
            return -1;
        
        try
        {
            return Integer.parseInt(msg.substring(0, 3));
        }
        catch (Exception x)
        {
            return -1;
        }
    }
    

    private static InternetAddress[] getInetAddresses(String[] addressList)throws AddressException
    {
        InternetAddress[] inetAddressList = new InternetAddress[addressList.length];
        int i = 0;
        for (String address : addressList)
        {
            // Produces one address per input string, in the same order. The first unparsable entry
            // throws.
            inetAddressList[i++] = new InternetAddress(address);
        }
        return inetAddressList;
    }
}
