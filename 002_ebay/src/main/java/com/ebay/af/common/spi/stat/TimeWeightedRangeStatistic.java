/*
 * Tracks a sampled value's low, high and current marks plus a time-weighted integral, so the mean
 * reflects how long each value was held. Each changing update adds the old value times the time
 * since the previous sample, then lets the parent record the new sample and time; XML output and
 * toString report integral and mean.
 */
package com.ebay.af.common.spi.stat;

import com.ebay.kernel.util.xml.IXmlStreamWriter;

/**
 * A time weighted range statistic. Works exactly like RangeStatisticImpl, but
 * has an integral computed upon each update. The mean is taken over the time
 * from the start of the statistic to the last update.
 *
 */
public class TimeWeightedRangeStatistic extends RangeStatisticImpl implements
		RangeStatistic {

	protected long m_integral;

    private static final String INTEGRAL = "integral";
    private static final String MEAN = "mean";

	public TimeWeightedRangeStatistic(Unit unit) {
		// The parent treats a negative low as unset and replaces it with the first sample.
		this(unit, -1, -1);
		m_current = 0;
		m_integral = 0;
	}

	public TimeWeightedRangeStatistic(Unit unit, long low, long high) {
		super(unit, low, high);
		m_lowWaterMark = low;
		m_highWaterMark = high;
		m_current = 0;
		m_integral = 0;
	}

	public void update(long newSample, long currTime) {
		// An unchanged sample leaves m_lastSampleTime alone, so its time is counted by the next
		// changing update.
		if (m_current == newSample)
			return;

		// Must run before the parent call, which overwrites m_lastSampleTime and m_current; for
		// example, value 5 held from 1000 to 1400 adds 2000.
		internalUpdate(currTime);
		super.internalUpdate(newSample, currTime);
	}

    public void update(long newSample) {
        long currTime = System.currentTimeMillis();
        update(newSample, currTime);
    }


	public long internalUpdate(long currTime) {
		long elapsed = currTime - m_lastSampleTime;
		m_integral += elapsed * m_current;
		return currTime;
	}

	@Override
    public void renderRestOfAttrAndContent(IXmlStreamWriter xmlWriter) {
		super.renderRestOfAttrAndContent(xmlWriter);
		xmlWriter.writeAttribute(INTEGRAL, Long.toString(m_integral));
		xmlWriter.writeAttribute(MEAN, Double.toString(getMean()));
	}

	public double getMean() {
		// Time after the last update is not counted, and with no elapsed time the mean is 0.0
		// rather than a division by zero.
		long elapsed = m_lastSampleTime - m_startTime;
		if (elapsed > 0)
			return (m_integral * 1.0) / elapsed;
		return 0.0;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("RangeStat[ lowWaterMark='");
		sb.append(m_lowWaterMark);
		sb.append("', highWaterMark='");
		sb.append(m_highWaterMark);
		sb.append("', current='");
		sb.append(m_current);
		sb.append("', integral='");
		sb.append(m_integral);
		sb.append("', mean='");
		sb.append(getMean()).append("]");
		return sb.toString();
	}

}
