/*
 * Collects XSLT transform statistics for display as a component status: global counters plus a
 * per-path record that each update method creates the first time it sees a stylesheet path.
 * Callers report events through the update methods, which take either one path or an array of
 * paths; passing null updates only the global counters. getProperties renders one map of global
 * figures followed by one map per path, and derives averages from totals and request counts. A
 * daemon timer started by the constructor clears the one-minute count every minute and the
 * ten-minute count on every tenth run.
 */
package com.ebay.kernel.util.xsl;

import com.ebay.kernel.component.ComponentStatus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * XSLT Engine ComponentStatus
 *
 */
public class XslTransformComponentStatus implements ComponentStatus {
	private String			m_name;

	private TimerTask       m_counterTimerTask = null;

	protected long  m_totalRequestCount      = 0;
	/**
	 * Cleared by the timer task every 60 seconds, so it holds the requests since the last reset
	 * rather than a sliding one-minute window.
	 */
	protected long  m_1minRequestCount       = 0;
	/**
	 * Cleared on every tenth timer run, roughly once every ten minutes.
	 */
	protected long  m_10minRequestCount      = 0;
	protected long  m_errorRequestCount      = 0;
	protected long  m_notFoundInCacheCount   = 0;
	protected long  m_busyCompileCount		  = 0;
	protected long  m_totalTime              = 0;
	/**
	 * Zero means no sample yet; the timing updates treat 0 as unset and replace it with the next
	 * delta.
	 */
	protected long  m_minTime                = 0;
	protected long  m_maxTime                = 0;
	protected long  m_coprocTotalTime        = 0;
	protected long  m_coprocMinTime          = 0;
	protected long  m_coprocMaxTime          = 0;
	protected long  m_socketReuseCount       = 0; // number of times sockets were
	                                              // reused
	protected long  m_totalConnectionsCreated = 0; // total number of connections
	                                               // created
	protected Map<String, XsltRequestStat> m_xslFileStats = new HashMap<String, XsltRequestStat>();

	public XslTransformComponentStatus(String name) {
		this.m_name = name;
		createCounterTimerTask();
	}

	@Override
	public String getName() {
		return m_name;
	}

	protected void setName(String name) {
		this.m_name = name;
	}

	@Override
	public List<Map<String, String>> getProperties() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		Map<String, String> prop = new HashMap<String, String>();

		prop.put("Total Requests Processed", String.valueOf(m_totalRequestCount));
		prop.put("Requests in last 1 min", String.valueOf(m_1minRequestCount));
		prop.put("Requests in last 10 min", String.valueOf(m_10minRequestCount));
		prop.put("Transform Error Count", String.valueOf(m_errorRequestCount));
		prop.put("NotInCache Count", String.valueOf(m_notFoundInCacheCount));
		prop.put("BusyCompile Count", String.valueOf(m_busyCompileCount));

		// Both averages divide by m_totalRequestCount, which only updateRequestStats increments,
		// and they show 0 when no requests exist instead of dividing by zero; for example, 250 ms
		// over 4 requests gives 62.5.
		float average = m_totalRequestCount == 0 ? 0 : ((float) m_totalTime / m_totalRequestCount);
		prop.put("Min/Max/Avg (ms)", m_minTime + " / " + m_maxTime + " / " + format(average));

		average = m_totalRequestCount == 0 ? 0 : ((float) m_coprocTotalTime / m_totalRequestCount);
		prop.put("Coproc Min/Max/Avg (ms)", m_coprocMinTime + " / " + m_coprocMaxTime + " / " + format(average));

		prop.put("Socket Reuse Count", m_socketReuseCount + "");
		prop.put("Socket Connections Created", m_totalConnectionsCreated + "");
		list.add(prop);

		XsltRequestStat stat;
		// Per-file entries come out in HashMap iteration order, which is neither insertion order
		// nor path order.
		Iterator<String> iter = m_xslFileStats.keySet().iterator();
		while (iter.hasNext()) {
			prop = new HashMap<String, String>();

			String filePath = iter.next();
			stat = m_xslFileStats.get(filePath);
			prop.put("File Path", filePath);
			prop.put("Request Count", stat.m_requests + "");
			prop.put("Error Count", stat.m_errors + "");
			prop.put("File NotInCache Count", stat.m_notFoundInCache + "");
			prop.put("File BusyCompile Count", stat.m_busyCompileCount + "");
			// Divides by this file's m_requests, and a record first created by a timing update
			// starts that at 0, so its average shows 0 until a request is counted for the path.
			average = stat.m_requests == 0 ? 0 : ((float) stat.m_totalTime / stat.m_requests);
			prop.put("File Min/Max/Avg (ms)", stat.m_minTime + " / " + stat.m_maxTime + " / " + format(average));

			average = stat.m_requests == 0 ? 0 : ((float) stat.m_coprocTotalTime / stat.m_requests);
			prop.put("Coproc File Min/Max/Avg (ms)", stat.m_coprocMinTime + " / " + stat.m_coprocMaxTime + " / " + format(average));

			list.add(prop);
		}

		return list;
	}

	@Override
	public String getStatus() {
		return "created";
	}

	@Override
	public String getAlias() {
		return this.m_name.toLowerCase();
	}

	public void updateErrorStats(final String[] xslPaths) {
		// The global count rises once per call, while each listed path gets its own increment; a
		// path listed twice in the array is counted twice.
		m_errorRequestCount++;
		if (xslPaths == null) {
			return;
		}

		for (int i = 0; i < xslPaths.length; i++) {
			XsltRequestStat stat = m_xslFileStats.get(xslPaths[i]);
			// A new record counts this call as its first request as well as its first error, so an
			// error reported before updateRequestStats still shows one request for that file.
			if (stat == null) {
				stat = new XsltRequestStat();
				stat.m_requests = 1;
				stat.m_errors = 1;
				// Only the put is made while holding the map's monitor; the lookup and the counter
				// increments are done outside it.
				synchronized (m_xslFileStats) {
					m_xslFileStats.put(xslPaths[i], stat);
				}
			}
			else {
				stat.m_errors++;
			}
		}
	}

	/**
	 * Same rules as the array form, applied to a single path.
	 */
	public void updateErrorStats(final String xslPath) {
		m_errorRequestCount++;
		if (xslPath == null) {
			return;
		}

		XsltRequestStat stat = m_xslFileStats.get(xslPath);
		if (stat == null) {
			stat = new XsltRequestStat();
			stat.m_requests = 1;
			stat.m_errors = 1;
			synchronized (m_xslFileStats) {
				m_xslFileStats.put(xslPath, stat);
			}
		}
		else {
			stat.m_errors++;
		}
	}

	public void updateNotInCacheStats(final String[] xslPaths) {
		// Counts cache misses globally and per path, seeding a new record with one request and one
		// miss.
		m_notFoundInCacheCount++;
		if (xslPaths == null) {
			return;
		}

		for (int i = 0; i < xslPaths.length; i++) {
			XsltRequestStat stat = m_xslFileStats.get(xslPaths[i]);
			if (stat == null) {
				stat = new XsltRequestStat();
				stat.m_requests = 1;
				stat.m_notFoundInCache = 1;
				synchronized (m_xslFileStats) {
					m_xslFileStats.put(xslPaths[i], stat);
				}
			}
			else {
				stat.m_notFoundInCache++;
			}
		}
	}

	public void updateNotInCacheStats(final String xslPath) {
		// Single-path form of the cache-miss update, with the same seeding of new records.
		m_notFoundInCacheCount++;
		if (xslPath == null) {
			return;
		}

		XsltRequestStat stat = m_xslFileStats.get(xslPath);
		if (stat == null) {
			stat = new XsltRequestStat();
			stat.m_requests = 1;
			stat.m_notFoundInCache = 1;
			synchronized (m_xslFileStats) {
				m_xslFileStats.put(xslPath, stat);
			}
		}
		else {
			stat.m_notFoundInCache++;
		}
	}

	public void updateBusyCompileStats(final String[] xslPaths) {
		// Counts busy-compile events globally and per path; a new record starts with one request
		// and one busy-compile count.
		m_busyCompileCount++;
		if (xslPaths == null) {
			return;
		}

		for (int i = 0; i < xslPaths.length; i++) {
			XsltRequestStat stat = m_xslFileStats.get(xslPaths[i]);
			if (stat == null) {
				stat = new XsltRequestStat();
				stat.m_requests = 1;
				stat.m_busyCompileCount = 1;
				synchronized (m_xslFileStats) {
					m_xslFileStats.put(xslPaths[i], stat);
				}
			}
			else {
				stat.m_busyCompileCount++;
			}
		}
	}

	public void updateBusyCompileStats(final String xslPath) {
		m_busyCompileCount++;
		if (xslPath == null) {
			return;
		}

		XsltRequestStat stat = m_xslFileStats.get(xslPath);
		if (stat == null) {
			stat = new XsltRequestStat();
			stat.m_requests = 1;
			stat.m_busyCompileCount = 1;
			synchronized (m_xslFileStats) {
				m_xslFileStats.put(xslPath, stat);
			}
		}
		else {
			stat.m_busyCompileCount++;
		}
	}

	public void updateTimingStats(final String[] xslPaths, long delta) {
		m_totalTime += delta;

		// Because zero means unset, the first delta always becomes the minimum; deltas 5, 3, 8
		// leave min 3 and max 8. A delta of 0 is stored as 0 and is then replaced by the next
		// delta, so zero samples never remain as the minimum.
		if (delta < m_minTime || m_minTime == 0) {
			m_minTime = delta;
		}

		if (delta > m_maxTime) {
			m_maxTime = delta;
		}

		if (xslPaths == null) {
			return;
		}

		for (int i = 0; i < xslPaths.length; i++) {
			XsltRequestStat stat = m_xslFileStats.get(xslPaths[i]);
			if (stat == null) {
				// A record created here leaves m_requests at 0, unlike the counter updates, which
				// start it at 1.
				stat = new XsltRequestStat();
				stat.m_totalTime = delta;
				stat.m_maxTime = delta;
				stat.m_minTime = delta;
				synchronized (m_xslFileStats) {
					m_xslFileStats.put(xslPaths[i], stat);
				}
			}
			else {
				stat.m_totalTime += delta;
				if (delta < stat.m_minTime || stat.m_minTime == 0) {
					stat.m_minTime = delta;
				}
				if (delta > stat.m_maxTime) {
					stat.m_maxTime = delta;
				}
			}
		}
	}

	public void updateCoprocTimingStats(final String[] xslPaths, long delta) {
		m_coprocTotalTime += delta;

		// Coprocessor timings follow the same rules for zero minimum, maximum and running total as
		// the main timings.
		if (delta < m_coprocMinTime || m_coprocMinTime == 0) {
			m_coprocMinTime = delta;
		}

		if (delta > m_coprocMaxTime) {
			m_coprocMaxTime = delta;
		}

		if (xslPaths == null) {
			return;
		}

		for (int i = 0; i < xslPaths.length; i++) {
			XsltRequestStat stat = m_xslFileStats.get(xslPaths[i]);
			if (stat == null) {
				stat = new XsltRequestStat();
				stat.m_coprocTotalTime = delta;
				stat.m_coprocMaxTime = delta;
				stat.m_coprocMinTime = delta;
				synchronized (m_xslFileStats) {
					m_xslFileStats.put(xslPaths[i], stat);
				}
			}
			else {
				stat.m_coprocTotalTime += delta;
				if (delta < stat.m_coprocMinTime || stat.m_coprocMinTime == 0) {
					stat.m_coprocMinTime = delta;
				}
				if (delta > stat.m_coprocMaxTime) {
					stat.m_coprocMaxTime = delta;
				}
			}
		}
	}

	public void updateTimingStats(final String xslPath, long delta) {
		// Single-path form of the timing update; global figures change even when xslPath is null.
		m_totalTime += delta;

		if (delta < m_minTime || m_minTime == 0) {
			m_minTime = delta;
		}

		if (delta > m_maxTime) {
			m_maxTime = delta;
		}

		if (xslPath == null) {
			return;
		}

		XsltRequestStat stat = m_xslFileStats.get(xslPath);
		if (stat == null) {
			stat = new XsltRequestStat();
			stat.m_totalTime = delta;
			stat.m_maxTime = delta;
			stat.m_minTime = delta;
			synchronized (m_xslFileStats) {
				m_xslFileStats.put(xslPath, stat);
			}
		}
		else {
			stat.m_totalTime += delta;
			if (delta < stat.m_minTime || stat.m_minTime == 0) {
				stat.m_minTime = delta;
			}
			if (delta > stat.m_maxTime) {
				stat.m_maxTime = delta;
			}
		}
	}

	public void updateRequestStats(final String[] xslPaths) {
		// Raises the all-time, one-minute and ten-minute counts together; this is the only method
		// that feeds the divisor used for the global averages.
		m_totalRequestCount++;
		m_1minRequestCount++;
		m_10minRequestCount++;
		if (xslPaths == null) {
			return;
		}

		for (int i = 0; i < xslPaths.length; i++) {
			XsltRequestStat stat = m_xslFileStats.get(xslPaths[i]);
			if (stat == null) {
				stat = new XsltRequestStat();
				stat.m_requests = 1;
				synchronized (m_xslFileStats) {
					m_xslFileStats.put(xslPaths[i], stat);
				}
			}
			else {
				stat.m_requests++;
			}
		}
	}

	public void updateRequestStats(final String xslPath) {
		m_totalRequestCount++;
		m_1minRequestCount++;
		m_10minRequestCount++;
		if (xslPath == null) {
			return;
		}

		XsltRequestStat stat = m_xslFileStats.get(xslPath);
		if (stat == null) {
			stat = new XsltRequestStat();
			stat.m_requests = 1;
			synchronized (m_xslFileStats) {
				m_xslFileStats.put(xslPath, stat);
			}
		}
		else {
			stat.m_requests++;
		}
	}

	private void createCounterTimerTask() {
		m_counterTimerTask = new TimerTask() {
			// Counts timer runs so that the ten-minute count is cleared on the tenth run, about
			// 10, 20, 30 minutes after start, and the counter then starts again from zero.
			long iterations = 0;

			@Override
			public void run() {
				m_1minRequestCount = 0;
				iterations++;
				if (iterations == 10) {
					m_10minRequestCount = 0;
					iterations = 0;
				}
			}
		};

		// A daemon timer does not keep the JVM running, and each status instance starts its own
		// timer thread.
		Timer timer = new Timer(true);
		// First run comes one minute after construction, then once every minute.
		timer.schedule(m_counterTimerTask, 60000, 60000);
	}

	protected String format(float value) {
		// Formats with no grouping separators and at most two fraction digits, so 62.5 prints as
		// 62.5 and one third prints as 0.33.
		DecimalFormat formatter = new DecimalFormat();
		formatter.setGroupingUsed(false);
		formatter.setMaximumFractionDigits(2);
		return formatter.format(new Float(value).doubleValue());
	}

	/**
	 * Per-path counters that the outer class reads and writes directly; a minimum of zero means no
	 * timing sample yet.
	 */
	static class XsltRequestStat {
		long m_requests = 0;
		long m_errors = 0;
		long m_totalTime = 0;
		long m_minTime = 0;
		long m_maxTime = 0;
		long m_coprocTotalTime = 0;
		long m_coprocMinTime = 0;
		long m_coprocMaxTime = 0;
		long m_notFoundInCache = 0;
		long m_busyCompileCount = 0;
	}
}
