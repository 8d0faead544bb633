/*
 * Maps each message key declared in MessageId to its text pattern and exposes the table through
 * getContents. The numbered placeholders in each pattern are filled, in order, from the Args that
 * the code in this package passes when it builds a Message with that key. For example,
 * storeConfigResponse supplies the listener class name, the output file and the exception message,
 * which become {0}, {1} and {2} of UNABLE_TO_STORE_COMMAND_RESPONSE.
 */
package com.ebay.kernel.configuration.configcommand.rt;

import com.ebay.kernel.message.BaseMessageText;

public class MessageText
extends BaseMessageText
{
  /**
   * Each row is a key/pattern pair, and each pattern uses as many placeholders as its callers pass
   * values. For example, COMMAND_NOT_FOUND is built with Args.with(commandName) alone, so its
   * pattern only uses {0}.
   */
  private final static Object[][] m_Contents = {
    { MessageId.COMMAND_NOT_FOUND, "Command {0} was not found." },

    { MessageId.INITIALIZATION_FAILED, "{0}: BootStrap Initialization failed because {1}" },

    { MessageId.NOT_INITIALIZED, "{0} failed in {1} because {2} has not been initialized." },

    { MessageId.FAILED_TO_LOAD_COMMAND, "{0} failed to load command with name {1} because {2}." },

    { MessageId.UNABLE_TO_RENAME_FILE, "Critical Error: {0} failed to rename ConfigCommand file {1} to {2}. Make sure the directory has the correct read/write privileges." },
  
    { MessageId.UNABLE_TO_LOAD_CONFIG_COMMANDS, "Critical Error: failed to load ConfigCommand file {0} because {1}." },

    { MessageId.UNABLE_TO_STORE_COMMAND_RESPONSE, "Critical Error: {0} failed to store Command Response to file {1} because {2}. Make sure the directory has the correct read/write privileges." },
  
    { MessageId.UNABLE_TO_EXECUTE_COMMAND, "Error: {0} failed to execute command {1} with parameters {2} because {3}." },

    { MessageId.COMMAND_EXECUTION_FAILED, "Command: {0} failed to execute because of Exception {1} because {2}." },

    { MessageId.COULD_NOT_HANDLE_NOTIFICATION, "Could not handleNotification because of Exception {0} with message {1}." },

    { MessageId.NO_CATEGORY_ID, "Category {0} does not exist." },

    { MessageId.NO_CATEGORY_ID, "Category {0} does not exist." },

    { MessageId.ATTRIBUTE_UPDATE_SUCCESSFUL, "Set Attributes {0} for Configuration Category ID {1} successfully." },

    { MessageId.CONFIG_COMMAND_FAILED, "Config command {0} failed because of Exception {1} : {2}." },
  
    { MessageId.PARSE_ERROR, "Could not parse command {0} with parameters {1}." },
  
    { MessageId.ATTRIBUTE_UPDATE_FAILED, "Error: Set Attributes {0} for Configuration Category ID {1} failed." },
  
    { MessageId.CONFIG_COMMAND_DIRECTORY_INVALID, "{0} Invalid Config Command Directory: \"{1}\". See the ConfigCommandListener.properties file (perhaps incorrect build parameters were specified?)." },
  
    { MessageId.CONFIG_COMMAND_NOT_FILE, "{0} Critical Error: ConfigCommand File is not a file: \"{1}\"." },
  };


  /**
   * The static array itself is returned, so every caller sees the same rows.
   */
  @Override
  public Object[][] getContents ( ) { return m_Contents; }
}
