/*
 * Message key constants for XSL transform errors, each built as a short name prefixed by this
 * package's name.
 */
package com.ebay.kernel.util.xsl;

import com.ebay.kernel.message.BaseMessageId;

public interface MessageId extends BaseMessageId
{
    /**
     * The package name plus a trailing dot gives "com.ebay.kernel.util.xsl.", so
     * TRANSFORM_NOT_LOADED becomes "com.ebay.kernel.util.xsl.TransformNotLoaded".
     */
    String PACKAGE = MessageId.class.getPackage().getName() + '.';

    String ALREADY_INITALIZED = PACKAGE + "AlreadyInitialized";
    String MSXML_INIT_FAILED = PACKAGE + "MsxmlInitFailed";
    String NOT_INITALIZED = PACKAGE + "NotInitialized";
    String SAVE_XML_EXCEPTION = PACKAGE + "SaveXmlException";
    String TRANSFORM_EXCEPTION = PACKAGE + "TransformFailed";
    String TRANSFORM_EXCEPTION_WITH_BAD_XML = PACKAGE + "TransformFailedWithBadXml";
    String TRANSFORM_NOT_LOADED = PACKAGE + "TransformNotLoaded";
    String XSL_TEMPLATE_NOT_FOUND = PACKAGE + "XSLTemplateNotFound";
}
