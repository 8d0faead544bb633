package com.ebay.kernel.configuration;

import com.ebay.kernel.message.BaseMessageId;

/**
 * Message IDs used by configuration code.
 * These IDs are merely useful mappings from the message ID to a localized message.
 */
public interface MessageId extends BaseMessageId
{
    /**
     * Every id is prefixed with this package name plus a dot, so the ids stay distinct from those
     * of other packages that share BaseMessageId.
     */
    String PACKAGE = MessageId.class.getPackage().getName() + ".";
    String CONFIG_PROP_FAILED = PACKAGE + "ConfigPropFailed";
    String MALFORMED_URL = PACKAGE + "MalformedURL";
    String NULL_FILE = PACKAGE + "NullFile";
    String NOT_A_FILE = PACKAGE + "NotAFile";
    String NULL_DIRECTORY = PACKAGE + "NullDirectory";
    String DOES_NOT_EXIST = PACKAGE + "DoesNotExist";
    String NOT_A_DIRECTORY = PACKAGE + "NotADirectory";
    String GET_INSTANCE_FAILURE = PACKAGE + "GetInstanceFailure";
    String CANNOT_READ_FILE = PACKAGE + "CannotReadFile";
    String CANNOT_READ_DIRECTORY = PACKAGE + "CannotReadDirectory";
    /**
     * The stored key spells "Initialzier"; lookups must use this constant rather than retyping the
     * text.
     */
    String INITIALIZER_FAILED = PACKAGE + "InitialzierFailed";    
}
