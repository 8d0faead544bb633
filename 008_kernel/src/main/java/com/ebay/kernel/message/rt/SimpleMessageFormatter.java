package com.ebay.kernel.message.rt;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.message.MessageFormatter;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class is a MessageFormatter implementation that takes locale settings
 * into account. Uses the java.util.{@link ResourceBundle} for message lookup.
 * 
 */
public final class SimpleMessageFormatter implements MessageFormatter {

    /**
     * Name of the properties file containing message ids to text mapping.
     * This file should exist for any package that has messages.
     *  <p>
     *  E.g. for a message id of com.ebay.kernel.message.MessageFormatter
     *  the message text resource must exist at 
     *     com/ebay/kernel/message/MessageText.properties
     */
    private static final String RESOURCE_BUNDLE_NAME = "MessageText";
    
    /**
     *  Bundle name used for messages of the base message package instead of
     *  RESOURCE_BUNDLE_NAME.
     */
    
    private static final String BASE_RESOURCE_BUNDLE_NAME = "BaseMessageText";
    
    /**
     *  The package whose messages use BASE_RESOURCE_BUNDLE_NAME.
     */
    private static final String PACKAGE_NAME = "com.ebay.kernel.message";
    
    /**
     *  this is a singleton. This is its one and only instance.
     */
    private static SimpleMessageFormatter m_instance = new SimpleMessageFormatter();

    /**
     * Default locale used when none is given.
     */
    private Locale m_locale = Locale.getDefault();

    private static Logger s_logger = null;

    /**
     * Created on first use, so the logger is only obtained when an error is actually logged.
     */
    private static Logger getLogger() {
        if (s_logger == null) {
            s_logger = Logger.getInstance(SimpleMessageFormatter.class);
        }
        return s_logger;
    }

    /**
     * Singleton access method
     * 
     * @return Singleton instance
     */
    public static SimpleMessageFormatter getInstance() {
        return m_instance;
    }

    /**
     * Returns the language text of this Message object in the default locale.
     * 
     * @param message
     *            the Message
     * @return the text of the Message
     */
    @Override
    public String getText(Message message) {
        return getText(message, m_locale);
    }

    /**
     * Returns the language text of this Message object.
     * 
     * @param message
     *            the Message
     * @param locale
     *            the locale to use; the default locale if null
     * @return the text of the Message, or its id if it cannot be resolved
     */
    @Override
    public String getText(Message message, Locale locale) {
        // A null message yields an empty string rather than an exception.
        if (message == null) {
            return "";
        }

        // Falls back to the default locale captured when the singleton was created. Later changes
        // to the JVM default are not picked up.
        if (locale == null) {
            locale = m_locale;
        }

        String messageId = message.getId();
        // The id is split at its last dot. The part before it selects the bundle, and the whole id
        // is the key. For example, com.ebay.kernel.message.Foo is looked up as key
        // "com.ebay.kernel.message.Foo" in bundle com.ebay.kernel.message.BaseMessageText.
        String packageName = getPackageName(messageId);
        String bundleName = getBundleName(packageName);
        
        String result;
        try {
            // Both getBundle (no bundle found) and getString (no such key) throw
            // MissingResourceException. That is handled below by logging and returning the id.
            ResourceBundle rb = ResourceBundle.getBundle(packageName + '.' + bundleName, locale);
            String formatString = rb.getString(messageId);

            Object[] params = message.getParameters();
            // MessageFormat is applied only when there are parameters. Texts without parameters
            // are returned verbatim, so their quotes and braces are not interpreted as pattern
            // syntax.
            if (params != null && params.length > 0) {
                result = MessageFormat.format(formatString, params);
            } else {
                result = formatString;
            }
        } catch (MissingResourceException mre) {
            getLogger().log(LogLevel.ERROR,"The message you created cannot be resolved to a "
                            + RESOURCE_BUNDLE_NAME
                            + ". Possibly misused Message.<init>. "
                            + "Your messageId '"
                            + messageId
                            + "', bundle "
                            + bundleName
                            + ", package "
                            + packageName
                            + ", locale "
                            + locale
                            + ", exception message '"
                            + mre
                            + "'",false);
            result = message.getId();
        } catch (Exception e) {
            getLogger().log(LogLevel.ERROR,e);
            result = message.getId();
        }

        return result;
    }
    
    /**
     * Return the package name for the Message ID. This implementation is a
     * simple parse.
     * 
     * @param messageId
     * @return java.lang.String
     */
    @Override
    public String getPackageName(String messageId) {
        String packageName = "";
        // Both a null id and an id without a dot produce an empty package name.
        if (messageId == null) {
            return packageName;
        }
        
        int lastIndex = messageId.lastIndexOf(".");
        if (lastIndex >= 0) {
            packageName = messageId.substring(0, lastIndex);
        }
        
        return packageName;
    }

    /**
     * Return the message bundle name given the package in which the message is defined.
     * The default is RESOURCE_BUNDLE_NAME; for PACKAGE_NAME it is BASE_RESOURCE_BUNDLE_NAME.
     * @param packageName
     * @return resource bundle name
     */
    private String getBundleName(String packageName) {
        // Matched case-insensitively, so any casing of the base package selects the base bundle.
        if(packageName.equalsIgnoreCase(PACKAGE_NAME)){
            return BASE_RESOURCE_BUNDLE_NAME;
        }
        return RESOURCE_BUNDLE_NAME;
    }
    
}
