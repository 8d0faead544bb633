/*
 * Holds a single process-wide boolean setting, defaulting to true, that turns on or off the
 * flushing of ThreadLocal values when a thread completes a task. Class loading builds the one
 * instance, with a persistence path pointing at an XML file beside the class, and then registers a
 * vetoable listener on the property. The setter never assigns the field itself; the listener is
 * the only code that writes the new value, and it logs the change.
 */
package com.ebay.kernel.util.threadpool;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.resource.ResourceUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.net.URL;

/**
 * KCS configuration bean that enables or disables flushing of ThreadLocal
 * values when a thread completes a task.
 */
public class ThreadLocalFlushBean extends BaseConfigBean
{
   
   /**
    * Written only by ThreadLocalFlushListener, after it has checked that the incoming value
    * differs from this one.
    */
   private boolean m_threadLocalFlush = true;

	public boolean getThreadLocalFlush()
	{
		return m_threadLocalFlush;
	}
   
	public void setThreadLocalFlush(boolean flag)
	{
		// Hands the current and requested values to changeProperty; the actual field assignment
		// happens in the listener that init registers for THREADLOCAL_FLUSH.
		changeProperty(THREADLOCAL_FLUSH, m_threadLocalFlush, flag);
	}
   
	private static final String CONFIG_CATEGORY_ID = "ebay.kernel.util.threadpool.ThreadLocalFlushBean";

   /**
    * Must stay above the static block: static initializers run in text order, so moving it below
    * would hand init a null property key.
    */
   public static final BeanPropertyInfo THREADLOCAL_FLUSH = createBeanPropertyInfo("m_threadLocalFlush", "ThreadLocalFlush", true );
    
   
	private static volatile ThreadLocalFlushBean s_instance;
	private static volatile ThreadLocalFlushListener s_listener;
	/**
	 * Make sure the KCS bean object is initialized
	 */
	static
	{
		// Runs once, when the class is loaded, so getBean returns the built instance to any caller
		// outside this class.
		init();
	}		
    
    private ThreadLocalFlushBean(BeanConfigCategoryInfo category)
	{
		init(category, true);
	}	
	
    /**
	 * performClassLevelInitialization.
	 */
	private static void init()
	{
		s_instance = createBean();
		
		s_listener = new ThreadLocalFlushListener();
		s_instance.addVetoableChangeListener(THREADLOCAL_FLUSH, s_listener);
	}
    
	/**
	 * Listener for updates to the threadLocalFlush value
	 *
	 */
	private static class ThreadLocalFlushListener implements VetoableChangeListener
	{
		/**
		 * Called before a change to the property is applied. Vetoes the change
		 * if the value is unchanged; otherwise updates the bean's value.
		 */
        
		public void vetoableChange( PropertyChangeEvent evt )
        throws PropertyVetoException
		{
			Object newValue = evt.getNewValue();
			// A new value that is not a Boolean is neither vetoed nor applied, so the setting
			// stays as it was.
			if( newValue instanceof Boolean )
			{
				boolean ThreadLocalFlush= ((Boolean) newValue).booleanValue( );
				// Re-setting the current value is refused: if the field is true and true arrives,
				// the veto is thrown and nothing is written or logged.
				if( ThreadLocalFlush == getBean().m_threadLocalFlush )
				{
					throw new PropertyVetoException( "The ThreadLocalFlush Value is not modified. Its current value is : " + ThreadLocalFlush,
                                                     evt );
				}
				getBean().m_threadLocalFlush = ThreadLocalFlush;
                
				Logger.getInstance( ThreadLocalFlushListener.class ).log( LogLevel.WARN,
                                                               "Setting ThreadLocalFlush Value to : " +
                                                               ThreadLocalFlush );
			}
		}
	}
	/**
	 * returns the KCS ThreadLocalFlushBean instance.
	 */
	public static ThreadLocalFlushBean getBean()
	{
		return s_instance;
	}

	/**
	 * Instantiates and returns the KCS ThreadLocalFlushBean.
	 *
	 */
	private static ThreadLocalFlushBean createBean()
	{
		try
		{
			URL configDirUrl = ResourceUtil.getResource( ThreadLocalFlushBean.class,
                                                         "." );
			
			String persistString = null;
			
			// If the class directory cannot be resolved, the bean has no persistence path and the
			// final argument below turns persistence off.
			if( configDirUrl == null )
			{
				persistString = null;
			}
			else
			{
				String dirStr = configDirUrl.getFile( );
				File file = new File( dirStr,
                                      "ThreadLocalFlushBean.xml" );
				persistString = file.getCanonicalPath( );
			}
			
			BeanConfigCategoryInfo category
            = BeanConfigCategoryInfo.createBeanConfigCategoryInfo
            (CONFIG_CATEGORY_ID,
             CONFIG_CATEGORY_ID,
             "Kernel",
             true,
             true,
             persistString,
             "Used to enable/disable ThreadLocal values on thread completing a task",
             (persistString != null) );
			
			return new ThreadLocalFlushBean( category );
		}
		catch( Exception any )
		{
			// This is thrown from static initialization, so a failure here makes the class itself
			// fail to load.
			throw new InitializationException( "ThreadLocalFlushBean was unable to register with ID "
                                               + CONFIG_CATEGORY_ID + " because "
                                               + any.getMessage( ) + ".",
                                               any );
		}
	}


	private static final long serialVersionUID = 13572468L;
}
