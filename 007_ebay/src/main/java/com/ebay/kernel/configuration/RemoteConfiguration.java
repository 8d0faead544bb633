/*
 * Serves configuration overrides keyed by profile id, enabled by default only outside production
 * and sandbox builds. getProperty reads the profile from the calling thread's
 * ConfigProfileContext. The first lookup for a profile fetches a JSON object of values from
 * <endpoint>/<profile> over HTTP and falls back to a <profile>.properties resource beside this
 * class; a non-empty result is cached in a static map. A fixed-rate background task refetches each
 * cached profile and replaces it only with a non-empty result, and insert merges entries into the
 * cache from code.
 */
package com.ebay.kernel.configuration;

import com.ebay.kernel.bean.configuration.ConfigProfileContext;
import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.resource.ResourceUtil;
import com.ebay.kernel.util.FileUtils;
import com.ebay.kernel.util.TaskScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Remote configuration override
 */
public class RemoteConfiguration {
	
	private static final Logger s_logger = Logger.getInstance(RemoteConfiguration.class);
	
	private static final RemoteConfiguration s_instance = new RemoteConfiguration();

	public static RemoteConfiguration getInstance() {
		return s_instance;
	}

	private boolean m_enabled = false;
	private String m_endpointUrl;
	/**
	 * Taken as minutes and converted to milliseconds when a timer is created, so the default 5
	 * gives 300000 ms between refreshes; a change takes effect only when reset or re-enabling
	 * builds a new timer.
	 */
	private long m_refreshInterval = 5; //minutes


	/**
	 * Static and concurrent because the refresh task writes it from the timer thread while request
	 * threads read it; ConcurrentHashMap lets refreshCache iterate the keys while entries are
	 * added.
	 */
	private static Map<String,Properties> s_profileMap = new ConcurrentHashMap<String,Properties>();

	/**
	 * Timer instance for background refresh
	 */
	private TaskScheduler m_cacheRefreshTimer = null;
	private RemoteConfigRefreshTask m_refreshTask = null;
	/**
	 * HTTP connect and read timeouts in milliseconds; they are read on each request, so a change
	 * applies to the next fetch.
	 */
	private int m_connectTimeout = 500; 
	private int m_socketTimeout = 500;	

	/**
	 * Default constructor
	 */
	private RemoteConfiguration() {
		// Kicks off the cache refresh process in the background after enabling.
		if (!AppBuildConfig.getInstance().isProduction() && !AppBuildConfig.getInstance().isSandbox()) {
			m_enabled = true;		
			initialize();
		}
	}
	
	private void initialize() {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("Initializing RemoteConfiguration");
		}
		m_refreshTask = new RemoteConfigRefreshTask();
		m_cacheRefreshTimer = new TaskScheduler(true);
		m_cacheRefreshTimer.scheduleAtFixedRate(m_refreshTask,0,getRefreshInterval()*60*1000);
	}

	public String getEndPointUrl() {
		return m_endpointUrl;
	}

	public void setEndPointUrl(String endPointUrl) {
		this.m_endpointUrl = endPointUrl;
	}

	public long getRefreshInterval() {
		return m_refreshInterval;
	}

	public void setRefreshInterval(long refreshInterval) {
		this.m_refreshInterval = refreshInterval;
	}

	public boolean isEnabled() {
		return m_enabled;
	}
	
	public void setEnabled(boolean enabled) {
		// Disabling cancels the timer, and enabling from disabled builds a new task and timer
		// through initialize; setting the current value again changes nothing.
		if (this.m_enabled && !enabled) {
			if (m_cacheRefreshTimer!=null) {
				m_cacheRefreshTimer.cancel();			
				m_cacheRefreshTimer.purge();			
			}
		}
		else if (!this.m_enabled && enabled) {
			initialize();
		}
		this.m_enabled = enabled;
	}
	
	
	public int getConnectTimeout() {
		return m_connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.m_connectTimeout = connectTimeout;
	}

	public int getSocketTimeout() {
		return m_socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.m_socketTimeout = socketTimeout;
	}

	public Object getProperty(String key) {
		// Gives null when disabled or when the thread has no profile, so the overrideable beans
		// fall back to their own values.
		if (!isEnabled()) {
			return null;
		}
		String profile = ConfigProfileContext.getContext().getProfile();
		if (profile==null) {
			return null;
		}
		return getProperty(profile,key);		
	}



	public Object getProperty(String profile, String key) {
		Properties p = getProperties(profile);
		if (p != null) {
			Object v = p.get(key);
			if (v != null) {
				// Each hit is reported as a CAL event carrying the profile and the key=value pair,
				// plus a debug log; misses are not reported.
				CalEvent ce = CalEventFactory.create("RemoteConfiguration", profile, "0", key + "=" + v);	
				ce.completed();
				if (s_logger.isDebugEnabled()) {
					s_logger.debug("RemoteConfiguration: profileId ="+profile+", "+key + "=" + v);	
				}				
			}
			return v;
		}
		return null;
	}

	public synchronized void reset() {
		// synchronized so that only one thread rebuilds the refresh timer at a time
		if (m_cacheRefreshTimer!=null) {
			m_cacheRefreshTimer.cancel();		
			m_cacheRefreshTimer.purge();		
			// Replaces both the task and the scheduler so the current refresh interval applies;
			// nothing happens if no timer was ever started.
			m_refreshTask = new RemoteConfigRefreshTask();
			m_cacheRefreshTimer = new TaskScheduler(true);
			m_cacheRefreshTimer.scheduleAtFixedRate(m_refreshTask,0,getRefreshInterval()*60*1000);
		}
	}
	

	private Properties getProperties(String profile) {
		Properties p = s_profileMap.get(profile);
		if (p==null) {
			// On a cache miss the remote service is tried first, and an empty or failed remote
			// result falls through to the resource, so profile qa1 reads qa1.properties. Empty
			// results from either source are not cached, so the next lookup tries again.
			p = getRemoteProperties(profile);
			if (p == null || p.isEmpty()) {
				try {
					p = ResourceUtil.getResourceAsProperties(RemoteConfiguration.class,profile+".properties");				
					if (p != null && s_logger.isDebugEnabled()) {
						s_logger.debug("Loaded configuration override for "+profile + " from  "+profile+".properties");	
						s_logger.debug(p.toString());
					}
					if (p != null && !p.isEmpty()) {
						s_profileMap.put(profile, p);		
					}
				} catch (IOException e) {		
					if (s_logger.isDebugEnabled()) {
						s_logger.log(LogLevel.DEBUG,"Error loading configuration override for "+profile, e);					
					}
				}
			}else {
				s_profileMap.put(profile, p);		
			}
		}
		return p;
	}
	
	public void insert(String profile, Properties p) {
		if (p==null || profile==null) {
			return;
		}		
		// A cached profile is merged key by key, with the new values replacing old ones; a profile
		// not yet cached takes the given Properties object itself.
		Properties existP = s_profileMap.get(profile);
		if (existP==null) {
			s_profileMap.put(profile, p);					
		}else {
			for (Map.Entry<Object, Object> entry: p.entrySet()) {
				if (entry.getKey() !=null && entry.getValue()!=null) {
					existP.put((String)entry.getKey(), (String)entry.getValue());
				}
			}
				
		}
	}
	
	private Properties getRemoteProperties(String profile) {
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("Fetching Remote Configuration for "+profile);			
		}
		if (getEndPointUrl() == null) {
			s_logger.log(LogLevel.ERROR,"EndPointUrl is null");
			return null;
		}

		// The profile id is appended to the endpoint after a slash, without encoding.
		String path = getEndPointUrl() + "/" + profile;
		Properties p = null;
		try {
			p = getAsProperties(invokeRemoteConfigService(path));			

			if (p == null) {
				s_logger.log(LogLevel.ERROR,"Unmarshalling failed from remote configuration service at " + path);
				return p;

			}
			if (s_logger.isDebugEnabled()) {
				s_logger.debug("Fetched Remote Configuration for "+profile);
				s_logger.debug(p.toString());
			}			

		} catch (Exception e) {
			// The failure is logged and null is returned, so getProperties moves on to the local
			// resource.
			s_logger.log(LogLevel.ERROR,"Error fetching  Remote Configuration from " + path,e);
		}
		return p;

	}

	/**
	 * Call remote configuration service
	 * @param path the service URL
	 * @return the response body, or null if the call did not succeed
	 */
	private String invokeRemoteConfigService(String path) {
		HttpURLConnection urlConn = null;
		URL url = null;
		String response = null;
		try {
			url = new URL(path);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setDoInput(true);
			urlConn.setConnectTimeout(getConnectTimeout());
			urlConn.setReadTimeout(getSocketTimeout());
			// Only 200, 201 and 202 yield a body; any other status or an exception leaves the
			// response null, and an opened connection is disconnected in the finally block.
			if (urlConn.getResponseCode() == 200
					|| urlConn.getResponseCode() == 202
					|| urlConn.getResponseCode() == 201) {
				InputStream in = urlConn.getInputStream();
				response = FileUtils.readStream(in);
			}
		} catch (Exception e) {
			s_logger.log(LogLevel.ERROR,"Connect to URL(" + url + ") error:" + e.getMessage());
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		return response;
	}

	/**
	 * Null or empty input gives null, and so does JSON that cannot be read in full.
	 */
	private Properties getAsProperties(String jsonString) {
		Properties p = new Properties();
		if (jsonString == null || jsonString.isEmpty()) {
			return null;
		}
		try {
			JSONObject jo = new JSONObject(jsonString);
			Iterator<?> iter = jo.keys();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                // Each top-level key becomes a property whose value is read through getString, so
                // {"a.b":"1"} gives the property a.b=1.
                String value = jo.getString(key);                
                p.setProperty(key, value);
            }
		} catch (JSONException e) {
			s_logger.log(LogLevel.ERROR,e.getMessage(),e);
			return null;
		}		
		return p;

	}
	
	private static void refreshCache() {	
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("Refreshing Remote Configuration cache");			
		}
		// Only profiles already cached are refreshed, and a failed or empty fetch keeps the
		// previous values.
		for (String profileId:s_profileMap.keySet()) {
			Properties p = getInstance().getRemoteProperties(profileId);
			if (p != null && !p.isEmpty()) {
				if (s_logger.isDebugEnabled()) {
					s_logger.debug("Refreshing Remote Configuration for "+profileId);
				}
				s_profileMap.put(profileId, p);
			}			
		}		
	}
	
	/**
	 * Task that refreshes the cached profiles from the remote service
	 */
	static class RemoteConfigRefreshTask extends TimerTask {

		@Override
		public void run() {
			refreshCache();
		}
	}
}
