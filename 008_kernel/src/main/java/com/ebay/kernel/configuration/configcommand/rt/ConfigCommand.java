package com.ebay.kernel.configuration.configcommand.rt;

/**
 * A configuration command: one line of a command file dropped for the
 * ConfigCommandListener. ConfigCommandFactory maps the command name to the class
 * (ConfigCommandFactory.properties) and creates a fresh instance through its public
 * no-argument constructor for every command it runs.
 */
public interface ConfigCommand
{
	/**
	 * Runs the command.
	 *
	 * @param commandName the name the command was called by in the command file
	 * @param params the command's parameters as written in the file, e.g. in query-string
	 *        form "id=&lt;category&gt;&amp;attr=value"; empty when none were given
	 * @return the response text, written to the response file
	 * @throws ConfigCommandException when the parameters are wrong or the command fails
	 */
	public String handleConfigCommand(String commandName, String params) throws ConfigCommandException;
}
