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
 * This class is responsible for polling the command file and dispatching its
 * commands to the command factory for handling. It receives its poll events
 * through handleNotification.
 * <br/>Upon receiving an event, the listener will:
 * <ol>
 *  <li/>Check to see whether the command file exists
 *  <li/>If so, rename it, read it and build a list of command definitions
 *  <li/>For each command, load it from the ConfigCommandFactory and execute it
 *  <li/>Build a list of all responses from all the commands
 *  <li/>Write the response list to a file named after the command file with a "_RES" postfix
 * </ol>
 */
public class ConfigCommandListener implements ConfigurationListener, ConfigCommandProcessor
{
	private static final String CONFIG_COMMAND_FILE_WINDOWS = "CONFIG_COMMAND_FILE_WINDOWS";
	private static final String CONFIG_COMMAND_FILE_SOLARIS = "CONFIG_COMMAND_FILE_SOLARIS";
	private URL m_configFileURL;
	private Logger m_Logger;
	/**
	 * Created during class initialization. Static initializers run in textual order, so this field
	 * must stay above the static block that registers it, or a null would be registered.
	 */
	private static ConfigCommandListener s_Singleton = new ConfigCommandListener();
	static { 
        // Register ourselves as a config command processor
        ConfigCommandProcessorFactory.registerProcessor ( s_Singleton ); 
    }
    /**
     * True from setCategoryDeferredDispatch until the first non-deferred poll; threads in
     * waitForFirstCategoryDispatch block on m_deferredDispatchLock while it stays true.
     */
    private boolean m_waitingForDeferredDispatch = false;
    /**
     * While true, handleNotification skips polling entirely; only waitForFirstCategoryDispatch
     * clears it.
     */
    private boolean m_shouldDeferDispatch = false;
	/**
	 * Set only at the end of an enabled init; init(false) returns before reaching it.
	 */
	private boolean m_initialized = false;
	private Object m_deferredDispatchLock = new Object();
    private boolean m_enabled = false;

    private ConfigCommandListener() { }
    
    // Forces class initialization, which registers the singleton as a processor
    static void registerInstance() { ConfigCommandListener.getInstance(); }

    /**
     * Reads the Unix or Windows key from ConfigCommandListener.properties. Returns null when the
     * value is relative and no config root is set; a missing key or any other failure surfaces as
     * InitializationException.
     */
    public static URL getConfigFileURL() {
    	try {
	        Properties	properties = ResourceUtil.getResourceAsProperties ( "config/ukernelcore" , "ConfigCommandListener.properties"  );
	        String configFileURLString = null;
	        if ( PlatformUtils.isUnix() ) configFileURLString = properties.getProperty ( CONFIG_COMMAND_FILE_SOLARIS );
	        else configFileURLString = properties.getProperty ( CONFIG_COMMAND_FILE_WINDOWS );
	        if ( configFileURLString == null ) 
	        {
	        	Message	complaint = new Message ( MessageId.INITIALIZATION_FAILED , Args.with ( ConfigCommandListener.class.getName() , "Resource is not properly defined" ) );
	        	throw new InitializationException ( complaint );
	        }
	        // Only values beginning "file:/" are taken as absolute. Others resolve against the
	        // config root, e.g. root file:/opt/conf/ with "cmd/file" gives
	        // file:/opt/conf/cmd/file.
	        if ( configFileURLString.startsWith("file:/")) {
	        	return new URL(configFileURLString);
	        } else {
	        	URL configRoot = RuntimeContext.getConfigRoot();
	        	if (configRoot == null) {
	        		return null;
	        	} else {
	        		return new URL(configRoot, configFileURLString);
	        	}
	        }
    	} catch (InitializationException e) {
    		// Rethrown as is so the generic catch below does not wrap it a second time.
    		throw e;
    	} catch (Exception any) {
        	Message	complaint = new Message ( MessageId.INITIALIZATION_FAILED , Args.with ( ConfigCommandListener.class.getName() , any.getMessage() ) );
        	throw new InitializationException ( complaint, any ); 			    		
    	}
    }

    /**
     * A disabled listener never sets m_initialized, so every later notification logs
     * NOT_INITIALIZED and waitForFirstCategoryDispatch returns at once.
     */
    void init(boolean enabled) {
    	try {
    		m_enabled = enabled;
    		if (!m_enabled) {
    			return;
    		}
    		
    		// initialize configFileURL
    		m_configFileURL = getConfigFileURL();
	        // An unset config root is not fatal here: it is logged, m_initialized still becomes
	        // true, and later notifications return without logging.
	        if(m_configFileURL != null){
		        // Check that the enclosing directory exists
		        File configFileDirectory = new File ( new File ( m_configFileURL.getFile() ).getParent() );
		        // A missing directory only warns; initialization still completes and polls simply
		        // find no file.
		        if ( configFileDirectory == null || !configFileDirectory.exists() )
		        {
		        	// directory does not exist - log, but do not throw exception
		        	Message	complaint = new Message ( MessageId.CONFIG_COMMAND_DIRECTORY_INVALID , Args.with ( ConfigCommandListener.class.getName() , "" + configFileDirectory ) );
		        	Logger.getInstance(ConfigCommandListener.class).log(LogLevel.WARN, complaint);		
		        }
	        } else {
	        	getLogger().log(LogLevel.ERROR, "ConfigCommandListener has not been properly initialized due to unset config root");
	        }
	        
    		m_initialized = true;
    	} catch (InitializationException e) {
    		throw e;
    	} catch (Exception any) {
    		Message	complaint = new Message ( MessageId.INITIALIZATION_FAILED , Args.with ( ConfigCommandListener.class.getName() , any.getMessage() ) );
    		throw new InitializationException ( complaint, any ); 
    	}       	
    }

    /**
     * Must run before init; sets both flags so polls are skipped until
     * waitForFirstCategoryDispatch releases them.
     */
    @Override
    public void setCategoryDeferredDispatch(String categoryId) {
        if ( m_initialized ) {
    		Message	complaint = new Message ( MessageId.INITIALIZATION_FAILED , Args.with ( ConfigCommandListener.class.getName() , "Attempt to call setCategoryDeferredDispatch after ConfigCommandListener has been called for initializtion with category: " + categoryId + " - you must call this before initialization runs." ) );
    		throw new InitializationException ( complaint );
        }  
        m_waitingForDeferredDispatch = true;
        m_shouldDeferDispatch = true;
    }
    
    /**
     * Lets deferred polling start, then blocks the caller until one poll has run and called
     * notifyDidDispatch. Returns at once when disabled or when dispatch was never deferred. Throws
     * if init has not run.
     */
    @Override
    public void waitForFirstCategoryDispatch(String categoryId) 
    {
    	if ( !m_enabled ) return;
        
        if ( !m_initialized ) {
    		Message	complaint = new Message ( MessageId.INITIALIZATION_FAILED , Args.with ( ConfigCommandListener.class.getName() , "Attempt to call waitForFirstCategoryDispatch before ConfigCommandListener has been called for initializtion with category: " + categoryId + " - you must call this after initialization runs." ) );
    		throw new InitializationException ( complaint );
        }  
        
        if ( m_waitingForDeferredDispatch )
        {
            synchronized ( m_deferredDispatchLock ) {
                // allow the dispatch to happen
                m_shouldDeferDispatch = false;
                // Rechecks the flag because wait can return spuriously; an interrupt does not end
                // the wait.
                while( m_waitingForDeferredDispatch ) {
                	try {
                		m_deferredDispatchLock.wait();
                	} catch ( InterruptedException ex ) {}
                }
            }
        }     
    }
    
    /**
     * The flag is cleared and waiters woken under the same lock they wait on, so the loop in
     * waitForFirstCategoryDispatch sees the change.
     */
    private void notifyDidDispatch() 
    {
        if ( m_waitingForDeferredDispatch )
        {
            synchronized ( m_deferredDispatchLock ) {
                m_waitingForDeferredDispatch = false;
                m_deferredDispatchLock.notifyAll();
            }
        }
    }
    
    public static ConfigCommandListener  getInstance() { return s_Singleton; }

    
    /**
     * @param notif the Notification to handle
     * @param handback allows makers and handlers of asynchronous callbacks 
     * <br>to exchange information.
     * 
     */
    @Override
    public void handleNotification(Notification notif, Object handback)
    {
        // Every exception is caught and logged below, so nothing propagates back to the thread
        // delivering notifications.
        try
        {
            Logger logger = getLogger();
            
            // An unset config root or a missing initialization leaves m_configFileURL == null.
            if (m_configFileURL == null) {
            	// Only an uninitialized listener logs here; an initialized one with a null URL
            	// already logged during init.
            	if (!m_initialized) {
            		// the URL may not have been initialized as yet - log this
            		// occurrence...
                    Message message = new Message(MessageId.NOT_INITIALIZED,
                            Args.with(ConfigCommandListener.class.getName(),
                                      "handleNotification",
                                      "configFileURL"));
                    logger.log(LogLevel.ERROR, message);
            	} else if ( !m_shouldDeferDispatch ) {
            		// Nothing can be polled, so a thread waiting for the first dispatch is released.
            		notifyDidDispatch();
            	}
                // ...either way, make no attempt to process commands
                return;
            }
            
            String filePath = m_configFileURL.getFile();   
            File configFile = new File(filePath);
 
            // Deferred polls neither look for the file nor call notifyDidDispatch, so waiters keep
            // blocking.
            if ( !m_shouldDeferDispatch ) {
                if ( logger.isLogEnabled(LogLevel.FINEST) ) {
    	            logger.finest(getClass().getName() + ": polling for existence of " + filePath);
                }
          
    	        // Figure out what's up
    	        if(configFile.exists()){
    	            // Only process it if it is a regular file
    	            if(configFile.isFile()){
    		            processNotification(configFile);
    	            }
    	            else{
    		            Message complaint = new Message(
    			            MessageId.CONFIG_COMMAND_NOT_FILE, 
    			            Args.with ( getClass().getName(), "" + configFile ) );
                        logger.log (LogLevel.ERROR, complaint );
    	            }
    	        }
                // Runs after every non-deferred poll, file or not, so the first such poll releases
                // waitForFirstCategoryDispatch.
                notifyDidDispatch();
            } else {
	            if ( logger.isLogEnabled(LogLevel.FINEST) ) {
    	            logger.finest(getClass().getName() + ": deferring poll for existence of " + filePath);
                }
            }
        }
        catch (Exception any)
        {
    	    Logger logger = getLogger();
    	    // Catch any exception and log it so that we don't lose
    	    // our precious Notification thread...
    	    Message complaint = new Message(MessageId.COULD_NOT_HANDLE_NOTIFICATION,
    					    Args.with (any.getClass(), any.getMessage()));
    	    logger.log(LogLevel.ERROR, complaint);
        }
    }
    
    // Process the config command file that we found
    @SuppressWarnings({ "unchecked" })
	private void processNotification(File configFile)
    {
        // The original file is renamed to be postfixed with the current time in milliseconds 
        String originalName = configFile.getAbsolutePath();
        // Renaming first keeps the next poll from running the same commands again, e.g. /x/cmd
        // becomes /x/cmd_12345 and its response goes to /x/cmd_12345_RES.
        String newFileName = originalName+"_"+System.currentTimeMillis();
        File renamedFile = new File(newFileName);
        
        // Now, rename the file
        boolean fileWasRenamed = configFile.renameTo(renamedFile);
        
        // If the renaming was successful then look for the file with the new name
        // If it wasn't successful then just use the original file.
        if (fileWasRenamed)
        {
            processFile(renamedFile);
        }
        else
        {
            // If the rename fails the file stays under its original name, so the next poll finds
            // and runs it again.
            processFile(configFile);
        }  
        
    }
    
    // Finally, time to process the guts of it all
    @SuppressWarnings({ "unchecked" })
	private void 
    processFile(File configFile)
    {
	// A null collection means the load failed and was logged; no response file is written then.
	Collection configCommands = null;
        RopeBuffer responses = null;
        
	    // Parse the file and get all of the command definitions
	    configCommands = loadConfigCommandFile(configFile);
        
        // If we didn't get any command, don't process anything here
        if (configCommands != null){
            
            // Now that we have a list of commands 
            // we can execute them and retrieve the responses
            responses = executeConfigCommands(configCommands);
            
        	// Make up a name for the command-response file which is identical to the original command file
        	// except that it now has a "_RES" postfix added to it
        	String responseFileName = configFile.getAbsolutePath() + "_RES"; 

            // Now store the Command Response to a file
            storeConfigResponse(responses, responseFileName);
        }
    }
    
    /**
     * One failing command does not stop the rest. Each command adds one line, either its response
     * or "<name> failed because <message>", in iteration order.
     */
    private RopeBuffer executeConfigCommands(Collection configCommands) 
    {
	// Now, for each ConfigCommand, get the command type and route it to the config command factory
	Iterator configCommandIterator = configCommands.iterator();
	    
        ConfigCommandFactory factory = ConfigCommandFactory.getInstance();
        RopeBuffer		 responseBuffer = new RopeBuffer();
	
      // Execute all of the commands
  	while ( configCommandIterator.hasNext() )
  	{
            // Start as "" so the catch blocks have values even when next() or the getters fail.
            String commandName = "";
            String commandParam = "";
            try {
                ConfigCommandDef configCommandDef = 
        	    (ConfigCommandDef) configCommandIterator.next();
                 
                commandName = configCommandDef.getCommandName();
                commandParam = configCommandDef.getCommandParameters();
                ConfigCommand command = factory.loadConfigCommand(commandName);
                String commandResponse = 
                    command.handleConfigCommand(commandName, commandParam);
                responseBuffer.append(commandResponse);
                responseBuffer.append("\n");
                
            } catch (CommandNotFoundException cnfe) {
                Logger logger = Logger.getInstance(ConfigCommandListener.class);
                Message complaint = new Message(MessageId.COMMAND_NOT_FOUND,
                    Args.with(commandName));
                logger.log(LogLevel.ERROR, complaint);
                responseBuffer.append(commandName + " failed because " + 
                          cnfe.getMessage() + "\n");
            } catch ( CouldNotLoadCommandException cnlce ) {
                Logger logger = Logger.getInstance( ConfigCommandFactory.class );
            	Message complaint = new Message(MessageId.FAILED_TO_LOAD_COMMAND,
            	    Args.with(ConfigCommandListener.class.getName(), commandName, cnlce.getMessage() )); 	
            	logger.log(LogLevel.ERROR, complaint);
                responseBuffer.append(commandName + " failed because " + 
            	          cnlce.getMessage() + "\n");
            } catch (Exception any) {
            	Object[] params = new Object[] {
            	    ConfigCommandListener.class.getName(), 
            	    commandName, commandParam, any.getMessage()
    	            	    };
            	    
            	Message complaint = new Message(MessageId.UNABLE_TO_EXECUTE_COMMAND, params);
            	    
            	getLogger().log(LogLevel.ERROR, complaint, any);
            	responseBuffer.append(commandName + " failed because " + 
            	          any.getMessage() + "\n");
            }
        }
        // And we're done
        return responseBuffer;
    }
    
    /**
     * Returns null after logging on any open, read or parse failure.
     */
    private Collection loadConfigCommandFile(File configFile) 
    {
    	Collection configCommandDefs = null;
        try {
        	InputStream fis = new FileInputStream(configFile);

        	ConfigCommandDefLoader loader = new ConfigCommandDefLoader();
        	configCommandDefs = loader.loadConfigCommandDefs(fis);  	 
        	fis.close();        	
        } catch (Exception any) {
        	Message complaint = new Message(
        	    MessageId.UNABLE_TO_LOAD_CONFIG_COMMANDS,
                    Args.with(configFile.getAbsolutePath(), any.getMessage()));
        	getLogger().log(LogLevel.ERROR, complaint, any);  
        	return null;
        }
        return configCommandDefs;
    }
 
    private void 
    storeConfigResponse(RopeBuffer responseBuffer, String outputFile)
    {
    	// Bytes use the platform default charset. Failure is logged, then thrown as
    	// InitializationException, which handleNotification catches and logs again.
    	try
    	{    	
	    	// Now write out the resulting response to a new file
	    	byte[] responseBytes = responseBuffer.toString().getBytes();
	    	
		// Replaces any existing response file of the same name.
		FileOutputStream fos = new FileOutputStream(outputFile);
	    	fos.write(responseBytes, 0, responseBytes.length);
	    	fos.flush();
	    	fos.close();
    	}
    	catch (Exception any)
    	{
    		Message complaint = new Message ( MessageId.UNABLE_TO_STORE_COMMAND_RESPONSE , Args.with ( ConfigCommandListener.class.getName() , outputFile , any.getMessage() ) );
    		getLogger().log(LogLevel.ERROR, complaint, any);
    		throw new InitializationException(complaint, any);
    	}    	
    }

    // Have the Logger class cache here so that we don't have to look it up all of the time
    private Logger getLogger()
    {
        // Reuse the cached logger if we already have one
        if (m_Logger != null)
        {
            return m_Logger;
        }        
      
        m_Logger = Logger.getInstance(ConfigCommandListener.class);
        
        
        return m_Logger;
    }
}
