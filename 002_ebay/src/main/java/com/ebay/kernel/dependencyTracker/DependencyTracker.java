/*
 * Gathers per-dependency counters from registered collectors and reports them on a timer as
 * heartbeat events. A daemon Timer runs Monitor at a fixed rate, using the interval from
 * DependencyTrackerCB. On each run, every collector's metrics map is read, one heartbeat is sent
 * per key, and the map is cleared. The first call to getBean, or the Initializable, creates the
 * config and starts the timer. Later config changes come back through notifyIntervalChange and
 * notifyFlagChange, which reschedule or stop the timer.
 */
package com.ebay.kernel.dependencyTracker;

import com.ebay.kernel.calwrapper.CalEventHelper;
import com.ebay.kernel.calwrapper.CalHeartbeat;
import com.ebay.kernel.calwrapper.CalHeartbeatFactory;
import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.Initializable;
import com.ebay.kernel.initialization.InitializationContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class DependencyTracker {
	
	// private dependency logging constants and fields
    private static final String HEARTBEAT_LOG_NAME = "DT";
    
    // registration status of dependency loggers
    private static final HashSet<DependencyMetricsCollector> registeredMetricsCollectors = new HashSet<DependencyMetricsCollector>();
    
    // Config instance
    private static DependencyTrackerCB config;
    
    // Heartbeat Timer thread
    private static Timer s_heartBeatTimer;

    
    /**
     * The new collector's state is set to match the current logging flag right away. The getBean
     * call here can create the config and start the timer on the first registration. Because this
     * is a set, registering the same collector twice keeps one entry.
     */
    public static void registerMetricsCollector(final DependencyMetricsCollector dpmc) {
    	registeredMetricsCollectors.add(dpmc);
    	if (getBean().isHBLoggingEnabled()) {
    		dpmc.startMetricsCollection();
    	} else {
    		dpmc.stopMetricsCollection();
    	}
    	
    }
    public static void unregisterMetricsCollector(final DependencyMetricsCollector dpmc) {
    	registeredMetricsCollectors.remove(dpmc);
    }
    
    // logic to send heart beats for all registered logging categories
    private static void logHeartBeat() {
	// The exception is caught so it does not leave the TimerTask, since an uncaught exception
	// there would end the Timer thread and stop all later heartbeats. One failing collector still
	// skips the collectors after it for this run.
	try {
	    for (DependencyMetricsCollector dpmc: registeredMetricsCollectors) {
	    	logHeartBeat(dpmc.getReportName(), dpmc.getMetrics());
	    }
	} catch (Exception e) {
	    CalEventHelper.writeException("DT", e, false,
		    "DT Heartbeat error");
	}
    }
	
	/**
	 * This method sends heart beats for each key in map dependencyStatistics
	 * once's done, resets the map
	 * @param dependencyType
	 * @param dependencyStatistics
	 */
	private static void logHeartBeat(String dependencyType, Map<String, AtomicInteger> dependencyStatistics) {
		// The builder is reset after each entry, so each heartbeat carries one pair: a key "a"
		// with count 5 sends "a=5".
		final StringBuilder hbData = new StringBuilder();
		for (Map.Entry<String, AtomicInteger> entry : dependencyStatistics.entrySet()) {
			final String key = entry.getKey();
			final int count = entry.getValue().intValue();
			hbData.append(key).append('=').append(String.valueOf(count));
	    	final CalHeartbeat hb = CalHeartbeatFactory.create(HEARTBEAT_LOG_NAME, dependencyType, "0", hbData.toString());
	    	hb.completed();
	    	hbData.setLength(0);
		}
		// The map is cleared after reporting, so counts start from zero for the next interval.
		dependencyStatistics.clear();
	}
	
	private static void sendStartMsgToAllTrackers() {
		for (DependencyMetricsCollector dpmc: registeredMetricsCollectors) {
			dpmc.startMetricsCollection();
	    }
	}
    private static void sendStopMsgToAllTrackers() {
    	for (DependencyMetricsCollector dpmc: registeredMetricsCollectors) {
			dpmc.stopMetricsCollection();
	    }
	}

    /**
     * The null check runs under the class lock so concurrent first calls create the config only
     * once. DependencyTrackerCB.init must run before getInstance, which throws otherwise.
     */
    private static synchronized void init() {
    	if (config == null) {
    		DependencyTrackerCB.init();
    		config = DependencyTrackerCB.getInstance();
    		// config is already set at this point, so the getBean call inside scheduleTimer does
    		// not re-enter init.
    		scheduleTimer();
    	}    	
    }

    /**
     * The config is kept, so a later flag change can restart the timer and the collectors.
     */
    private static synchronized void stop() {
    	purgeTimer();
    	sendStopMsgToAllTrackers();
    }

    private static synchronized void scheduleTimer() {
		// The old timer is cancelled first so that rescheduling never leaves two timers running. A
		// daemon timer does not hold the JVM open.
		purgeTimer();
		s_heartBeatTimer = new Timer(true);

		final int intervalInMinutes = getBean().getHBInterval();

		// The first run starts at once. The default of 20 minutes becomes 20 * 60 * 1000L =
		// 1,200,000 ms.
		s_heartBeatTimer.scheduleAtFixedRate(new Monitor(), 0L, intervalInMinutes * 60 * 1000L);
    }

    private static synchronized void purgeTimer (){
	try {
	    if (s_heartBeatTimer != null) {	    	
	    	// A cancelled Timer cannot be scheduled again, which is why scheduleTimer always
	    	// builds a new one.
	    	s_heartBeatTimer.cancel();
	    	s_heartBeatTimer.purge();
	    }
	} catch (RuntimeException e) {
	    CalEventHelper.writeException("Warning", e, "error trying to cleanup dependency tracker timer");
	}
	
}
	
    private DependencyTracker() {
	// Nothing to do.
    }
	
    private static DependencyTrackerCB getBean() {
    	if (config == null) {
    		init();
    	}
		return  config;
    }
    
    private static Initializable s_Initializable = null;

    /**
     * Returns an Initializable for use in a ContextListener
     * 
     * @return Initializable
     */
    @SuppressWarnings("synthetic-access")
    public static synchronized Initializable getInitializable() {
	// A single cached Initializable is returned, so repeated calls share one lifecycle.
	if (s_Initializable != null) {
	    return s_Initializable;
	}
	BaseInitializable initializable = new BaseInitializable() {
	    @Override
	    protected void initialize(final InitializationContext ctx) {
		DependencyTracker.init();
	    }

	    @Override
	    protected void shutdown(final InitializationContext ctx) {
		DependencyTracker.stop();
	    }
	};
	s_Initializable = initializable;
	return s_Initializable;
    }

    static class Monitor extends TimerTask {
	@Override
	public void run() {
	    DependencyTracker.logHeartBeat();
	}
    }
    
    /**
     * The new interval is read back from the config bean inside scheduleTimer.
     */
    public static void notifyIntervalChange (final int newInterval) {
    	scheduleTimer();
    }

    public static void notifyFlagChange (boolean newFlag) {
    	// true restarts the timer and the collectors; false cancels the timer and stops every
    	// collector.
    	if (newFlag) {
    		scheduleTimer();
    		sendStartMsgToAllTrackers();
    	} else {
    		stop();
    	}
    }

}
