package com.ebay.kernel.configuration.configcommand.rt;

import com.ebay.kernel.message.BaseMessageId;

/**
 * Message IDs are used to uniquely identify messages with static and dynamic text.
 * The group of constants here should be unique within this module group
 *
 */
public interface MessageId extends BaseMessageId
{
    // Prefix for all message IDs
    String PACKAGE = MessageId.class.getPackage().getName()+".";

    //
    // Warning and Error message constants go here
    //
    String COMMAND_NOT_FOUND = PACKAGE + "CommandNotFound";
    /**
     * Each id is the package name plus a suffix, so every id stays unique across modules that
     * share BaseMessageId.
     */
    String INITIALIZATION_FAILED = PACKAGE + "InitializationFailed";
    String NOT_INITIALIZED = PACKAGE + "NotInitialized";
    String FAILED_TO_LOAD_COMMAND = PACKAGE + "FailedToLoadCommand";
    /**
     * This constant and several below are not referenced by the classes in this package, but they
     * keep their ids so message resources stay matched.
     */
    String UNABLE_TO_RENAME_FILE = PACKAGE + "UnableToRenameFile";
    String UNABLE_TO_LOAD_CONFIG_COMMANDS = PACKAGE + "UnableToLoadConfigCommands";
    String UNABLE_TO_STORE_COMMAND_RESPONSE = PACKAGE + "UnableToStoreCommandResponse";
    String UNABLE_TO_EXECUTE_COMMAND = PACKAGE + "UnableToExecuteCommand";
    String COMMAND_EXECUTION_FAILED = PACKAGE + "CommandExecutionFailed";
    String COULD_NOT_HANDLE_NOTIFICATION = PACKAGE + "CouldNotHandleNotification";
    /**
     * The suffix spelling "NoCagegoryId" is the actual key; any message resource must use it
     * exactly as written.
     */
    String NO_CATEGORY_ID = PACKAGE + "NoCagegoryId";
    String ATTRIBUTE_UPDATE_SUCCESSFUL = PACKAGE + "AttributeUpdateSuccessful";
    String CONFIG_COMMAND_FAILED = PACKAGE + "ConfigCommandFailed";
    String PARSE_ERROR = PACKAGE + "ParseError";
    String ATTRIBUTE_UPDATE_FAILED = PACKAGE + "AttributeUpdateFailed";
    String CONFIG_COMMAND_DIRECTORY_INVALID = PACKAGE + "ConfigCommandDirectoryInvalid";
    String CONFIG_COMMAND_NOT_FILE = PACKAGE + "ConfigCommandNotFile";
}
