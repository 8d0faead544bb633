package com.ebay.kernel.configuration.configcommand.rt;

import com.ebay.kernel.configuration.ConfigurationListener;
import com.ebay.kernel.configuration.configcommand.ConfigCommandProcessor;
import com.ebay.kernel.configuration.configcommand.ConfigCommandProcessorFactory;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.resource.ResourceUtil;
import com.ebay.kernel.util.PlatformUtils;
import com.ebay.kernel.util.RopeBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.management.Notification;

/**
 * Config command listener implementation and dispatcher
 *
 */
public class ConfigCommandListener implements ConfigurationListener, ConfigCommandProcessor
{
    private final static String CONFIG_COMMAND_FILE_WINDOWS = "CONFIG_COMMAND_FILE_WINDOWS";
    private final static String CONFIG_COMMAND_FILE_SOLARIS = "CONFIG_COMMAND_FILE_SOLARIS";
    private URL m_configFileURL; 
    // lazily created by getLogger()
    private Logger m_Logger;
    /**
     * The static block below needs this field, so it has to be declared before it; static
     * initializers run in source order.
     */
    private static ConfigCommandListener s_Singleton = new ConfigCommandListener();
	private boolean m_waitingForDeferredDispatch = false;
	private boolean m_shouldDeferDispatch = false;
    private boolean m_initialized = false;
	private Object m_deferredDispatchLock = new Object();
    private boolean m_enabled = false;

    static {
        // register the ConfigCommandProcessor in static initializer so it just works
        ConfigCommandProcessorFactory.registerProcessor(s_Singleton);
    }

    private ConfigCommandListener()
    {
    }

    /**
     * initialization code should call this to register the static class; actual initialization
     * takes place via the init() method.
     */
    static void registerInstance()
    {
        // Calling getInstance only forces the class to load, which runs the static processor
        // registration.
        getInstance();
    }

    public static URL getConfigFileURL()
    {
        try
		{
			Properties properties = ResourceUtil.getResourceAsProperties("config/ukernelcore", "ConfigCommandListener.properties");
			String configFileURLString = null;
			// Any Unix platform uses the SOLARIS key; every other platform uses the WINDOWS key.
			if ( PlatformUtils.isUnix() )
			{
				configFileURLString = properties.getProperty(CONFIG_COMMAND_FILE_SOLARIS);
			}
			else
			{
				configFileURLString = properties.getProperty(CONFIG_COMMAND_FILE_WINDOWS);
			}
			if ( configFileURLString == null )
			{
				Message complaint = new Message(MessageId.INITIALIZATION_FAILED,
						Args.with(ConfigCommandListener.class.getName(),
								"Resource is not properly defined"));
				throw new InitializationException(complaint);
			}

          	// 
          	// Handle absolute reference
          	//
          	if (configFileURLString.startsWith("file:/"))
        	{
          		return new URL(configFileURLString);
        	}
          		
          	//
          	// Get the relative reference in config root. If 
          	// the configuration root is not set yet, we don't want to 
          	// cause the system to fail
          	//
          	URL configRoot = RuntimeContext.getConfigRoot();
          	if (configRoot == null)
          	{
          		// A null return means "not yet known": init logs an error and handleNotification
          		// then skips every poll, without failing.
          		return null;
          	}
          	else
          	{
          		return new URL(configRoot, configFileURLString);
          	}
			
		}
		catch(InitializationException e)
		{
			// Rethrown so that the branch below does not wrap an InitializationException inside
			// another one.
			throw e;
		}
		catch(Exception ex)
		{
			Message complaint = new Message(MessageId.INITIALIZATION_FAILED,
						Args.with(ConfigCommandListener.class.getName(), ex.getMessage()));
			throw new InitializationException(complaint, ex);
		}
    }

    /**
     * Initialize the config command listener. does not do anything unless enabled
     */
    void init(boolean enabled)
    {
        try
        {
            m_enabled = enabled;
            if ( ! m_enabled )
            {
                return;
            }
            //
            // Lookup the file url for the config command listener
            //
            m_configFileURL = getConfigFileURL();
            if ( m_configFileURL != null )
            {
                //
                // Check whether the directory of the config command file exists; a missing
                // directory is only reported, so it can be set up after the system runs.
                //
                File configFileDirectory = new File(new File(m_configFileURL.getFile()).getParent());
                if ( ( configFileDirectory == null ) || ( configFileDirectory.exists() == false ) )
                {
                    Message complaint = new Message(MessageId.CONFIG_COMMAND_DIRECTORY_INVALID,
                            Args.with(ConfigCommandListener.class.getName(),
                                    configFileDirectory + ""));
                    // log warning but allow initialization to proceed
                    Logger.getInstance(ConfigCommandListener.class).log(LogLevel.WARN, complaint);
                }
            }
            else
            {
                getLogger().log(LogLevel.ERROR,
                        "ConfigCommandListener has not been properly initialized due to unset config root");
            }
            // Set even when the URL is null, which allows waitForFirstCategoryDispatch and keeps
            // handleNotification from logging the not-initialized error on every poll.
            m_initialized = true;
        }
        catch(InitializationException e) {
            throw e;
        }
        catch(Exception ex) {
            Message complaint = new Message(MessageId.INITIALIZATION_FAILED,
                    Args.with(ConfigCommandListener.class.getName(), ex.getMessage()));
            throw new InitializationException(complaint, ex);
        }
    }
    
	/**
	 * Defer dispatching of notifications until <code>waitForFirstCategoryDispatch</code> is called.
	 * Must be called before the listener is initialized.<br>
	 * Example calling sequence:
	 * <code>
     * ConfigCommandListener.getInstance().setCategoryDeferredDispatch(categoryId);
     * ConfigCategory runtimeConfig = ConfigurationManager.getConfiguration(<some_name>);
     * ConfigCommandListener.getInstance().waitForFirstCategoryDispatch(categoryId);
     * </code>
	 * @param categoryId the category id
	 */
	public void setCategoryDeferredDispatch(String categoryId) {
        // Deferral has to be armed before init, because once init has run timer polls may already
        // be dispatching.
        if ( m_initialized )
        {
			Message complaint = new Message(MessageId.INITIALIZATION_FAILED,
					Args.with(ConfigCommandListener.class.getName(),
							  "Attempt to call setCategoryDeferredDispatch after ConfigCommandListener has been called for initializtion with category: "
							  	+ categoryId + " - you must call this before initialization runs."));
			throw new InitializationException(complaint);
        }
		
		m_waitingForDeferredDispatch = true;
		m_shouldDeferDispatch = true;
	}
	
	/**
	 * This method will block the calling thread and wait until a deferred dispatch has occurred.<br>
	 * The <code>setCategoryDeferredDispatch</code> must be called before the listener is initialized.
	 * Example calling sequence:
	 * <code>
     * ConfigCommandListener.getInstance().setCategoryDeferredDispatch(categoryId);
     * ConfigCategory runtimeConfig = ConfigurationManager.getConfiguration(<some_name>);
     * ConfigCommandListener.getInstance().waitForFirstCategoryDispatch(categoryId);
     * </code>
	 */
	public void waitForFirstCategoryDispatch(String categoryId) {
        // A disabled listener never dispatches, so waiting would block forever; it returns
        // instead.
        if ( ! m_enabled )
        {
            return;
        }
        if ( ! m_initialized )
        {
            Message complaint = new Message(MessageId.INITIALIZATION_FAILED,
                    Args.with(ConfigCommandListener.class.getName(),
                              "Attempt to call waitForFirstCategoryDispatch before ConfigCommandListener has been called for initializtion with category: "
                                + categoryId + " - you must call this after initialization runs."));
            throw new InitializationException(complaint);
        }
		
		if (m_waitingForDeferredDispatch) {
			synchronized (m_deferredDispatchLock) {
				// Releasing the deferral inside the lock lets the next timer poll dispatch and
				// then call notifyDidDispatch.
				m_shouldDeferDispatch = false;
				
				// The loop guards against spurious wakeups. Interrupts are swallowed, so only a
				// dispatch ends the wait.
				while (m_waitingForDeferredDispatch) {
					try {
						m_deferredDispatchLock.wait();
					} catch (InterruptedException ex) {
						// do nothing
					}
				}
			}
		}
	}
	
	/**
	 * Notify any waiting threads that a notify has been processed
	 */
	private void notifyDidDispatch() {
		// The unsynchronized check skips the lock in the normal case where no deferral was ever
		// requested.
		if (m_waitingForDeferredDispatch) {
			synchronized (m_deferredDispatchLock) {
				m_waitingForDeferredDispatch = false;
				m_deferredDispatchLock.notifyAll();
			}
		}
	}
			

    public static ConfigCommandListener getInstance()
    {
        return s_Singleton;
    }

    public void handleNotification(Notification notif, Object handback)
    {
    	try
    	{
    		Logger logger = getLogger();
			if ( m_configFileURL == null )
			{
				// A null URL after init means the config root was unset, which init has already
				// reported, so only a poll before init is logged.
				if (!m_initialized) {
					Message complaint = new Message(MessageId.NOT_INITIALIZED,
												Args.with(ConfigCommandListener.class.getName(),
										  				"handleNotification",
														"configFileURL"));
					logger.log(LogLevel.ERROR, complaint);
				} else if (!m_shouldDeferDispatch) {
					// Nothing can be polled, so a thread waiting for the first dispatch is released.
					notifyDidDispatch();
				}
				return;
			}
	
			//
			// Check whether if the file exists, if it does, handle the file notification
			//
			String filePath = m_configFileURL.getFile();
	
			File configFile = new File(filePath);
			
			//
			// Should we defer dispatch?
			//
			if (!m_shouldDeferDispatch) {
				// Handle screen output for the polling and processing
                if (logger.isLogEnabled(LogLevel.FINEST))
                {
                    logger.finest(getClass().getName() + ": " + "polling for existence of " + filePath);
                }
	
				// A missing file is the normal idle case. notifyDidDispatch still runs, so a
				// waiting thread is released after the first poll whether or not a file was
				// present.
				if ( configFile.exists() )
				{
					if (configFile.isFile()) {
						processNotification(configFile);
					} else {
						Message complaint = new Message(MessageId.CONFIG_COMMAND_NOT_FILE,
								Args.with(this.getClass().getName(), configFile + ""));
						logger.log(LogLevel.ERROR, complaint);
					}
				}
				notifyDidDispatch();
			}
			else {
				//
				// For any notification threads we've created after dispatch deferral is set, we'll 
				// exit early without waking any threads
				//
                if (logger.isLogEnabled(LogLevel.FINEST))
                {
                    logger.finest(getClass().getName() + ": " + "deferring poll for existence of " + filePath);
                }
			}
    	}
    	catch(Exception ex)
    	{
    		// log the exception, but continue processing the next item in the notification queue
    		Logger logger = getLogger();
    		Exception cause = ex;
    		Message complaint = new Message(MessageId.COULD_NOT_HANDLE_NOTIFICATION,
    				Args.with(cause.getClass(), cause.getMessage()));
    		logger.log(LogLevel.ERROR, complaint);
    	}
    }
    
    private void processNotification(File configFile)
    {
    	String originalName = configFile.getAbsolutePath();
    	// Renaming with a timestamp suffix (for example "cmd" becomes "cmd_1700000000000") keeps
    	// the next poll from running the same file again. If the rename fails, the original is
    	// processed and may run again on the next poll.
    	String newFileName = originalName + "_" + System.currentTimeMillis();
    	File renamedFile = new File(newFileName);
    	boolean fileWasRenamed = configFile.renameTo(renamedFile);
    	if (fileWasRenamed) {
    		processFile(renamedFile);
    	} else {
    		processFile(configFile);
    	}
    }
    
    private void processFile(File configFile)
    {
	    // 1. Load the configuration command file into a Java object
		Collection configCommands = loadConfigCommandFile(configFile);
        
        if (configCommands == null)
        {
   			// There has been a formatting exception while the file is being
   			// processed. We log the error, but don't throw an exception.
   			return;
        }
		
		// 2. Invoke the configuration command handlers
		//    Collect the responses into a buffer
		RopeBuffer responses = executeConfigCommands(configCommands);
		
		// 3. Store the response to an output file
		String responseFileName = configFile.getAbsolutePath() + "_RES";
		// The response file is the processed file's path with "_RES" appended, so it sits next to
		// the renamed command file.
		storeConfigResponse(responses, responseFileName);
    }
    
    /**
     * Process the configuration commands
     */
    private RopeBuffer executeConfigCommands(Collection configCommands)
    {
        ConfigCommandFactory factory = ConfigCommandFactory.getInstance();
        RopeBuffer responseBuffer = new RopeBuffer();
        ConfigCommandDef configCommandDef = null;
        
        for (Iterator configCommandIterator = configCommands.iterator(); configCommandIterator.hasNext();)
        {
            // These are reset on each iteration so that error messages name the current command;
            // they stay empty if next() or the cast itself fails.
            String commandName = "";
            String commandParam = "";
        	try
        	{
	            configCommandDef = (ConfigCommandDef) configCommandIterator.next();
	            commandName = configCommandDef.getCommandName();
	            commandParam = configCommandDef.getCommandParameters();
	            ConfigCommand command = factory.loadConfigCommand(commandName);
	            String commandResponse = command.handleConfigCommand(commandName, commandParam);
	            responseBuffer.append(commandResponse);
	            responseBuffer.append("\n");
        	}
        	catch(CommandNotFoundException cnfe)
        	{
        		// Don't die due to an exception
        		Logger logger = Logger.getInstance(ConfigCommandListener.class);
        		Message complaint = new Message(MessageId.COMMAND_NOT_FOUND, Args.with(commandName));
        		logger.log(LogLevel.ERROR, complaint);
        		responseBuffer.append(commandName + " failed because " + cnfe.getMessage() + "\n");
        	}
        	catch(CouldNotLoadCommandException cnlce)
        	{
        		// Don't die due to this exception
        		Logger logger = Logger.getInstance(ConfigCommandFactory.class);
	            Message complaint = 
	            	new Message(MessageId.FAILED_TO_LOAD_COMMAND,
	            			    Args.with(ConfigCommandListener.class.getName(), commandName, cnlce.getMessage()));
	            logger.log(LogLevel.ERROR, complaint);
        		responseBuffer.append(commandName + " failed because " + cnlce.getMessage() + "\n");
        	}
        	catch(Exception ex)
        	{
        		Object[] params = {ConfigCommandListener.class.getName(), commandName, commandParam, ex.getMessage() };
        		Message complaint =
        			new Message(MessageId.UNABLE_TO_EXECUTE_COMMAND, params); 
        		getLogger().log(LogLevel.ERROR, complaint, ex);
        		responseBuffer.append(commandName + " failed because " + ex.getMessage() + "\n");
        	}
        }
        
        return responseBuffer;
    }

    private Collection loadConfigCommandFile(File configFile)
    {
        try
        {
            InputStream is = null;
            is = new FileInputStream(configFile);
            ConfigCommandDefLoader loader = new ConfigCommandDefLoader();
            Collection configCommandDefs = loader.loadConfigCommandDefs(is);
            // The stream is closed only on success; when parsing throws, it is left to be garbage
            // collected.
            is.close();
            return configCommandDefs;
        }
        catch(Exception ex)
        {
        	Message complaint = 
        		new Message(MessageId.UNABLE_TO_LOAD_CONFIG_COMMANDS,
        					Args.with( configFile.getAbsolutePath(), ex.getMessage() ));
        	getLogger().log(LogLevel.ERROR, complaint, ex);
        	// A null return tells processFile to skip execution and write no response file.
        	return null;
	    }
	}
    
	private void storeConfigResponse(RopeBuffer responseBuffer, String fileName)
	{
		try
		{
			// Uses the platform default charset, so the bytes in the response file depend on the
			// JVM's encoding.
			byte[] responseBytes = responseBuffer.toString().getBytes();
			FileOutputStream fos = new FileOutputStream( fileName );
			fos.write(responseBytes, 0, responseBytes.length);
			fos.flush();
			fos.close();
		}
		catch(Exception e)
		{
			Message complaint = new Message(MessageId.UNABLE_TO_STORE_COMMAND_RESPONSE,
					 Args.with(ConfigCommandListener.class.getName(), fileName, e.getMessage()));
			getLogger().log(LogLevel.ERROR, complaint, e);
			// The exception propagates up to handleNotification, which logs it and keeps polling.
			throw new InitializationException(complaint, e);
		}
	}

	private Logger getLogger() {
		// The check and assignment are not synchronized; a race can only fetch the logger for the
		// same class twice.
		if (m_Logger != null) return m_Logger;
		m_Logger = Logger.getInstance(ConfigCommandListener.class);
		return m_Logger;
	}
}
