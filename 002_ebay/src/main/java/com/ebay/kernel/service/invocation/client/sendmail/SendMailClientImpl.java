/*
 * Turns MIME messages into sendmail queue files written to directories taken from the
 * configuration bean. Every send path ends in send(message, addresses), which notifies the
 * registered handlers before delivery. It then validates the message, adds any missing TO
 * recipients and hands the message to a new SendMailQueueFileGenerator. Handlers are told of
 * success, or of a MessagingException before it is rethrown wrapped. sendText builds a message and
 * goes through send(message), which collects the recipients. A listener on the FILE_DIRS property
 * swaps the directory list in place, so later sends use the new directories.
 */
package com.ebay.kernel.service.invocation.client.sendmail;

import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;
import com.ebay.kernel.service.invocation.client.smtp.SmtpSvcInvocationHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMailClientImpl implements SendMailClient {

    /**
     * Built with empty properties and shared by every message that createMimeMessage builds.
     */
    private static final Session EMPTY_SESSION =
        Session.getInstance(new Properties(), null);
    protected SendMailSvcInvocationClientConfig m_sendMailConfigBean;

    /**
     * Shared by every queue file generator, so consecutive sends rotate through the directories in
     * turn.
     */
    private DirectoryUtility m_qdirectory;

    /**
     * A plain ArrayList with no locking of its own; registerHandler keeps out null and equal
     * duplicates.
     */
    private List<SendMailSvcInvocationHandler> handlers
        = new ArrayList<SendMailSvcInvocationHandler>();

    /**
     * Created lazily by getLogger on first use.
     */
    private static Logger s_logger = null;

    public SendMailClientImpl(SendMailSvcInvocationClientConfig sendMailConfigBean)
        throws BaseClientSideException
    {
        m_sendMailConfigBean = sendMailConfigBean;

        addPropertyChangeListener
            (SendMailSvcInvocationClientConfig.FILE_DIRS, m_sendMailConfigBean);

        String dirs = m_sendMailConfigBean.getFileDirs();
        try {
            // validateDirs needs each comma-separated entry to be an existing, writable directory.
            // Its IOException is wrapped here, but the IllegalArgumentException for a null or
            // blank value is not caught.
            m_qdirectory = new DirectoryUtility(dirs);
        } catch(IOException ioe) {
            throw new BaseClientSideException("Exception Occured while processing the directory.", ioe);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHandler(SmtpSvcInvocationHandler handler)
    {
        // The cast throws ClassCastException for a handler that is not a
        // SendMailSvcInvocationHandler.
        if (handler != null && !handlers.contains(handler)) {
            handlers.add((SendMailSvcInvocationHandler)handler);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removehandler(SmtpSvcInvocationHandler handler)
    {
        handlers.remove(handler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SendMailSvcInvocationHandler> getHandlers()
    {
        // Returns the list itself, so a caller's changes affect which handlers are notified.
        return handlers;
    }

    public void send(MimeMessage message, InternetAddress[] toAddresses)
            throws BaseClientSideException {
        // Runs before validation, so handlers also see messages that are about to be rejected;
        // those then reach onFailure.
        onPreDelivery(message, toAddresses);
        try {
            validateMimeMessage(message, toAddresses);
            Address[] existing = message.getAllRecipients();
            // Example: the message already has a@x as CC and toAddresses is {a@x, b@y}. Only b@y
            // is added as TO, and a@x is not duplicated.
            List<Address> known = existing == null
                ? new ArrayList<Address>() : Arrays.asList(existing);
            for (InternetAddress addr : toAddresses) {
                if (!known.contains(addr)) {
                    message.addRecipient(MimeMessage.RecipientType.TO, addr);
                }
            }
            // Queue files are written for the addresses passed in, not for every recipient on the
            // message.
            SendMailQueueFileGenerator queue = new SendMailQueueFileGenerator(m_qdirectory);
            queue.createQueueFiles(message, toAddresses);
            onSuccess(message, toAddresses);
        } catch (MessagingException e) {
            // Only a MessagingException reaches the handlers' onException; any other exception
            // from createQueueFiles propagates without it.
            onFailure(message, toAddresses, e);
            throw new BaseClientSideException("Unable to generate sendmail files", e);
        }
    }
    public void send(MimeMessage message)
        throws BaseClientSideException 
    {
        
        InternetAddress[] toAddresses = null;

        try {
            // Collects TO, CC and BCC. When there are none, toAddresses stays null and send
            // rejects the message in validation.
            // With more than one recipient type javax.mail returns a plain Address[], so the
            // addresses are copied rather than cast.
            Address[] recipients = message.getAllRecipients();
            if(recipients != null)
                toAddresses = Arrays.copyOf(recipients, recipients.length, InternetAddress[].class);
        } catch (MessagingException e) {
            throw new BaseClientSideException(e.getMessage(), e);
        }

        // When the message has no recipients, toAddresses is null. Handlers are then called with
        // null, and validation fails with the TO message.
        send(message, toAddresses);
    }

    public void sendText(String text, String subject, String toAddressStr, String fromAddressStr)
            throws BaseClientSideException {
        // Casting null picks the five-argument overload. With a null charset, createMimeMessage
        // uses the setText and setSubject forms that take no charset.
        sendText(text, subject, toAddressStr, fromAddressStr, (String)null);
    }

    public void sendText(String text, String subject, String toAddressStr,
            String fromAddressStr, String charset) throws BaseClientSideException {

        MimeMessage message = createMimeMessage(text, subject, toAddressStr,
            fromAddressStr, charset);
        // A null or empty toAddressStr leaves the message without recipients, so send rejects it
        // in validation.
        send(message);
    }

    private void onPreDelivery(MimeMessage msg, InternetAddress[] toAddr) {
        for(SendMailSvcInvocationHandler svcHandler:handlers) {
            svcHandler.preDelivery(msg, toAddr);
        }    
    }

    private void onSuccess(MimeMessage msg, InternetAddress[] toAddr) {
        for(SendMailSvcInvocationHandler svcHandler:handlers) {
            svcHandler.onSuccess(msg, toAddr);
        }                
    }

    private void onFailure(MimeMessage msg, InternetAddress[] toAddr, Throwable exception) {
        for(SendMailSvcInvocationHandler svcHandler:handlers) {
            svcHandler.onException(msg, toAddr, exception);
        }        
    }

    private void validateMimeMessage(MimeMessage msg, InternetAddress[] toAddr)
        throws MessagingException 
    {
        // The checks run in order and report only the first failure found.
        if (msg == null) {
            throw new MessagingException("MimeMessage cannot be null.");
        } else if ((msg.getFrom()==null) || (msg.getFrom().length==0)) {
            throw new MessagingException("FROM address cannot be null or empty.");
        } else if((toAddr==null) || (toAddr.length==0)) {
            throw new MessagingException("TO address cannot be null or empty.");
        }
    }

    private MimeMessage createMimeMessage(final String text, String subject, String toAddressesStr,
                                          String fromAddressStr, String charset)
        throws BaseClientSideException
    {
        try {
    
            InternetAddress fromAddress = null;
            
            // A null sender leaves From unset, so validation later rejects the message. A
            // malformed one throws an AddressException, which the catch below wraps.
            if (fromAddressStr != null)
                fromAddress = new InternetAddress(fromAddressStr);
            
            // toAddressesStr holds comma separated recipients
            InternetAddress[] toAddress = null;
            int cnt = 0;
            if(toAddressesStr != null && toAddressesStr.length() != 0) {
                // Example: "a@x,b@y" gives no = 2, and the loop fills toAddress[0] and
                // toAddress[1]. A single entry is parsed from the whole string.
                int no = toAddressesStr.split(",").length;
                toAddress = new InternetAddress[no];
                if(no <= 1) {
                    toAddress[cnt] = new InternetAddress(toAddressesStr);
                } else {
                    for(String addr:toAddressesStr.split(",")) {
                        toAddress[cnt] = new InternetAddress(addr);
                        cnt++;
                    }
                }
            }

            // setText sets a text/plain body.
            MimeMessage message = new MimeMessage(EMPTY_SESSION);

            if (charset==null)
                message.setText(text);
            else
                message.setText(text, charset);
            
            if (subject!=null) {
                if (charset==null)
                    message.setSubject(subject);
                else
                    message.setSubject(subject, charset);
            }
            
            if (fromAddress!=null)
                message.setFrom(fromAddress);
            
            // All parsed recipients go in as TO; no CC or BCC is set here.
            if (toAddress!=null)
                message.setRecipients(MimeMessage.RecipientType.TO, toAddress);
            
            return message;
    
        } 
        catch(MessagingException e) {
            throw new BaseClientSideException(e.getMessage(), e);
        }
    }

    private void addPropertyChangeListener(BeanPropertyInfo property, 
                                           SendMailSvcInvocationClientConfig mailConfigBean)
    {
        mailConfigBean.addPropertyChangeListener(property, 
                                                 new PropertyChangeListener() 
                                                 {
                                                    public void propertyChange(PropertyChangeEvent evt) 
                                                    {
                                                        // When validation of the new value fails, setDirs
                                                        // throws before replacing the directory array. The
                                                        // error is only logged, and the previous directories
                                                        // stay in use.
                                                        String newDirValue = (String)evt.getNewValue();
                                                        try {
                                                            m_qdirectory.setDirectory(newDirValue);
                                                        }catch(Exception e) {
                                                            getLogger().log(LogLevel.ERROR, e.getMessage());
                                                        }
                                                    }
                                                 });
    }
    
    private static Logger getLogger() 
    {
        // There is no locking, so two first calls at once may each fetch an instance, and the
        // later assignment wins.
        if(s_logger == null) 
            s_logger = Logger.getInstance(SendMailClientImpl.class);
    
        return s_logger;
    }
}
