package com.ebay.kernel.initialization;

import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Remembers, from one start of the server to the next, which applications
 * (package prefixes of top-level modules) lazy initialization had to
 * initialize for commands, so the next start can initialize them in the
 * background ({@link LazyInitializationHelper}).
 * <p>
 * The runs are numbered; each start calls {@link #incrementRun()} once. The
 * data is kept in the file {@value #FILE_NAME} under the server's persistent
 * store ({@link RuntimeContext#getPersistentStore()}), holding the last
 * {@value #KEPT_RUNS} runs. Without a persistent store nothing is kept between
 * starts.
 */
public class ModuleUsageMonitor {

	static final String FILE_NAME = "ModuleUsageMonitor.properties";

	/** How many runs the file keeps. */
	static final int KEPT_RUNS = 5;

	private static final String CURRENT_RUN_KEY = "currentRun";
	private static final String RUN_KEY_PREFIX = "run.";

	private static final ModuleUsageMonitor s_instance = new ModuleUsageMonitor();

	private static Logger s_logger = null;

	/** The applications of each run, by run number. */
	private final Map<Integer, Set<String>> m_runs = new HashMap<Integer, Set<String>>();

	/**
	 * Stays 0 until load reads currentRun. On an empty store, the first incrementRun gives run 1.
	 */
	private int m_currentRun = 0;

	private boolean m_loaded = false;

	public static ModuleUsageMonitor getInstance() {
		return s_instance;
	}

	private ModuleUsageMonitor() {
	}

	private static Logger getLogger() {
		if (s_logger == null) {
			s_logger = Logger.getInstance(ModuleUsageMonitor.class);
		}
		return s_logger;
	}

	/**
	 * Starts a new run: the run after the last one stored.
	 */
	public synchronized void incrementRun() {
		// The file is loaded first, so the new run follows the stored one. Stored run 4 gives run
		// 5.
		load();
		m_currentRun++;
	}

	/**
	 * @param runsBack 1 for the previous run, 2 for the one before, ...
	 * @return the applications recorded in that run; empty if none
	 */
	public synchronized Set<String> getAppsFromPreviousRun(int runsBack) {
		load();
		// Example: with current run 7, runsBack 1 reads run 6 and runsBack 7 reads run 0. The
		// caller gets a copy, so changing it leaves the stored set alone.
		Set<String> apps = m_runs.get(Integer.valueOf(m_currentRun - runsBack));
		return apps == null ? new TreeSet<String>() : new TreeSet<String>(apps);
	}

	/**
	 * Records applications used in the current run.
	 *
	 * @param apps the package prefixes of the applications
	 */
	public synchronized void addAppsToCurrentRun(Collection<String> apps) {
		load();
		Integer run = Integer.valueOf(m_currentRun);
		Set<String> current = m_runs.get(run);
		if (current == null) {
			current = new TreeSet<String>();
			m_runs.put(run, current);
		}
		current.addAll(apps);
	}

	/**
	 * Writes the runs to the persistent store, if the server has one.
	 */
	public synchronized void flush() {
		load();
		File file = getFile();
		if (file == null) {
			return;
		}
		Properties props = new Properties();
		props.setProperty(CURRENT_RUN_KEY, String.valueOf(m_currentRun));
		for (Map.Entry<Integer, Set<String>> entry : m_runs.entrySet()) {
			int run = entry.getKey().intValue();
			// Only runs after currentRun - KEPT_RUNS are written. With run 7 and 5 kept, runs 3 to
			// 7 stay and runs up to 2 are dropped from the file.
			if (run <= m_currentRun - KEPT_RUNS) {
				continue;
			}
			StringBuilder apps = new StringBuilder();
			// Applications are joined with commas and split on them again by load. A name must
			// therefore not contain a comma.
			for (String app : entry.getValue()) {
				if (apps.length() > 0) {
					apps.append(',');
				}
				apps.append(app);
			}
			props.setProperty(RUN_KEY_PREFIX + run, apps.toString());
		}
		OutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			props.store(out, "Applications initialized for commands, by run");
		} catch (IOException e) {
			getLogger().log(LogLevel.WARN, "could not write " + file, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Reads the file once.
	 */
	private void load() {
		if (m_loaded) {
			return;
		}
		// This is set before reading, so an unreadable file is not tried again. The monitor then
		// keeps runs only in memory.
		m_loaded = true;
		File file = getFile();
		// With no file yet, history is empty and the run stays 0.
		if (file == null || !file.isFile()) {
			return;
		}
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			props.load(in);
		} catch (IOException e) {
			getLogger().log(LogLevel.WARN, "could not read " + file, e);
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		// One malformed number drops the whole history, entries already read included, and
		// restarts at run 0.
		try {
			m_currentRun = Integer.parseInt(props.getProperty(CURRENT_RUN_KEY, "0").trim());
			for (String key : props.stringPropertyNames()) {
				if (!key.startsWith(RUN_KEY_PREFIX)) {
					continue;
				}
				Integer run = Integer.valueOf(key.substring(RUN_KEY_PREFIX.length()).trim());
				Set<String> apps = new TreeSet<String>();
				// Blank items are skipped, so an empty value gives an empty set.
				for (String app : props.getProperty(key).split(",")) {
					if (app.trim().length() > 0) {
						apps.add(app.trim());
					}
				}
				m_runs.put(run, apps);
			}
		} catch (NumberFormatException e) {
			getLogger().log(LogLevel.WARN, "ignoring malformed " + file, e);
			m_runs.clear();
			m_currentRun = 0;
		}
	}

	/**
	 * @return the file in the persistent store, or null if there is no
	 *         persistent store on the file system
	 */
	private static File getFile() {
		URL store = RuntimeContext.getPersistentStore();
		// Only file: URLs map to a File. Any other protocol keeps nothing between starts.
		if (store == null || !"file".equals(store.getProtocol())) {
			return null;
		}
		try {
			// If the URL cannot be turned into a File by URI, the fallback uses its path as
			// written, percent escapes included.
			return new File(new File(store.toURI()), FILE_NAME);
		} catch (URISyntaxException e) {
			return new File(new File(store.getPath()), FILE_NAME);
		} catch (IllegalArgumentException e) {
			return new File(new File(store.getPath()), FILE_NAME);
		}
	}
}
