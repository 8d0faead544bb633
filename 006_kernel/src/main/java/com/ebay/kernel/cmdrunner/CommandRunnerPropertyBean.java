package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

/**
 * Wraps CommandRunner configuration properties
 */
public class CommandRunnerPropertyBean extends BaseConfigBean {
	/**
	 * Default throttle between thread creations
	 */
	private static final int DEF_THREAD_CREATE_THROTTLE = 2000;

    /**
     * Fixed serial version; keep it unchanged while the serialized form stays compatible.
     */
    private static final long serialVersionUID = 835486766282112209L;

    //
    // Instance variables
    //

    /**
     * CommandRunner name
     */
    private String m_id;

    /**
     * Minimum number of threads in pool.
     */
    private int m_minThreads = 3;

    /**
     * Maximum number of threads in pool.
     */
    private int m_maxThreads = 20;

    /**
     * Amount of time before idle thread is removed from pool.
     */
    private int m_idleRemovalTimeout = 900000;

    /**
     * Interval at which runaway warnings are logged.
     */
    private int m_runawayReportingInterval = 300000;
    
    /**
     * Interval at which nanny scans for runaway threads.
     */
    private int m_nannyCheckInterval = 5000;
    
    /**
     * Max amount of time a command should run before being considered a runaway.
     */
    private int m_runawayMaxElapsedTime = 120000;

    /**
     * Throttle between thread creations
     */
    private int m_threadCreateThrottle = DEF_THREAD_CREATE_THROTTLE;

    /**
     * How many commands are queued (commands cannot execute yet due to lack of available threads).
     */
    private int m_maxCommandQueueSize = Integer.MAX_VALUE;

    //
    // Bean property definitions
    //

    public static final BeanPropertyInfo MIN_THREADS =
        createBeanPropertyInfo("m_minThreads", "CmdRunner_minThreads", true);

    /**
     * The first string of each property info repeats a field name exactly, and the second is the
     * configuration key. Keep the two in step if a field is renamed.
     */
    public static final BeanPropertyInfo MAX_THREADS =
        createBeanPropertyInfo("m_maxThreads", "CmdRunner_maxThreads", true);

    public static final BeanPropertyInfo IDLE_REMOVAL_TIMEOUT =
        createBeanPropertyInfo("m_idleRemovalTimeout", "CmdRunner_idleRemovalTimeout", true);

    public static final BeanPropertyInfo RUNAWAY_REPORTING_INTERVAL =
        createBeanPropertyInfo("m_runawayReportingInterval", "CmdRunner_runawayReportingInterval", true);

    public static final BeanPropertyInfo NANNY_CHECK_INTERVAL =
        createBeanPropertyInfo("m_nannyCheckInterval", "CmdRunner_nannyCheckInterval", true);

    public static final BeanPropertyInfo RUNAWAY_MAX_ELAPSED_TIME =
        createBeanPropertyInfo("m_runawayMaxElapsedTime", "CmdRunner_runawayMaxElapsedTime", true);

    public static final BeanPropertyInfo MAX_COMMAND_QUEUE_SIZE =
        createBeanPropertyInfo("m_maxCommandQueueSize", "CmdRunner_maxCommandQueueSize", true);

    /**
     * Defaults to DEF_THREAD_CREATE_THROTTLE (2000 ms) through the field initializer; a value of 0
     * means no throttle.
     */
    public static final BeanPropertyInfo THREAD_CREATE_THROTTLE =
        createBeanPropertyInfo("m_threadCreateThrottle", "CmdRunner_threadCreateThrottle",
                true);

    //
    // Constructors
    //

    /**
     * Constructor from ID.
     *
     * Instantiates CommandRunnerPropertyBean for a CommandRunner instance
     * of the given ID.  Uses a default minimum number of threads, maximum
     * number of threads, etc., if properties by that ID can't be found in the
     * property file.
     *
     * @param id CommandRunner name
     * @param categoryInfo configuration category
     */
    public CommandRunnerPropertyBean( String id, BeanConfigCategoryInfo categoryInfo ) {
        // A null id is rejected, but a blank id is tolerated and renamed below.
        if ( id == null ) {
            throw new IllegalArgumentException( "The ID cannot be null." );
        }

        // An id of only whitespace becomes "UNNAMED". The warning and stack dump to standard error
        // point at the caller that gave no name.
        if ( id.trim().equals("") ) {
            id = "UNNAMED";
            Logger.getInstance( CommandRunnerPropertyBean.class ).log( LogLevel.WARN, "Unnamed CommandRunner" );
            Thread.dumpStack();
        }

        // Only the id is taken from the caller. Every other field keeps its declared default (3,
        // 20, 900000 ms, 300000 ms, 5000 ms, 120000 ms, 2000 ms, Integer.MAX_VALUE) when init
        // runs.
        m_id = id;
        init( categoryInfo, true );
    }

    /**
     * Constructor from all properties.
     *
     * @param id CommandRunner name
     * @param minThreads minimum thread count, &gt;= 1
     * @param maxThreads maximum thread count, &gt;= 1
     * @param idleRemovalTimeout in milliseconds, &gt;= 1
     * @param runawayReportingInterval in milliseconds, &gt;= 1
     * @param nannyCheckInterval in milliseconds, &gt;= 1
     * @param runawayMaxElapsedTime in milliseconds, &gt;= 1
     * @param maxCommandQueueSize &gt;= 0
     */
    public CommandRunnerPropertyBean( String id, int minThreads, int maxThreads,
                                      int idleRemovalTimeout, int runawayReportingInterval,
                                      int nannyCheckInterval, int runawayMaxElapsedTime,
                                      int maxCommandQueueSize) {
        // Same as the constructor below with no configuration category.
        this( id, minThreads, maxThreads, idleRemovalTimeout,
              runawayReportingInterval, nannyCheckInterval,
              runawayMaxElapsedTime, maxCommandQueueSize, null/*categoryInfo*/ );
    }

    /**
     * Constructor from all properties.
     *
     * @param id CommandRunner name
     * @param minThreads minimum thread count, &gt;= 1
     * @param maxThreads maximum thread count, &gt;= 1
     * @param idleRemovalTimeout in milliseconds, &gt;= 1
     * @param runawayReportingInterval in milliseconds, &gt;= 1
     * @param nannyCheckInterval in milliseconds, &gt;= 1
     * @param runawayMaxElapsedTime in milliseconds, &gt;= 1
     * @param maxCommandQueueSize &gt;= 0
     * @param categoryInfo name of configuration category
     */
    public CommandRunnerPropertyBean( String id, int minThreads, int maxThreads,
                                      int idleRemovalTimeout, int runawayReportingInterval,
                                      int nannyCheckInterval, int runawayMaxElapsedTime,
                                      int maxCommandQueueSize, 
                                      BeanConfigCategoryInfo categoryInfo) {
        // Uses the default throttle of 2000 ms between thread creations.
        this( id, minThreads, maxThreads, idleRemovalTimeout,
    		  runawayReportingInterval, nannyCheckInterval,
    		  runawayMaxElapsedTime, maxCommandQueueSize, 
    		  DEF_THREAD_CREATE_THROTTLE, categoryInfo );    
    }

    /**
     * Constructor from all properties.
     *
     * @param id CommandRunner name
     * @param minThreads minimum thread count, &gt;= 1
     * @param maxThreads maximum thread count, &gt;= 1
     * @param idleRemovalTimeout in milliseconds, &gt;= 1
     * @param runawayReportingInterval in milliseconds, &gt;= 1
     * @param nannyCheckInterval in milliseconds, &gt;= 1
     * @param runawayMaxElapsedTime in milliseconds, &gt;= 1
     * @param maxCommandQueueSize &gt;= 0
     * @param threadCreateThrottle ms betw/ thread creations &gt;=0 (0 disables)
     * @param categoryInfo name of configuration category
     */
    public CommandRunnerPropertyBean( String id, int minThreads, int maxThreads, 
    								  int idleRemovalTimeout, int runawayReportingInterval,
    								  int nannyCheckInterval, int runawayMaxElapsedTime,
    								  int maxCommandQueueSize, 
    								  int threadCreateThrottle,
                                      BeanConfigCategoryInfo categoryInfo) {
        // Same id rules as the id-only constructor, but a blank id only dumps the stack, with no
        // WARN log.
        if ( id == null ) {
            throw new IllegalArgumentException( "The ID cannot be null." );
        }

        if ( id.trim().equals("") ) {
            id = "UNNAMED";
            Thread.dumpStack();
        }

        m_id                        = id;
        // Thread counts and intervals are stored as given; only the queue size is range-checked
        // here.
        m_minThreads                = minThreads;
        m_maxThreads                = maxThreads;
        m_idleRemovalTimeout        = idleRemovalTimeout;
        m_runawayReportingInterval  = runawayReportingInterval;
        m_nannyCheckInterval        = nannyCheckInterval;
        m_runawayMaxElapsedTime     = runawayMaxElapsedTime;
        // Zero is accepted; only a negative size throws.
        if ( maxCommandQueueSize < 0 ) {
            throw new IllegalArgumentException( "Maximum CommandQueue size must be greater than zero." );
        } else {
            m_maxCommandQueueSize       = maxCommandQueueSize;
        }

        // 0 turns the throttle off; any other value is kept as given.
        m_threadCreateThrottle = threadCreateThrottle;

        init( categoryInfo, true );
    }

    /**
     * Constructor from all properties.
     *
     * @param id CommandRunner name
     * @param minThreads minimum thread count, &gt;= 1
     * @param maxThreads maximum thread count, &gt;= 1
     * @param idleRemovalTimeout in milliseconds, &gt;= 1
     * @param runawayReportingInterval in milliseconds, &gt;= 1
     * @param nannyCheckInterval in milliseconds, &gt;= 1
     * @param runawayMaxElapsedTime in milliseconds, &gt;= 1
     * @param maxCommandQueueSize &gt;= 0
     */
    public CommandRunnerPropertyBean( String id, int minThreads, int maxThreads,
                                      long idleRemovalTimeout, long runawayReportingInterval,
                                      long nannyCheckInterval, long runawayMaxElapsedTime,
                                      long maxCommandQueueSize) {
        // Resolves to the long overload below, so the same int clamping applies.
        this( id, minThreads, maxThreads, idleRemovalTimeout,
              runawayReportingInterval, nannyCheckInterval,
              runawayMaxElapsedTime, maxCommandQueueSize, null/*categoryInfo*/ );
    }

     /**
     * Constructor from all properties.
     *
     * @param id CommandRunner name
     * @param minThreads minimum thread count, &gt;= 1
     * @param maxThreads maximum thread count, &gt;= 1
     * @param idleRemovalTimeout in milliseconds, &gt;= 1
     * @param runawayReportingInterval in milliseconds, &gt;= 1
     * @param nannyCheckInterval in milliseconds, &gt;= 1
     * @param runawayMaxElapsedTime in milliseconds, &gt;= 1
     * @param maxCommandQueueSize &gt;= 0
     * @param categoryInfo name of configuration category
     */
    public CommandRunnerPropertyBean( String id, int minThreads, int maxThreads,
                                      long idleRemovalTimeout, long runawayReportingInterval,
                                      long nannyCheckInterval, long runawayMaxElapsedTime,
                                      long maxCommandQueueSize, BeanConfigCategoryInfo categoryInfo) {
         // Each long is clamped into int range. For example, 3000000000 becomes 2147483647. A long
         // below Integer.MIN_VALUE becomes Integer.MIN_VALUE, which then fails the negative
         // queue-size check.
         this( id, minThreads, maxThreads, 
        	   castToInt(idleRemovalTimeout),
               castToInt(runawayReportingInterval),
               castToInt(nannyCheckInterval), 
               castToInt(runawayMaxElapsedTime), 
               castToInt(maxCommandQueueSize), 
               categoryInfo);
    }

    /**
     * Saturating conversion: out-of-range values pin to the nearest int bound instead of wrapping
     * the way a plain (int) cast would.
     */
    private static int castToInt( long value ) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int)value;
    }

    /*
     * Methods
     */

    /**
     * Gets the id property (String)
     *
     * @return id; never null
     */
    public String getId() {
        return m_id;
    }

    /**
     * Gets minThreads count (int)
     *
     * @return min thread count
     */
    public int getMinThreads() {
        return m_minThreads;
    }

    /**
     * Sets minThreads count (int)
     *
     * @param minThreads min thread count, &gt;= 1
     */
    public void setMinThreads( int minThreads ) {
        // Goes through changeProperty with MIN_THREADS instead of assigning the field directly;
        // the other setters follow the same pattern.
        changeProperty(MIN_THREADS, m_minThreads, minThreads);
    }

    /**
     * Gets maxThreads count (int)
     *
     * @return max thread count, &gt;= 1
     */
    public int getMaxThreads() {
        return m_maxThreads;
    }

    /**
     * Sets maxThreads count (int)
     *
     * @param maxThreads max thread count, &gt;= 1
     */
    public void setMaxThreads( int maxThreads ) {
        changeProperty(MAX_THREADS, m_maxThreads, maxThreads);
    }


    /**
     * Gets idleRemovalTimeout in milliseconds (int)
     *
     * @return idle removal timeout in milliseconds, &gt;= 1
     */
    public int getIdleRemovalTimeout() {
        return m_idleRemovalTimeout;
    }

    /**
     * Gets runawayReportingInterval in milliseconds (int)
     *
     * @return runaway reporting interval in milliseconds, &gt;= 1
     */
    public int getRunawayReportingInterval() {
        return m_runawayReportingInterval;
    }

    /**
     * Gets nannyCheckInterval in milliseconds (int)
     *
     * @return nanny check interval in milliseconds, &gt;= 1
     */
    public int getNannyCheckInterval() {
        return m_nannyCheckInterval;
    }

    /**
     * Gets runawayMaxElapsedTime in milliseconds (int)
     *
     * @return runaway max elapsed time in milliseconds, &gt;= 0
     */
    public int getRunawayMaxElapsedTime() {
        return m_runawayMaxElapsedTime;
    }

    /**
     * Gets maxCommandQueueSize (int)
     *
     * @return the maximum CommandQueue size
     */
    public int getMaxCommandQueueSize() {
        return m_maxCommandQueueSize;
    }

    /**
     * Sets maxCommandQueueSize (int)
     *
     * @param maxCommandQueueSize the maximum CommandQueue size
     */
    public void setMaxCommandQueueSize( int maxCommandQueueSize ) {
        changeProperty(MAX_COMMAND_QUEUE_SIZE, m_maxCommandQueueSize, maxCommandQueueSize);
    }
    
    /**
     * @return throttle between thread creations; <code>0</code> if none
     */
    public int getThreadCreateThrottle() {
    	return m_threadCreateThrottle;
    }
    
    /**
     * @param value throttle between thread creations; <code>0</code> if none
     */
    public void setThreadCreateThrottle(int value) {
    	changeProperty(THREAD_CREATE_THROTTLE, m_threadCreateThrottle, value);
    }
    
    /**
     * Default configuration settings.
     *
     * @return mostly reasonably-sensible defaults for a CommandRunner
     */
    public static CommandRunnerPropertyBean defaultCommandRunnerProperties() {
    	// All values come from the field initializers; the id is fixed and no configuration
    	// category is given.
    	CommandRunnerPropertyBean p = new CommandRunnerPropertyBean("DefaultCommandRunner", null /*categoryInfo*/ );
        return p;
    }

}
