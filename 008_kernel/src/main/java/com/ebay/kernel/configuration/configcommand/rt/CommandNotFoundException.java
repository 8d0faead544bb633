package com.ebay.kernel.configuration.configcommand.rt;

import com.ebay.kernel.message.Message;

/**
 * Exception thrown when ConfigCommandFactory has no class for a command name.
 */
public class CommandNotFoundException extends ConfigCommandException
{
	private static final long serialVersionUID = 1L;

	private String m_commandName = null;

	/**
	 * The listener catches this, logs COMMAND_NOT_FOUND and writes a failed line for the
	 * command.
	 *
	 * @param message what went wrong
	 * @param commandName the unknown command name
	 */
	public CommandNotFoundException(Message message, String commandName)
	{
		super(message);
		// Kept beside the Message the superclass holds, so the unknown name stays apart from the
		// message text.
		m_commandName = commandName;
	}
}
