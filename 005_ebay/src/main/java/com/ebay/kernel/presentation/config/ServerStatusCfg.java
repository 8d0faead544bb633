package com.ebay.kernel.presentation.config;

import com.ebay.kernel.BaseEnum;
import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.Registration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * This class provides interfaces to determine the ServeTraffic and Startup
 * initialization status of this server.
 * 
 * The server state depends on the initialization and serve traffic status:
 * 'Ready' - Server is serving traffic and initialization succeeded. 
 * 'ServeTrafficOnButInitializationFailed' - Server serve traffic yet failed
 *           on startup initialization.
 * 'ServeTrafficOffAndInitializationFailed' - Server failed initialization 
 *           and ServeTraffic is disabled.
 * 'ServeTrafficOffAndInitializationSuccess' - Server successfully
 *           initialized and ServeTraffic is disabled.
 * 'ServeTrafficOffAndInitializing' / 'ServeTrafficOnButInitializing' - Server
 *           is still initializing.
 *           
 * ComponentStatus contains an alias of "serverstatus" as an identifier of this class.
 */
public class ServerStatusCfg {

	// Default initialization is not success
	private static boolean s_initSuccess = false;

	// Default is not serve traffic.
	private static boolean s_serveTraffic = false;

	// Has initialization started and not stopped.
	private static boolean s_isInitializing = false;

	// Default state out of traffic and init failed.
	private static ServerStateEnum s_state = ServerStateEnum.OUT_OF_TRAFFIC_INIT_FAILED;

	/**
	 * ServeTrafficCfg.init must already have run, because isTrafficEnabled and addListener both
	 * use its bean.
	 */
	public static void init() {
		registerServerStatusComponentStatus();

		// The state is seeded with the current traffic status before listening. This keeps s_state
		// correct even if no change event ever fires.
		setServeTraffic(ServeTrafficCfg.isTrafficEnabled());

		ServeTrafficCfg.addListener(new PropertyChangeListener() {
			// The status is read through isTrafficEnabled, so any status other than ENABLED counts
			// as not serving traffic.
			public void propertyChange(PropertyChangeEvent evt) {

				// Every ServeTraffic status change will go through this place.
				// Update internal state
				setServeTraffic(ServeTrafficCfg.isTrafficEnabled());
			}
		});
	}

	/**
	 * Sets the serve traffic status and updates the server state.
	 * @param newValue
	 */
	public static void setServeTraffic(boolean newValue) {
		s_serveTraffic = newValue;

		// serve traffic has to sync with state.
		s_state = ServerStateEnum.getState(s_initSuccess, s_serveTraffic);
	}

	/**
	 * Marks the end of initialization with its result and updates the server state.
	 * @param success
	 */
	public static void setInitialization(boolean success) {

		// If server is initializing ...
		if (ServerStatusCfg.isInitializing()) {

			// stop init.
			markInitEnd();
		}

		// The initializing flag has already been cleared above, so getState yields a finished
		// state. For example, success with traffic on gives READY, and failure with traffic off
		// gives OUT_OF_TRAFFIC_INIT_FAILED.
		s_initSuccess = success;

		// initialization state has to sync with state.
		s_state = ServerStateEnum.getState(s_initSuccess, s_serveTraffic);
	}

	/**
	 * Indicates whether server initialization has been started and has not completed. 
	 * @return <code>true</code> initialization started and has not completed
	 * <code>false</code> otherwise
	 */
	public static boolean isInitializing() {
		return s_isInitializing;
	}

	/**
	 * Marks the initialization start. 
	 */
	public static void markInitStart() {
		// Only the flag is set here. s_state shows an initializing value only after the next
		// setServeTraffic call recomputes it.
		s_isInitializing = true;
	}

	/**
	 * Marks the initialization end. 
	 */
	private static void markInitEnd() {
		s_isInitializing = false;
	}

	private static void registerServerStatusComponentStatus() {

		ComponentStatus component = new ComponentStatus() {

			public String getName() {
				return "Server Status";
			}

			@SuppressWarnings("unchecked")
			public List getProperties() {
				@SuppressWarnings("unchecked")
				final List propList = new ArrayList();
				Map<String, Object> prop = new HashMap<String, Object>(2);
				// The state name is read at the time of each call, for example "Ready".
				prop.put("Status", s_state.getName());
				propList.add(prop);

				return propList;
			}

			public String getStatus() {
				// This always reports "ok"; the server state is carried only in the "Status"
				// property.
				return "ok";
			}

			public String getAlias() {
				return "serverstatus";
			}
		};
		Registration.registerComponent(component);
	}

	static class ServerStateEnum extends BaseEnum {

		private static final long serialVersionUID = 6452206963548286048L;

		/**
		 * The ids do not follow declaration order (1, 4, 2, 3, 5, 6). get and getElseReturn look
		 * up by these ids, not by position.
		 */
		static final ServerStateEnum READY = new ServerStateEnum("Ready", 1);
		static final ServerStateEnum IN_TRAFFIC_INIT_FAILED = new ServerStateEnum(
				"ServeTrafficOnButInitializationFailed", 4);
		static final ServerStateEnum OUT_OF_TRAFFIC_INIT_FAILED = new ServerStateEnum(
				"ServeTrafficOffAndInitializationFailed", 2);
		static final ServerStateEnum OUT_OF_TRAFFIC_INIT_SUCC = new ServerStateEnum(
				"ServeTrafficOffAndInitializationSuccess", 3);
		static final ServerStateEnum OUT_OF_TRAFFIC_INITIALIZING = new ServerStateEnum(
				"ServeTrafficOffAndInitializing", 5);
		static final ServerStateEnum IN_TRAFFIC_INITIALIZING = new ServerStateEnum("ServeTrafficOnButInitializing",
				6);

		/**
		 * This method is accessed from ServerStatusCfg.setInitialization and
		 * ServerStatusCfg.setServeTraffic.
		 * 
		 * Maps ServeTraffic and Initialization status to one of the available states.
		 * @param initSuccess
		 * @param serveTraffic
		 * @return
		 */
		static ServerStateEnum getState(boolean initSuccess, boolean serveTraffic) {

			// This default covers the one remaining combination: not initializing, init failed,
			// traffic off.
			ServerStateEnum state = OUT_OF_TRAFFIC_INIT_FAILED;
			// While initializing, initSuccess is ignored and only the traffic flag decides the
			// state.
			if (ServerStatusCfg.isInitializing()) {
				// Server is currently initializing.
				if (serveTraffic) {
					state = IN_TRAFFIC_INITIALIZING;
				} else {
					state = OUT_OF_TRAFFIC_INITIALIZING;
				}
			} else if (initSuccess && serveTraffic) {
				// server has finished initialization, and is running with Serve Traffic On
				state = READY;
			} else if (!initSuccess && serveTraffic) {
				state = IN_TRAFFIC_INIT_FAILED;
			} else if (initSuccess && !serveTraffic) {
				state = OUT_OF_TRAFFIC_INIT_SUCC;
			}

			return state;
		}

		/**
		 * Create ServerStateEnum with given name.
		 *
		 * @param name
		 */
		private ServerStateEnum(String name, int intValue) {
			super(intValue, name);
		}

		/**
		 *
		 * @param key
		 * @return ServerStateEnum with given value. Null if no ServerStateEnum matching given value
		 */
		public static ServerStateEnum get(int key) {
			return (ServerStateEnum) getEnum(ServerStateEnum.class, key);
		}

		/**
		 *
		 * @param key
		 * @return ServerStateEnum with given value. elseEnum if no ServerStateEnum matching given key
		 */
		public static ServerStateEnum getElseReturn(int key, ServerStateEnum elseEnum) {
			return (ServerStateEnum) getElseReturnEnum(ServerStateEnum.class, key, elseEnum);
		}

		/**
		 * @return Iterator over all ServerStateEnum instances.
		 */
		public static ListIterator iterator() {
			return getIterator(ServerStateEnum.class);
		}
	} // class ServerStateEnum	 

}
