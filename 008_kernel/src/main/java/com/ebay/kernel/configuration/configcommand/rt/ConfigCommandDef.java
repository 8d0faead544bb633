package com.ebay.kernel.configuration.configcommand.rt;

/**
 * One command read from a command file by ConfigCommandDefLoader: the command's name
 * and its parameter text.
 */
public class ConfigCommandDef
{
	private final String m_commandName;
	private final String m_commandParameters;

	/**
	 * @param commandName the command name, looked up in ConfigCommandFactory.properties
	 * @param commandParameters the parameter text passed to the command, never null
	 */
	public ConfigCommandDef(String commandName, String commandParameters)
	{
		// Stored as given. The loader passes "" rather than null for a line without parameters, so
		// callers need no null check.
		m_commandName = commandName;
		m_commandParameters = commandParameters;
	}

	public String getCommandName()
	{
		return m_commandName;
	}

	public String getCommandParameters()
	{
		return m_commandParameters;
	}
}
