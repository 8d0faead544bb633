package com.ebay.kernel.util.xsl;

import com.ebay.kernel.message.BaseMessageId;
import com.ebay.kernel.util.JdkUtil;

/**
 * Message Id constants for the error messages in the xsl package
 *
 */
public interface MessageId extends BaseMessageId {
    /** Prefix for all MessageIds in the package */
	static final String PACKAGE = JdkUtil.forceInit(MessageId.class)
	                                     .getPackage().getName() + ".";
    
    /** An init method has already been called */
    static final String ALREADY_INITALIZED = PACKAGE + "AlreadyInitialized";

    /** MSXML was unable to initialize the Free-Threaded object model */
    static final String MSXML_INIT_FAILED = PACKAGE + "MsxmlInitFailed";

    /** An init method has to be called. Loader usually */
    static final String NOT_INITALIZED = PACKAGE + "NotInitialized";

    /** An exception occurred while attempting to save a transformation result */
    static final String SAVE_XML_EXCEPTION = PACKAGE + "SaveXmlException";

    /** Unable to transform the document using the given xsl */
    static final String TRANSFORM_EXCEPTION = PACKAGE + "TransformFailed";

    /** Unable to transform the document using the given xsl because of bad xml */
    static final String TRANSFORM_EXCEPTION_WITH_BAD_XML = PACKAGE
            + "TransformFailedWithBadXml";

    /** The given xsl could not be loaded as a transform */
    static final String TRANSFORM_NOT_LOADED = PACKAGE + "TransformNotLoaded";

    /**
     * Unable to transform the document because the xsl template
     * could not be found
     */
    static final String XSL_TEMPLATE_NOT_FOUND = PACKAGE + "XSLTemplateNotFound";

}
