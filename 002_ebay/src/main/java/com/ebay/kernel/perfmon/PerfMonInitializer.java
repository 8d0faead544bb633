package com.ebay.kernel.perfmon;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.calwrapper.CalListenerRegister;
import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.Initializable;
import com.ebay.kernel.initialization.InitializationContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.metrics.CalPublisher;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.ebaysf.metrics.MetricsRegistry;
import org.ebaysf.metrics.core.MetricsConfigurationException;
import org.ebaysf.metrics.core.Publisher;

/**
 * Initializes the performance monitoring. The CAL metrics's
 * CalPublisher is set here.
 *
 */
public class PerfMonInitializer
{
    /**
     * Set only by restartMonitor and cleared only by cleanup, so it tracks whether a Monitor is
     * running, not whether init has finished its registrations.
     */
    private static boolean s_initialized = false;

    private static Initializable s_initializable = null;

    /**
     * Returns the {@link Initializable} of this class.
     */
    public static synchronized Initializable getInitializable() {
        // The same Initializable is handed out on every call; the method is synchronized so two
        // first callers cannot build two instances.
        if (s_initializable != null) {
            return s_initializable;
        }
        BaseInitializable initializable = new BaseInitializable() {
            @Override
            protected void initialize(InitializationContext ctx) {
                PerfMonInitializer.init();
            }

            @Override
            protected void shutdown(InitializationContext ctx) {
                PerfMonInitializer.cleanup();
            }

            public boolean isNotifyUponInitDone() {
                return true;
            }
        };
        s_initializable = initializable;
        return s_initializable;
    }

    public static void init(){
        // After init, s_initialized stays true unless cleanup runs, so a second init call skips
        // all registration; after cleanup, a new init registers the listeners and components
        // again.
        if(!s_initialized){

            PerfMonConfigBean perfMonConfigBean = PerfMonConfigBean.getBean();
			perfMonConfigBean.addPropertyChangeListener(metricsPropertyChangeListener);
			// restartMonitor calls cleanup first, which does nothing here because s_initialized is
			// still false, then starts the Monitor chosen by the metrics flag.
			restartMonitor(perfMonConfigBean.isMetrics());
			
            // Register ComponentStatus
            ComponentStatus perfMonComponentStatus = new PerfMonComponentStatus();
            Registration.registerComponent(perfMonComponentStatus);

            // Register the JCT ComponentStatus
            ComponentStatus jctComponentStatus = new JavaCpuTimeStatus();
            Registration.registerComponent(jctComponentStatus);

            // Register a CalEventListener for the OOM alerts.
            CalListenerRegister.registerCalEventListeners(OOMListener.getInstance());

            // Register a listener so we can react if the JCT
            // configuration changes.
            JavaCpuTimeConfigBean jctRtcb = JavaCpuTimeConfigBean.getBean();
            JctConfigListener jctConfigListener = new JctConfigListener();
            jctRtcb.addPropertyChangeListener(jctConfigListener);

            // Register the CAL publisher with metrics package
			try {
				// One CalPublisher instance serves both metrics and alerts; if setting either
				// fails, the error is logged and init carries on without rethrowing.
				Publisher publisher = new CalPublisher();
				MetricsRegistry.setMetricsPublisher(publisher);
				MetricsRegistry.setAlertsPublisher(publisher);
			} catch (MetricsConfigurationException e) {
				Logger.getInstance(PerfMonInitializer.class).log(LogLevel.ERROR, "Could not set CAL-metrics' publisher.", e);
			}
        }
    }

    public static void cleanup(){
        if(s_initialized){
            // Both Monitor kinds are shut down whichever one was started, so a switch of the
            // metrics flag always leaves only the newly chosen one running.
            Monitor.shutdown();
	    	com.ebay.kernel.perfmon.metrics.Monitor.shutdown();
            s_initialized = false;
        }
    }

	/* The listener for the runtime change of the 'feature' switch metrics
	*(metricsEnabled property) in the configuration.
	*/
	static PropertyChangeListener metricsPropertyChangeListener = new PropertyChangeListener(){

		@Override
		public void propertyChange(PropertyChangeEvent evt) {

			BeanPropertyInfo prop = BaseConfigBean.getBeanPropertyInfo(evt);

			/*
			Cleanup Monitor and start it again, if the feature switch 'metrics' changes.
			*/
			if (prop == PerfMonConfigBean.METRICS_ENABLED) {
				// Unboxed in restartMonitor, so a null new value would throw NullPointerException
				// there.
				Boolean metricsEnabled = (Boolean)evt.getNewValue();
				restartMonitor(metricsEnabled);
			}
		}
	};

	/*
	Start the Monitor service after shutting it down and setting the metric service.
	*/
	private static void restartMonitor(Boolean isMetricsFramework) {
		// cleanup must come first so the Monitor for the old flag value is stopped before the
		// other one starts.
		cleanup();
		if (isMetricsFramework) {	
			com.ebay.kernel.perfmon.metrics.Monitor.initialize(PerfMonConfigBean.getBean());
		} else {
			Monitor.initialize(PerfMonConfigBean.getBean());
		}
		s_initialized = true;
	}
}
