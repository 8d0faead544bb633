/*
 * Pairs each MessageId key with its text pattern, and the numbered slots line up with the
 * arguments callers pass. For example, TRANSFORM_NOT_LOADED built from a file name and a reason
 * puts the name in {0} and the reason in {1}.
 */
package com.ebay.kernel.util.xsl;

import com.ebay.kernel.message.BaseMessageText;

public class MessageText extends BaseMessageText {

    private static final Object[][] m_Contents = {
        { MessageId.ALREADY_INITALIZED, "already initialized class {0}" },
        { MessageId.MSXML_INIT_FAILED, "MSXML initialization failed: {0}" },
        { MessageId.NOT_INITALIZED, "class {0} not initialized"},
        { MessageId.SAVE_XML_EXCEPTION, "saving to file {0} had exception {1} with message: {2}" },
        { MessageId.TRANSFORM_EXCEPTION, "Transform {0} had exception {1} with message: {2}" },
        { MessageId.TRANSFORM_EXCEPTION_WITH_BAD_XML, "{0} XML Saved to {1}"},
        { MessageId.TRANSFORM_NOT_LOADED, "Could not load transform {0} because {1}" },
        { MessageId.XSL_TEMPLATE_NOT_FOUND, "XSL Template {0} not found"}
    };

    @Override
    public Object[][] getContents() {
        // Returns the shared table itself rather than a copy.
        return m_Contents;
    }
}
