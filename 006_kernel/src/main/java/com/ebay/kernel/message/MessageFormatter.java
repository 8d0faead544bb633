package com.ebay.kernel.message;

import java.util.Locale;

/**
 * Turns a {@link Message} (an id and its arguments) into language text. The
 * implementation is obtained from {@link MessageFormatterFactory}.
 */
public interface MessageFormatter {

    /**
     * @param message the Message
     * @return the text of the Message in the default locale
     */
    public String getText(Message message);

    /**
     * @param message the Message
     * @param locale the locale of the text
     * @return the text of the Message in the given locale
     */
    public String getText(Message message, Locale locale);

    /**
     * @param messageId a message id such as <code>com.ebay.kernel.util.xsl.TransformFailed</code>
     * @return the package part of the id, which names the package holding its message text
     */
    public String getPackageName(String messageId);
}
