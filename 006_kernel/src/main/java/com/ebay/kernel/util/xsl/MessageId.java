/*
 * Defines the string keys for this package's messages; each key is PACKAGE followed by a short
 * suffix, and MessageText pairs each key with its text pattern.
 */
package com.ebay.kernel.util.xsl;

import com.ebay.kernel.message.BaseMessageId;
import com.ebay.kernel.util.JdkUtil;

public interface MessageId extends BaseMessageId {
    /**
     * Ends with a dot, so each appended suffix forms a qualified key.
     */
    public static final String PACKAGE = JdkUtil.forceInit(MessageId.class).getPackage().getName() + ".";

    public static final String ALREADY_INITALIZED = PACKAGE + "AlreadyInitialized";
    public static final String MSXML_INIT_FAILED = PACKAGE + "MsxmlInitFailed";
    public static final String NOT_INITALIZED = PACKAGE + "NotInitialized";
    public static final String SAVE_XML_EXCEPTION = PACKAGE + "SaveXmlException";
    public static final String TRANSFORM_EXCEPTION = PACKAGE + "TransformFailed";
    public static final String TRANSFORM_EXCEPTION_WITH_BAD_XML = PACKAGE + "TransformFailedWithBadXml";
    public static final String TRANSFORM_NOT_LOADED = PACKAGE + "TransformNotLoaded";
    public static final String XSL_TEMPLATE_NOT_FOUND = PACKAGE + "XSLTemplateNotFound";
}
