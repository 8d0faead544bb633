package com.ebay.kernel.configuration.configcommand.rt;

import com.ebay.kernel.configuration.ConfigCommandControl;
import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.configuration.rt.ConfigurationManagerRt;
import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.Initializable;
import com.ebay.kernel.initialization.InitializationContext;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.resource.ResourceUtil;

import java.util.Date;
import java.util.Hashtable;

import javax.management.ObjectName;
import javax.management.timer.Timer;

/**
 * Initializes config command processing: registers a timer MBean whose
 * notifications make the ConfigCommandListener poll for a config command file.
 */
public class ConfigCommandInitializer
{
	private static final String KEY_TIMER_OBJECT_NAME = "TIMER_OBJECT_NAME";
	private static final String KEY_TIMER_PERIOD = "TIMER_PERIOD";
	private static final String KEY_TIMER_OBJECT_TYPE = "TIMER_OBJECT_TYPE";
	private static final String KEY_NOTIFICATION_MESSAGE = "TIMER_NOTIFICATION_MESSAGE";
	private static Initializable s_Initializable = null;
		
	/**
	 * Return the singleton initializable object for the config
	 * command initialization
	 * @return the config command initialization object
	 */
	public synchronized static Initializable getInitializable()
	{
		// Only the first call builds the initializable; the method is synchronized, so concurrent
		// callers get the same instance.
		if ( s_Initializable != null ) return s_Initializable;
		BaseInitializable initializable = new BaseInitializable(){

			protected void initialize(InitializationContext context)
			{
				ConfigCommandInitializer.init();
			}
			protected synchronized void shutdown(InitializationContext context)
			{
				// do nothing	
			}};
		s_Initializable = initializable;
		
		//
		// Create an instance of the listener
		//
		ConfigCommandListener.registerInstance();
		return s_Initializable;
	}
	/**
	 * Initializes the resources for config command when config command
	 * is enabled, reading the timer settings from ConfigCommandInitializer.properties.
	 */
	private static void init() {
		
		//
		// Check if the java property enables config command
		//
		if (! ConfigCommandControl.isConfigCommandEnabled() ) {
			// When disabled, no timer is created and the listener's init is never called, so
			// m_enabled stays false and waitForFirstCategoryDispatch returns at once.
			return;
		}
		
		try {
			//
			// Load the timer settings and set up the timer
			//
			Hashtable props = ResourceUtil.getResourceAsProperties("config/ukernelcore", "ConfigCommandInitializer.properties");
			initializeTimerMBean(props);
		}
		catch(Exception ex)
		{
			Message complaint = new Message(MessageId.INITIALIZATION_FAILED,
					Args.with(ConfigCommandFactory.class.getName(), ex.getMessage()));
			// Any failure, including missing keys, a malformed object name or a non-numeric
			// period, is turned into an InitializationException naming the factory class.
			throw new InitializationException(complaint, ex);
		}
	}
	//
	// Initialize the timer MBean used to poll for commands to execute.
	//
	
	private static void initializeTimerMBean(Hashtable props) throws Exception
    {
        // Get an instance of the ConfigurationManager
        //
        ConfigurationManagerRt configMgr = (ConfigurationManagerRt) ConfigurationManager.getInstance();
        
        //
        // Register the timer object
        //
        String objectName = (String) props.get(KEY_TIMER_OBJECT_NAME);
        // A null or malformed TIMER_OBJECT_NAME fails here, before anything is registered.
        ObjectName timerObjectName = new ObjectName(objectName);
        Timer timer = new Timer();
        configMgr.registerMBean(timer, timerObjectName);
        
        //
        // Add notification to the timer
        //
        String type = (String) props.get(KEY_TIMER_OBJECT_TYPE);
        String message = (String) props.get(KEY_NOTIFICATION_MESSAGE);
        // The first notification fires 1000 ms after setup, which leaves time for the listener to
        // be attached and the timer started below.
        Date startTime = new Date(new Date().getTime() + 1000); // start 1 second from now
        String periodString = (String) props.get(KEY_TIMER_PERIOD);
        // TIMER_PERIOD is parsed as a decimal long, taken in milliseconds by the JMX Timer; a
        // value such as "5000" polls every five seconds.
        Long period = new Long(periodString);
        
        // The JMX Timer returns the new notification's id as an Integer; the filter uses that id
        // together with the type to accept only this notification.
        Integer identifier = (Integer) addTimerNotification(timerObjectName, type, message, startTime, period);
       
        //
        // Set up the filter to work with the timer type, register the listener,
        // and start the timer
        //
        ConfigCommandTimerFilter timerFilter = new ConfigCommandTimerFilter( identifier, type );
        
		ConfigCommandListener timerListener = ConfigCommandListener.getInstance();
		// The listener must be initialized before it is attached, so that the first timer
		// notification finds m_initialized set.
		timerListener.init(true);
        
        configMgr.addConfigurationListener(timerObjectName, timerListener, timerFilter);

        // start the timer
        configMgr.invoke(timerObjectName, "start", null, null );
        
        Logger logger = Logger.getInstance(ConfigCommandInitializer.class);
        logger.debug( "Added MBean " + objectName + " type = " + type + " period = " + period);
    }
	
	/**
	 * Calls the Timer's addNotification(String, String, Object, Date, long) through the MBean
	 * server; the signature strings must match that overload exactly.
	 */
	private static Object addTimerNotification(ObjectName timerObjectName, String type, String message, Date timeToStart, Long period) throws Exception {
        Object[] paramObjs = (Object[]) null;
        String[] paramTypes = (String[]) null;

        paramObjs = new Object[5];
        paramTypes = new String[5];

        paramObjs[0] = type;
        paramObjs[1] = message;
        paramObjs[2] = null;
        paramObjs[3] = timeToStart;
        paramObjs[4] = period;
        
        paramTypes[0] = String.class.getName();
        paramTypes[1] = String.class.getName();
        paramTypes[2] = Object.class.getName();
        paramTypes[3] = Date.class.getName();
        // parameter is long
        paramTypes[4] = "long";
        
        ConfigurationManager configMgr = ConfigurationManager.getInstance();
       
        return configMgr.invoke(timerObjectName, "addNotification", paramObjs, paramTypes);
    }
}
