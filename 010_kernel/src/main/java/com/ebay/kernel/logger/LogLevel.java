package com.ebay.kernel.logger;

import java.util.logging.Level;

import com.ebay.kernel.configuration.ObjectTypeConverter;

/**
 * The levels of the <em>Kernel</em> {@link Logger}. Each level carries three
 * views of its severity:
 * <ul>
 * <li>{@link #getLevel()}: the <code>java.util.logging</code> level used by the
 * logging handlers (<code>null</code> for {@link #DEFAULT}, which means "no
 * level set");</li>
 * <li>{@link #getLevelValue()}: the integer value of that level, so a higher
 * value means a more severe level;</li>
 * <li>{@link #getEbayLevelValue()}: the eBay level number, -1 meaning no level
 * is set;</li>
 * <li>{@link #getLogbackLevelValue()}: the integer value of the matching logback
 * level (TRACE 5000, DEBUG 10000, INFO 20000, WARN 30000, ERROR 40000).</li>
 * </ul>
 * The constants are declared so that a <code>java.util.logging</code> level maps
 * back to one constant: SEVERE to ERROR, FINE to FINE (DEBUG shares FINE).
 * 
 * @see LogLevelMapper
 */
public enum LogLevel {
	/** No explicit level; the level is inherited. */
	DEFAULT(null, -1, Integer.MIN_VALUE),
	/**
	 * OFF has the highest value in all three views, above every other level.
	 */
	OFF(Level.OFF, 10, Integer.MAX_VALUE),
	/**
	 * ERROR and FATAL share logback 40000, as do INFO and CONFIG at 20000, and FINER and FINEST at
	 * 5000.
	 */
	ERROR(Level.SEVERE, 8, 40000),
	/** More severe than ERROR; java.util.logging has no such level, so it gets its own. */
	FATAL(FatalLevel.FATAL, 9, 40000),
	WARN(Level.WARNING, 7, 30000),
	INFO(Level.INFO, 6, 20000),
	CONFIG(Level.CONFIG, 5, 20000),
	/**
	 * Keep FINE above DEBUG: both use Level.FINE, and a search in declaration order meets FINE
	 * first.
	 */
	FINE(Level.FINE, 3, 10000),
	/** The same severity as FINE. */
	DEBUG(Level.FINE, 4, 10000),
	FINER(Level.FINER, 2, 5000),
	FINEST(Level.FINEST, 1, 5000),
	ALL(Level.ALL, 0, Integer.MIN_VALUE);

	private final Level m_level;
	private final int m_ebayLevelValue;
	private final int m_logbackLevelValue;

	private LogLevel(Level level, int ebayLevelValue, int logbackLevelValue) {
		m_level = level;
		m_ebayLevelValue = ebayLevelValue;
		m_logbackLevelValue = logbackLevelValue;
	}

	/**
	 * @return the java.util.logging level of this level, or <code>null</code>
	 *         for {@link #DEFAULT}
	 */
	public Level getLevel() {
		return m_level;
	}

	/**
	 * @return the java.util.logging integer value of this level; -1 for
	 *         {@link #DEFAULT}, which is below every real level
	 */
	public int getLevelValue() {
		// Example: FATAL gives 1000 + 100 = 1100, since SEVERE is 1000.
		return m_level == null ? -1 : m_level.intValue();
	}

	/**
	 * @return the eBay level number; -1 for {@link #DEFAULT}
	 */
	public int getEbayLevelValue() {
		return m_ebayLevelValue;
	}

	/**
	 * @return the integer value of the matching logback level
	 */
	public int getLogbackLevelValue() {
		return m_logbackLevelValue;
	}

	// The configuration manager sets a LogLevel property from its name, in any case.
	private static final ObjectTypeConverter s_converter = new ObjectTypeConverter() {
		@Override
		public Object convert(String value) {
			for (LogLevel logLevel : LogLevel.values()) {
				// equalsIgnoreCase(null) is false, so a null value ends in the
				// IllegalArgumentException below. "default" yields DEFAULT.
				if (logLevel.name().equalsIgnoreCase(value)) {
					return logLevel;
				}
			}
			throw new IllegalArgumentException("Unknown log level: " + value);
		}
	};

	public static ObjectTypeConverter getTypeConverter() {
		return s_converter;
	}

	/**
	 * The java.util.logging level for FATAL, one step above SEVERE.
	 */
	private static final class FatalLevel extends Level {
		private static final long serialVersionUID = 1L;
		static final Level FATAL = new FatalLevel();

		private FatalLevel() {
			// Level's constructor is protected, hence this subclass. Example: 1000 + 100 = 1100,
			// above SEVERE and below OFF.
			super("FATAL", Level.SEVERE.intValue() + 100);
		}
	}
}
