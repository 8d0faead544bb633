package com.ebay.kernel.logger.rt;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * The LevelRangeFilter is used to help with segregating logging output based on
 * the particular level of a logged message. The filter is based on a min/max
 * level logic, and will allow the logged message to be eligible for relaying to
 * Appenders if the following conditions are true:
 * <ul>
 * <li>minLevel is unspecified, or it's less than or equal to the level of the
 * logged record</li>
 * <li>maxLevel is unspecified, or it is great than or equal to the level of the
 * logged record</li>
 * </ul>
 * 
 * This filter can be configured by a LogManager, using the following
 * properties:
 * <ul>
 * <li>LevelRangeFilter.min.level=[LEVEL] - set to a string as described below.
 * </li>
 * <li>LevelRangeFilter.max.level=[LEVEL] - set to a string as described below.
 * </li>
 * </ul>
 * 
 * These are the valid logging Level strings: ALL, CONFIG, FINE, FINER, FINEST,
 * INFO, OFF, SEVERE, WARNING.
 * 
 * 
 * @see java.util.logging.Filter
 * @see java.util.logging.LogManager
 * 
 * 
 */

public class LevelRangeFilter implements Filter {

	/**
	 * Fetched once per class load and shared by every instance.
	 */
	private static final LogManager manager = LogManager.getLogManager();
	private Level minLevel = null;
	private Level maxLevel = null;

	/**
	 * Construct the filter. Config info is fetched from LogManager at
	 * construction time.
	 * 
	 */
	public LevelRangeFilter() {
		configure();
	}

	/**
	 * Returns true if the specified record should be published. Otherwise,
	 * returns false.
	 * <p>
	 * Records are logged iff all following conditions are met:
	 * <ul>
	 * <li>minLevel is unspecified, or it's less than or equal to the level of
	 * the logged record</li>
	 * <li>maxLevel is unspecified, or it is great than or equal to the level of
	 * the logged record</li>
	 * </ul>
	 */
	public boolean isLoggable(LogRecord record) {
		// A null record is never published.
		if (record == null)
			return false;

		Level level = record.getLevel();
		// Both bounds are inclusive. For example, with min INFO (800) and max WARNING (900), INFO
		// and WARNING pass, while SEVERE (1000) and FINE (500) are rejected.
		if (minLevel != null)
			if (level.intValue() < minLevel.intValue()) {
				return false;
			}
		if (maxLevel != null)
			if (level.intValue() > maxLevel.intValue()) {
				return false;
			}

		return true;
	}

	/**
	 * Configure the Filter with information from the LogManager
	 * 
	 */
	protected void configure() {
		String cname = getClass().getName();
		// Keys use the runtime class name, so a subclass reads its own ".min.level" and
		// ".max.level". A missing or bad value leaves that side unbounded.
		minLevel = getLevelProperty(cname + ".min.level", null);
		maxLevel = getLevelProperty(cname + ".max.level", null);
	}

	/**
	 * Get Level property from the LogManager.
	 * 
	 * @param name
	 *            property name
	 * @param defaultValue
	 *            value to be used in the event of an error
	 * @return Level object or defaultValue
	 */
	protected Level getLevelProperty(String name, Level defaultValue) {
		String val = manager.getProperty(name);
		if (val == null) {
			return defaultValue;
		}

		try {
			// Level.parse takes a level name or a number such as "800". A value it cannot parse
			// falls back to defaultValue instead of failing the filter.
			return Level.parse(val.trim());
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public Level getMaxLevel() {
		return maxLevel;
	}

	public Level getMinLevel() {
		return minLevel;
	}

	public void setMaxLevel(Level maxLevel) {
		this.maxLevel = maxLevel;
	}
	public void setMinLevel(Level minLevel) {
		this.minLevel = minLevel;
	}

}
