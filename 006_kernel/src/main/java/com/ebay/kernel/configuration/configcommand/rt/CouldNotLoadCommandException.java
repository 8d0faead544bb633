package com.ebay.kernel.configuration.configcommand.rt;

import com.ebay.kernel.message.Message;

/**
 * Exception thrown when ConfigCommandFactory is unable to load a command.
 */
public class CouldNotLoadCommandException extends ConfigCommandException {
    private String m_commandName = null;
    
    /**
     * The listener catches this, logs FAILED_TO_LOAD_COMMAND and writes a failed line for the
     * command.
     */
    public CouldNotLoadCommandException(Message  message, 
        Throwable    cause, String commandName) {
	    super(message, cause);
        m_commandName = commandName;
    }
}
