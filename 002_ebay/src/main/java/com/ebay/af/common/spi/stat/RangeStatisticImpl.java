package com.ebay.af.common.spi.stat;

import com.ebay.kernel.util.xml.IXmlStreamWriter;

/**
 * Maintains a low water mark, high water mark and current value. Each update
 * to change the current value's value causes the statistic to remember the
 * minimum and maximum values (lo-water and high-water marks).
 *
 */
public class RangeStatisticImpl extends StatisticImpl implements RangeStatistic {

	protected long m_highWaterMark;
	protected long m_lowWaterMark;
	protected long m_current;

    private static final String LOW = "low";
    private static final String HIGH = "high";

	/**
	 * Low and high of -1 mean no sample seen yet.
	 */
	public RangeStatisticImpl(Unit unit) {
		this(unit, -1, -1);
		m_current = 0;
	}

	public RangeStatisticImpl(Unit unit, long low, long high) {
		super("RangeStat", unit);
        m_lowWaterMark = low;
		m_highWaterMark = high;
		m_current = 0;
	}

	@Override
    public void renderRestOfAttrAndContent(IXmlStreamWriter xmlWriter) {
		super.renderRestOfAttrAndContent(xmlWriter);
		xmlWriter.writeAttribute("val", Long.toString(m_current));
        xmlWriter.writeAttribute(LOW, Long.toString(m_lowWaterMark));
        xmlWriter.writeAttribute(HIGH, Long.toString(m_highWaterMark));
	}

	protected void internalUpdate(long newSample, long currTime) {

        // Record the stat collection time
		m_lastSampleTime = currTime;

        // Store min sample
		if (newSample < m_lowWaterMark || m_lowWaterMark < 0) {
			m_lowWaterMark = newSample;
        }

        // Store max sample
		if (newSample > m_highWaterMark) {
			m_highWaterMark = newSample;
        }

        // Store current sample
		m_current = newSample;
	}

	public long getLowWaterMark() {
		return m_lowWaterMark;
	}

	public long getHighWaterMark() {
		return m_highWaterMark;
	}

	public long getCurrent() {
		return m_current;
	}

	public void update(long newSample, long currTime) {
		// A repeated sample returns early and leaves the sample time and marks unchanged.
		if (m_current == newSample)
			return;

		internalUpdate(newSample, currTime);
	}

    public void update(long newSample) {
        long currTime = System.currentTimeMillis();
        update(newSample, currTime);
    }

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("RangeStat");
		sb.append("[current='");
		sb.append(m_current);
		sb.append("', lowWaterMark='");
		sb.append(m_lowWaterMark);
		sb.append("', highWaterMark='");
		sb.append(m_highWaterMark);
		sb.append("']");
		return sb.toString();
	}

}
