package com.ebay.af.common.spi.stat;

import com.ebay.kernel.util.xml.IXmlStreamWriter;

/**
 * Parent class to any statistics implementation class. Basically, it keeps
 * track of when the statistic was started, and when the last update was. Also,
 * it maintains the statistic's name and unit type.
 *
 */
public abstract class StatisticImpl implements Statistic {

	private String m_name;
	private Unit m_unit;
	protected long m_startTime;
	protected long m_lastSampleTime;

    private static final String UNIT = "unit";

	/**
	 * The start time and last sample time begin equal, so elapsed-based values start at zero.
	 */
	public StatisticImpl(String name, Unit unit) {
		this(name, unit, 0, 0);
		m_startTime = System.currentTimeMillis();
		m_lastSampleTime = m_startTime;
	}

	/**
	 * Takes start and sample times as given, so they may be zero.
	 */
	public StatisticImpl(String name, Unit unit, long startTime,
			long lastSampleTime) {
		m_name = name;
		m_unit = unit;
		m_startTime = startTime;
		m_lastSampleTime = lastSampleTime;
	}

	/**
	 * @return the name of this statistic
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @return the unit of this statistic
	 */
	public String getUnit() {
		return m_unit.getName();
	}

	/**
	 * @return the time of the last time this statistic was updated
	 */
	public long getLastSampleTime() {
		return m_lastSampleTime;
	}

    /**
     * Writes the element and the unit, then lets the subclass add its own attributes before
     * closing, so subclasses must not close the element.
     */
    public final void toXML(IXmlStreamWriter xmlWriter) {
        xmlWriter.writeStartElement(m_name);
        xmlWriter.writeAttribute(UNIT, m_unit.getName());
        renderRestOfAttrAndContent(xmlWriter);
        xmlWriter.writeEndElement();
    }

    /**
     * Subclasses add attributes by overriding this and calling super first.
     */
    protected void renderRestOfAttrAndContent(IXmlStreamWriter xmlWriter) {
        return;
    }

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" name='");
		sb.append(getName());
		sb.append("', unit=");
		sb.append(getUnit());
		sb.append("', startTime=");
		sb.append(m_startTime);
		sb.append("', lastSampleTime=");
		sb.append(m_lastSampleTime);
		return sb.toString();
	}

}
