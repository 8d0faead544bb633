package com.ebay.kernel.logger.rt;

import com.ebay.kernel.util.RopeBuffer;

import java.util.logging.LogRecord;

/**
 * One element of a layout pattern, such as "%-5p" or a run of literal text. A
 * PatternParser turns a pattern into a chain of converters linked by {@link #next};
 * EbayLogFormatter walks the chain and lets each converter append its part of a
 * LogRecord.
 * <p>
 * The format modifiers of a conversion are applied here: a value longer than the
 * maximum width is cut from the left (its end is kept), and a value shorter than
 * the minimum width is padded with spaces, on the right when left-aligned, otherwise
 * on the left.
 */
public abstract class PatternConverter {

	/** The next converter of the chain, or null at its end. */
	public PatternConverter next;

	private final int m_min;
	private final int m_max;
	private final boolean m_leftAlign;

	/**
	 * A converter without format modifiers.
	 */
	protected PatternConverter() {
		// With -1 and Integer.MAX_VALUE, neither width check in format ever applies.
		this(-1, Integer.MAX_VALUE, false);
	}

	/**
	 * @param min the minimum width, or -1 for none
	 * @param max the maximum width, or Integer.MAX_VALUE for none
	 * @param leftAlign whether padding goes on the right
	 */
	protected PatternConverter(int min, int max, boolean leftAlign) {
		m_min = min;
		m_max = max;
		m_leftAlign = leftAlign;
	}

	/**
	 * @return this converter's text for the record; null appends nothing (but padding)
	 */
	protected abstract String convert(LogRecord record);

	/**
	 * Appends this converter's text for the record to the buffer, applying the format
	 * modifiers.
	 */
	public void format(RopeBuffer sb, LogRecord record) {
		String s = convert(record);
		if (s == null) {
			// A null value still fills the minimum width, so columns stay aligned.
			if (m_min > 0) {
				spacePad(sb, m_min);
			}
			return;
		}
		int len = s.length();
		if (len > m_max) {
			// Truncation keeps the end, e.g. max 5 turns "com.ebay.Foo" into "y.Foo".
			sb.append(s.substring(len - m_max));
		} else if (len < m_min) {
			// With min 5, "INFO" becomes "INFO " when left-aligned, otherwise " INFO".
			if (m_leftAlign) {
				sb.append(s);
				spacePad(sb, m_min - len);
			} else {
				spacePad(sb, m_min - len);
				sb.append(s);
			}
		} else {
			sb.append(s);
		}
	}

	private static void spacePad(RopeBuffer sb, int count) {
		for (int i = 0; i < count; i++) {
			sb.append(" ");
		}
	}
}
