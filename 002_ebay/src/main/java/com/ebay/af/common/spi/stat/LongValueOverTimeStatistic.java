package com.ebay.af.common.spi.stat;

import com.ebay.af.common.spi.SpiConfigBean;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

/**
 * Statistic which acts as a counter, maintaining the current value together
 * with the value accumulated over the current and the previous elapsed time
 * window. Once the counter refresh interval has passed, the current elapsed
 * time and value become the previous ones and the current ones are reset.
 * 
 * The getters may return values of a window that has just been reset. The
 * current elapsed time can then be zero, so take care when dividing by it.
 *
 */
public class LongValueOverTimeStatistic extends StatisticImpl {

	/**
	 * Start of the current window; moved forward only when a window closes.
	 */
	private long m_lastUpdatedTime;
    private long m_currentElapsedTime;
	private long m_currentValue;
    private long m_currentElapsedValue;
    private long m_previousElapsedTime;
    private long m_previousElapsedValue;

    private static final String ELAPSED_TIME = "elapsed-time";
    private static final String ELAPSED_VALUE = "elapsed-val";
    private static final String ELAPSED_TIME_LAST = "elapsed-lastTime";
    private static final String ELAPSED_VALUE_LAST = "elapsed-lastVal";

	public LongValueOverTimeStatistic() {
		super("CounterStat", Unit.LONG);
        m_lastUpdatedTime = System.currentTimeMillis();
	}

	/**
	 * The starting value counts toward the first window as well as the total.
	 */
	public LongValueOverTimeStatistic(long current) {
		this();
		m_currentValue = current;
        m_currentElapsedValue = current;
	}

	public long getCurrent() {
		return m_currentValue;
	}

	@Override
    public void renderRestOfAttrAndContent(IXmlStreamWriter xmlWriter) {
		super.renderRestOfAttrAndContent(xmlWriter);
		xmlWriter.writeAttribute("val", Long.toString(m_currentValue));
        xmlWriter.writeAttribute(ELAPSED_TIME, Long.toString(m_currentElapsedTime) );
        xmlWriter.writeAttribute(ELAPSED_VALUE, Long.toString(m_currentElapsedValue) );
        xmlWriter.writeAttribute(ELAPSED_TIME_LAST, Long.toString(m_previousElapsedTime) );
        xmlWriter.writeAttribute(ELAPSED_VALUE_LAST, Long.toString(m_previousElapsedValue) );
	}

    /**
     * Lets a reader close an idle window without adding a sample.
     */
    public void touch(long currTime) {
        updateWindow(currTime);
    }

	/**
	 * Turns an absolute reading into a delta; with a current value of 10, update(7) adds -3.
	 */
	public synchronized void update(long value) {
        // Update the current value.
		long delta = value - m_currentValue;
		add(delta);
	}

	/**
	 * Like update(long), this method is synchronized, so both hold the lock.
	 */
	public synchronized void add(long value, long currTime) {
		m_currentValue += value;
        m_lastSampleTime = currTime;
        // The window is rolled before the delta is added, so the sample that closes a window
        // counts toward the new one.
        updateWindow(currTime);
        m_currentElapsedValue += value;
	}

    public void add(long value) {
        long currTime = System.currentTimeMillis();
        add(value, currTime);
    }

    /**
     * Moves the current elapsed time and value into the previous ones once
     * the counter refresh interval has passed, and starts a new window.
     */
    private void updateWindow(long currTime) {
        // Elapsed time is measured from the window start and is stored even when the window stays
        // open.
        long currentElapsedTime = currTime - m_lastUpdatedTime;
        m_currentElapsedTime = currentElapsedTime;

        // Test if we can update the current elapsed time & value
        long elapsedTimeThreashold = SpiConfigBean.getInstance().getCounterRefreshInterval();
        // A window closes once the refresh interval has passed; with 1000 ms and 1500 ms elapsed,
        // 1500 becomes the previous elapsed time.
        if (currentElapsedTime < elapsedTimeThreashold)
            return;

        // Update threshold timestamp
        m_lastUpdatedTime = currTime;

        // Move the current values into the previous ones
        m_previousElapsedTime = m_currentElapsedTime;
        m_previousElapsedValue = m_currentElapsedValue;

        // Reset the current values
        m_currentElapsedTime = 0;
        m_currentElapsedValue = 0;
    }

    public long getCurrentElapsedTime() {
        return m_currentElapsedTime;
    }

    public long getCurrentElapsedValue() {
        return m_currentElapsedValue;
    }

    public long getCurrentValue() {
        return m_currentValue;
    }

    public long getLastUpdatedTime() {
        return m_lastUpdatedTime;
    }

    public long getPreviousElapsedTime() {
        return m_previousElapsedTime;
    }

    public long getPreviousElapsedValue() {
        return m_previousElapsedValue;
    }

	public String toString() {
		int initialCapacity = 32; // arbitrary
		StringBuilder sb = new StringBuilder(initialCapacity);
		sb.append(super.toString());
		sb.append("', m_currentValue='").append(m_currentValue);
		sb.append("', m_lastUpdatedTime='").append(m_lastUpdatedTime);
		sb.append("', m_currentElapsedTime='").append(m_currentElapsedTime);
		sb.append("', m_currentElapsedValue='").append(m_currentElapsedValue);
		sb.append("', m_previousElapsedTime='").append(m_previousElapsedTime);
		sb.append("', m_previousElapsedValue='").append(m_previousElapsedValue);
		return sb.toString();
	}

}
