package com.ebay.kernel.logger.rt;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;

/**
 * Parses a Log4j-style layout pattern into a chain of {@link PatternConverter}s.
 * <p>
 * A conversion is a '%' followed by optional format modifiers and a conversion
 * character: "%[-][min][.max]c[{option}]". "-" left-aligns within the minimum width;
 * a value longer than max keeps its last max characters. All other text is copied
 * as is. Conversion characters:
 * <ul>
 * <li>%c - logger name; {n} keeps its last n dot-separated parts</li>
 * <li>%C - source class name; {n} as for %c</li>
 * <li>%d - date and time of the record; {pattern} is a SimpleDateFormat pattern, or
 * ISO8601 (the default, "yyyy-MM-dd HH:mm:ss,SSS"), ABSOLUTE ("HH:mm:ss,SSS") or DATE
 * ("dd MMM yyyy HH:mm:ss,SSS")</li>
 * <li>%l - location, "sourceClass.sourceMethod"</li>
 * <li>%m - message</li>
 * <li>%M - source method name</li>
 * <li>%n - line separator</li>
 * <li>%p - level name</li>
 * <li>%r - milliseconds from the start of the JVM to the record</li>
 * <li>%t - name of the logging thread (its id when formatted on another thread)</li>
 * <li>%% - a single '%'</li>
 * </ul>
 * An unknown conversion character, or a '%' at the end of the pattern, is copied as
 * literal text.
 * <p>
 * Example: "%d{HH:mm:ss} %-5p [%c{1}] %m%n".
 */
public class PatternParser {

	/**
	 * Read once at class load; every %n uses this value.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String ISO8601_PATTERN = "yyyy-MM-dd HH:mm:ss,SSS";
	private static final String ABSOLUTE_PATTERN = "HH:mm:ss,SSS";
	private static final String DATE_PATTERN = "dd MMM yyyy HH:mm:ss,SSS";

	private final String m_pattern;
	private PatternConverter m_head;
	private PatternConverter m_tail;

	public PatternParser(String pattern) {
		// A null pattern parses like an empty one, so parse returns null.
		m_pattern = (pattern == null) ? "" : pattern;
	}

	/**
	 * @return the first converter of the chain for this parser's pattern, or null for an
	 *         empty pattern
	 */
	public PatternConverter parse() {
		// Reset so that calling parse again builds a fresh chain instead of extending the old one.
		m_head = null;
		m_tail = null;
		StringBuilder literal = new StringBuilder();
		int len = m_pattern.length();
		int i = 0;
		while (i < len) {
			char c = m_pattern.charAt(i++);
			// A '%' as the last character is copied as text.
			if (c != '%' || i >= len) {
				literal.append(c);
				continue;
			}
			// "%%" yields one '%' in the literal and needs no converter.
			if (m_pattern.charAt(i) == '%') {
				literal.append('%');
				i++;
				continue;
			}

			// format modifiers
			int start = i - 1;
			boolean leftAlign = false;
			int min = -1;
			int max = Integer.MAX_VALUE;
			// The '-' must come before the digits, as in "%-5p".
			if (m_pattern.charAt(i) == '-') {
				leftAlign = true;
				i++;
			}
			int digitsStart = i;
			while (i < len && Character.isDigit(m_pattern.charAt(i))) {
				i++;
			}
			if (i > digitsStart) {
				min = Integer.parseInt(m_pattern.substring(digitsStart, i));
			}
			// "%.30c" sets only max; "%20.30c" sets both widths.
			if (i < len && m_pattern.charAt(i) == '.') {
				i++;
				digitsStart = i;
				while (i < len && Character.isDigit(m_pattern.charAt(i))) {
					i++;
				}
				if (i > digitsStart) {
					max = Integer.parseInt(m_pattern.substring(digitsStart, i));
				}
			}
			// A conversion whose modifiers run to the end, such as a trailing "%-5", is copied as
			// text.
			if (i >= len) {
				literal.append(m_pattern.substring(start));
				break;
			}
			char conv = m_pattern.charAt(i++);

			// option in braces
			String option = null;
			if (i < len && m_pattern.charAt(i) == '{') {
				int close = m_pattern.indexOf('}', i);
				// Without a closing '}' there is no option, and the '{' and what follows are
				// parsed as ordinary text.
				if (close > i) {
					option = m_pattern.substring(i + 1, close);
					i = close + 1;
				}
			}

			PatternConverter pc = createConverter(conv, option, min, max, leftAlign);
			if (pc == null) {
				// A plain %n joins the surrounding literal, so "a%nb" becomes a single literal
				// converter.
				if (conv == 'n') {
					literal.append(LINE_SEPARATOR);
				} else {
					// An unknown conversion keeps its modifiers and option in the text, e.g.
					// "%-5x" stays "%-5x".
					literal.append(m_pattern.substring(start, i));
				}
				continue;
			}
			// Pending text is flushed first so the chain keeps pattern order.
			addLiteral(literal);
			addConverter(pc);
		}
		// Flushes the text after the last conversion.
		addLiteral(literal);
		return m_head;
	}

	/**
	 * @return the converter for the conversion character, or null when the conversion is
	 *         plain text (an unmodified %n, or an unknown character)
	 */
	protected PatternConverter createConverter(char conv, String option, int min, int max, boolean leftAlign) {
		switch (conv) {
		case 'c':
			return new NameConverter(min, max, leftAlign, false, precision(option));
		case 'C':
			return new NameConverter(min, max, leftAlign, true, precision(option));
		case 'd':
			return new DateConverter(min, max, leftAlign, option);
		case 'l':
			return new RecordConverter(min, max, leftAlign, 'l');
		case 'm':
			return new RecordConverter(min, max, leftAlign, 'm');
		case 'M':
			return new RecordConverter(min, max, leftAlign, 'M');
		case 'n':
			// %n needs its own converter only when it has modifiers, since widths apply per
			// converter.
			if (min < 0 && max == Integer.MAX_VALUE) {
				return null;
			}
			return new LiteralConverter(LINE_SEPARATOR, min, max, leftAlign);
		case 'p':
			return new RecordConverter(min, max, leftAlign, 'p');
		case 'r':
			return new RecordConverter(min, max, leftAlign, 'r');
		case 't':
			return new RecordConverter(min, max, leftAlign, 't');
		default:
			return null;
		}
	}

	private void addLiteral(StringBuilder literal) {
		if (literal.length() > 0) {
			addConverter(new LiteralConverter(literal.toString(), -1, Integer.MAX_VALUE, false));
			literal.setLength(0);
		}
	}

	private void addConverter(PatternConverter pc) {
		if (m_head == null) {
			m_head = pc;
		} else {
			m_tail.next = pc;
		}
		m_tail = pc;
	}

	private static int precision(String option) {
		if (option == null) {
			// 0 keeps the whole name; a negative or non-numeric option also gives 0.
			return 0;
		}
		try {
			int n = Integer.parseInt(option.trim());
			return (n > 0) ? n : 0;
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static class LiteralConverter extends PatternConverter {
		private final String m_text;

		LiteralConverter(String text, int min, int max, boolean leftAlign) {
			super(min, max, leftAlign);
			m_text = text;
		}

		@Override
		protected String convert(LogRecord record) {
			return m_text;
		}
	}

	/**
	 * Logger name (%c) or source class name (%C), optionally cut to its last parts.
	 */
	private static class NameConverter extends PatternConverter {
		private final boolean m_sourceClass;
		private final int m_precision;

		NameConverter(int min, int max, boolean leftAlign, boolean sourceClass, int precision) {
			super(min, max, leftAlign);
			m_sourceClass = sourceClass;
			m_precision = precision;
		}

		@Override
		protected String convert(LogRecord record) {
			String name = m_sourceClass ? record.getSourceClassName() : record.getLoggerName();
			if (name == null || m_precision <= 0) {
				return name;
			}
			int end = name.length() - 1;
			// Steps back one dot per part: with "a.b.C", {1} gives "C", {2} gives "b.C", and {3}
			// runs out of dots and keeps "a.b.C".
			for (int i = m_precision; i > 0; i--) {
				end = name.lastIndexOf('.', end - 1);
				if (end < 0) {
					return name;
				}
			}
			return name.substring(end + 1);
		}
	}

	private static class DateConverter extends PatternConverter {
		private final SimpleDateFormat m_format;

		DateConverter(int min, int max, boolean leftAlign, String option) {
			super(min, max, leftAlign);
			String pattern = ISO8601_PATTERN;
			if (option != null) {
				if ("ABSOLUTE".equalsIgnoreCase(option)) {
					pattern = ABSOLUTE_PATTERN;
				} else if ("DATE".equalsIgnoreCase(option)) {
					pattern = DATE_PATTERN;
				} else if (!"ISO8601".equalsIgnoreCase(option)) {
					pattern = option;
				}
			}
			SimpleDateFormat format;
			try {
				format = new SimpleDateFormat(pattern);
			} catch (IllegalArgumentException ex) {
				// An invalid pattern falls back to ISO8601 rather than failing the parse.
				format = new SimpleDateFormat(ISO8601_PATTERN);
			}
			m_format = format;
		}

		@Override
		protected String convert(LogRecord record) {
			// SimpleDateFormat is not thread-safe, and one converter serves every logging thread.
			synchronized (m_format) {
				return m_format.format(new Date(record.getMillis()));
			}
		}
	}

	/**
	 * The conversions read straight from the record.
	 */
	private static class RecordConverter extends PatternConverter {
		/**
		 * The JVM start time from the runtime MXBean is the base of %r.
		 */
		private static final long START_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();

		private final char m_type;

		RecordConverter(int min, int max, boolean leftAlign, char type) {
			super(min, max, leftAlign);
			m_type = type;
		}

		@Override
		protected String convert(LogRecord record) {
			switch (m_type) {
			case 'l':
				// A missing class or method name prints as "null".
				return record.getSourceClassName() + "." + record.getSourceMethodName();
			case 'm':
				return record.getMessage();
			case 'M':
				return record.getSourceMethodName();
			case 'p':
				// A record without a level gives null, which only pads.
				return (record.getLevel() == null) ? null : record.getLevel().getName();
			case 'r':
				return Long.toString(record.getMillis() - START_TIME);
			case 't':
				Thread current = Thread.currentThread();
				// LogRecord keeps an int thread id, so the current id is cast before comparing.
				// Only a match proves the name belongs to the logging thread.
				if ((int) current.getId() == record.getThreadID()) {
					return current.getName();
				}
				return Integer.toString(record.getThreadID());
			default:
				return null;
			}
		}
	}
}
