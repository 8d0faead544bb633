package com.ebay.configuration.console;

import javax.servlet.http.HttpServletRequest;

/**
 * A slot of the console page whose text is supplied at request time. Place holders are
 * registered by type in {@link PlaceHolderRegistry} ("HeaderPH" for the page header line,
 * "UserMessage" for a message to the user), and every console page writes their text into its
 * root element.
 */
public interface PlaceHolder
{
    /**
     * @param request the console request being answered
     * @return the text to show, or null to show nothing
     */
    String getContent(HttpServletRequest request);
}
