package com.ebay.kernel.configuration.configcommand.rt;

import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.resource.ResourceUtil;

import java.io.IOException;
import java.util.Map;

/**
 * ConfigCommandFactory is used to load ConfigCommand for processing.
 * The mapping of command names to command classes is read from
 * ConfigCommandFactory.properties.
 */
public class ConfigCommandFactory
{
	/**
	 * Created eagerly when the class loads, so a missing properties resource fails class
	 * initialization with an InitializationException rather than failing later at lookup time.
	 */
	private static ConfigCommandFactory m_Singleton = new ConfigCommandFactory();
	private Map m_commandRegistry = null;
	
	/**
	 * Instantiate this object.
	 */
	private ConfigCommandFactory()
	{
		//
		// Initialize by reading config command class mapping
		//
		try
		{
			// The properties map command names to class names; this is the only place the registry
			// is filled, and it is never reloaded afterwards.
			m_commandRegistry = ResourceUtil.getResourceAsProperties("config/ukernelcore", "ConfigCommandFactory.properties");
		}
		catch(IOException ex)
		{
			Message complaint = new Message(MessageId.INITIALIZATION_FAILED,
					Args.with(ConfigCommandFactory.class.getName(), ex.getMessage()));
			throw new InitializationException(complaint, ex);
		}
	}
	/**
	 * Obtain a reference to the factory
	 * @return a reference to the ConfigCommandFactory
	 */
	public static ConfigCommandFactory getInstance()
	{
		return m_Singleton;
	}
	/**
	 * Load a ConfigCommand for processing.
	 * @param commandName name of the command
	 * @return the handler
	 */
	public ConfigCommand loadConfigCommand(String commandName) throws CommandNotFoundException, CouldNotLoadCommandException
	{
		String commandClass = lookupCommandClass(commandName);
		if ( commandClass != null )
		{
			try
			{
				//
				// Trim off the command class just in case
				//
				commandClass = commandClass.trim();
				// Each call loads the class by name and creates a fresh instance through its
				// no-argument constructor, so commands are not shared between calls. A class that
				// is missing, not public or not a ConfigCommand ends up in the catch below.
				ConfigCommand configCommand = (ConfigCommand) getClass().getClassLoader().loadClass(commandClass).newInstance();
				return configCommand;
			}
			catch(Exception ex)
			{
				Message complaint = 
					new Message(MessageId.FAILED_TO_LOAD_COMMAND,
							    Args.with(ConfigCommandFactory.class.getName(), commandName, ex.getMessage()));
				// Every load or instantiation failure is wrapped, so callers only need to tell
				// "unknown name" apart from "known but unloadable".
				throw new CouldNotLoadCommandException(complaint, ex, commandName);
			}
		}
		else
		{
			//
			// The command registry does not contain the needed command
			//
			Message complaint = new Message(MessageId.COMMAND_NOT_FOUND,
								   Args.with(commandName));
			throw new CommandNotFoundException(complaint, commandName);
		}
	}
	
	/**
	 * Return the class name for a particular config command
	 *
	 * @return the class name resident in the registry, or
	 * null if the registry does not have this command
	 */
	private String lookupCommandClass(String commandName)
	{
		String commandClassName = null;
		// The constructor either sets the registry or throws, so this branch only guards against
		// use during a failed initialization.
		if ( m_commandRegistry == null )
		{
			Message complaint = new Message(MessageId.NOT_INITIALIZED,
										Args.with(ConfigCommandFactory.class.getName(),
								  				"lookupCommandClass",
												"m_commandRegistry"));
			throw new InitializationException(complaint);
		}
		
		Object commandClassObj = m_commandRegistry.get(commandName);
		// An unknown name is logged here and returned as null; loadConfigCommand then turns it
		// into CommandNotFoundException, so the error is logged twice.
		if ( commandClassObj == null )
		{
			Logger logger = Logger.getInstance(ConfigCommandFactory.class);
			Message complaint = new Message(MessageId.COMMAND_NOT_FOUND,
					   Args.with(commandName));
			logger.log(LogLevel.ERROR, complaint);
			return null;
		}
		else
		{
			// Values read from a properties resource are strings, so this cast holds for every
			// entry the registry can contain.
			commandClassName = (String) commandClassObj;
			//
			// Trim off any stray spaces
			//
			commandClassName = commandClassName.trim();
			return commandClassName;
		}
	}
}
