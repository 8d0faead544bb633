package com.ebay.kernel.configuration.configcommand.rt;

import com.ebay.kernel.message.BaseMessageId;

/**
 * Each key is the package name plus a suffix, e.g.
 * "com.ebay.kernel.configuration.configcommand.rt.CommandNotFound". MessageText looks patterns up
 * by these exact strings, so a key and its text row must change together, spelling included.
 */
public interface MessageId
extends BaseMessageId
{
  // Message package constant
  static final String PACKAGE = MessageId.class.getPackage().getName() + '.';

  /** Message Key */
  static final String COMMAND_NOT_FOUND = PACKAGE + "CommandNotFound";

  /** Message Key */
  static final String INITIALIZATION_FAILED = PACKAGE + "InitializationFailed";

  /** Message Key */
  static final String NOT_INITIALIZED = PACKAGE + "NotInitialized";

  /** Message Key */
  static final String FAILED_TO_LOAD_COMMAND = PACKAGE + "FailedToLoadCommand";

  /** Message Key */
  static final String UNABLE_TO_RENAME_FILE = PACKAGE + "UnableToRenameFile";

  /** Message Key */
  static final String UNABLE_TO_LOAD_CONFIG_COMMANDS = PACKAGE + "UnableToLoadConfigCommands";

  /** Message Key */
  static final String UNABLE_TO_STORE_COMMAND_RESPONSE = PACKAGE + "UnableToStoreCommandResponse";

  /** Message Key */
  static final String UNABLE_TO_EXECUTE_COMMAND = PACKAGE + "UnableToExecuteCommand";

  /** Message Key */
  static final String COMMAND_EXECUTION_FAILED = PACKAGE + "CommandExecutionFailed";

  /** Message Key */
  static final String COULD_NOT_HANDLE_NOTIFICATION = PACKAGE + "CouldNotHandleNotification";

  /** Message Key */
  static final String NO_CATEGORY_ID = PACKAGE + "NoCagegoryId";

  /** Message Key */
  static final String ATTRIBUTE_UPDATE_SUCCESSFUL = PACKAGE + "AttributeUpdateSuccessful";
  
  /** Message Key */
  static final String CONFIG_COMMAND_FAILED = PACKAGE + "ConfigCommandFailed";

  /** Message Key */
  static final String PARSE_ERROR = PACKAGE + "ParseError";
  
  /** Message Key */
  static final String ATTRIBUTE_UPDATE_FAILED = PACKAGE + "AttributeUpdateFailed";
  
  /** Message Key */
  static final String CONFIG_COMMAND_DIRECTORY_INVALID = PACKAGE + "ConfigCommandDirectoryInvalid";
  
  /** Message Key */
  static final String CONFIG_COMMAND_NOT_FILE = PACKAGE + "ConfigCommandNotFile";
  
}
