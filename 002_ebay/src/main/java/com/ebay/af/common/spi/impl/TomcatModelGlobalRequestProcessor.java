/*
 * Models one connector's Tomcat GlobalRequestProcessor MBean. load queries a domain and builds one
 * instance per matching MBean, keyed by connector name. refresh reads six attributes and pushes
 * them into the statistic objects. processorAdded and processorRemoved keep a count of live
 * request processors that comes from notifications. The getters return the same statistic objects
 * that refresh updates, and refresh and the processor methods lock on the instance.
 */
package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.JmxUtils;
import com.ebay.af.common.spi.SpiException;
import com.ebay.af.common.spi.SpiModel;
import com.ebay.af.common.spi.stat.IntegerValueOverTimeStatistic;
import com.ebay.af.common.spi.stat.LongValueOverTimeStatistic;
import com.ebay.af.common.spi.stat.RangeStatisticImpl;
import com.ebay.af.common.spi.stat.Unit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * The request processing of one connector, bound to the Tomcat MBean "GlobalRequestProcessor"
 * (the totals over all requests served by the connector). Each {@link TomcatModelService}
 * holds these by connector name. The number of live RequestProcessor MBeans of the connector
 * (one per request being processed or kept alive) is counted from the MBean notifications.
 */
public class TomcatModelGlobalRequestProcessor implements SpiModel
{
    /**
     * Appended to a domain, so "Catalina" gives "Catalina:type=GlobalRequestProcessor,*"; the
     * wildcard matches any further key properties, such as name.
     */
    private static final String QUERY_GLOBAL_REQUEST_PROCESSORS = ":type=GlobalRequestProcessor,*";

    /* Attributes of the Tomcat GlobalRequestProcessor MBean */
    private static final String REQUEST_COUNT = "requestCount";
    private static final String ERROR_COUNT = "errorCount";
    private static final String PROCESSING_TIME = "processingTime";
    private static final String MAX_TIME = "maxTime";
    private static final String BYTES_RECEIVED = "bytesReceived";
    private static final String BYTES_SENT = "bytesSent";

    private final MBeanServer m_mBeanServer;
    private final ObjectName m_objectName;
    private final String m_name;

    /**
     * The request and error counts are ints and are set to the value read; processing time and
     * bytes are longs and are fed by increments.
     */
    private final IntegerValueOverTimeStatistic m_requestCount = new IntegerValueOverTimeStatistic();
    private final IntegerValueOverTimeStatistic m_errorCount = new IntegerValueOverTimeStatistic();
    private final LongValueOverTimeStatistic m_processingTime = new LongValueOverTimeStatistic();
    private final LongValueOverTimeStatistic m_bytesReceived = new LongValueOverTimeStatistic();
    private final LongValueOverTimeStatistic m_bytesSent = new LongValueOverTimeStatistic();
    /**
     * maxTime and the processor count are kept as ranges, a long one and an int one.
     */
    private final RangeStatisticImpl m_maxTime = new RangeStatisticImpl(Unit.LONG);
    private final RangeStatisticImpl m_processorCount = new RangeStatisticImpl(Unit.INTEGER);

    /**
     * The live processor count, changed only inside the synchronized processor methods.
     */
    private int m_processors;

    TomcatModelGlobalRequestProcessor(final MBeanServer mBeanServer, final ObjectName objName)
    {
        m_mBeanServer = mBeanServer;
        m_objectName = objName;
        // The name comes from the MBean's "name" key property as fixed by Util.fixConnectorName;
        // it is also the map key used in load.
        m_name = Util.fixConnectorName(objName.getKeyProperty("name"));
    }

    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * {@inheritDoc}
     */
    public String getDomain()
    {
        return m_objectName.getDomain();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void refresh() throws SpiException
    {
        // A single timestamp is shared by every statistic updated in this refresh.
        final long currTime = System.currentTimeMillis();
        // All values are read before any statistic changes, so a failed read leaves them all as
        // they were.
        final int requestCount = JmxUtils.getIntegerAttribute(m_mBeanServer, m_objectName, REQUEST_COUNT);
        final int errorCount = JmxUtils.getIntegerAttribute(m_mBeanServer, m_objectName, ERROR_COUNT);
        final long processingTime = JmxUtils.getLongAttribute(m_mBeanServer, m_objectName, PROCESSING_TIME);
        final long maxTime = JmxUtils.getLongAttribute(m_mBeanServer, m_objectName, MAX_TIME);
        final long bytesReceived = JmxUtils.getLongAttribute(m_mBeanServer, m_objectName, BYTES_RECEIVED);
        final long bytesSent = JmxUtils.getLongAttribute(m_mBeanServer, m_objectName, BYTES_SENT);

        m_requestCount.update(requestCount, currTime);
        m_errorCount.update(errorCount, currTime);
        // Tomcat's totals are cumulative, so only their growth since the last refresh is added: a
        // read of 1500 against a current value of 1200 adds 300. A counter that has dropped gives
        // a negative increment.
        m_processingTime.add(processingTime - m_processingTime.getCurrent(), currTime);
        m_bytesReceived.add(bytesReceived - m_bytesReceived.getCurrent(), currTime);
        m_bytesSent.add(bytesSent - m_bytesSent.getCurrent(), currTime);
        m_maxTime.update(maxTime, currTime);
    }

    /**
     * A RequestProcessor MBean of this connector was registered.
     */
    public synchronized void processorAdded()
    {
        // Each change is pushed to the range statistic, which then tracks the low and high counts.
        m_processors++;
        m_processorCount.update(m_processors);
    }

    /**
     * A RequestProcessor MBean of this connector was unregistered.
     */
    public synchronized void processorRemoved()
    {
        // The count is kept at zero if a removal arrives for a processor whose addition was never
        // counted.
        if (m_processors > 0)
        {
            m_processors--;
        }
        // The statistic is updated even when the count did not change.
        m_processorCount.update(m_processors);
    }

    public IntegerValueOverTimeStatistic getRequestCount()
    {
        return m_requestCount;
    }

    public IntegerValueOverTimeStatistic getErrorCount()
    {
        return m_errorCount;
    }

    public LongValueOverTimeStatistic getProcessingTime()
    {
        return m_processingTime;
    }

    public LongValueOverTimeStatistic getBytesReceived()
    {
        return m_bytesReceived;
    }

    public LongValueOverTimeStatistic getBytesSent()
    {
        return m_bytesSent;
    }

    public RangeStatisticImpl getMaxTime()
    {
        return m_maxTime;
    }

    public RangeStatisticImpl getProcessorCount()
    {
        return m_processorCount;
    }

    /**
     * Finds the GlobalRequestProcessor MBeans of a domain.
     *
     * @return the processors keyed by connector name
     */
    public static Map<String, TomcatModelGlobalRequestProcessor> load(final String domain, final MBeanServer mBeanServer)
            throws SpiException
    {
        final ObjectName query = JmxUtils.newObjectName(domain + QUERY_GLOBAL_REQUEST_PROCESSORS);
        // With a null filter, every MBean that matches the pattern is returned; an empty result
        // gives an empty map.
        final Set<ObjectInstance> results = mBeanServer.queryMBeans(query, null);
        final Map<String, TomcatModelGlobalRequestProcessor> mappedByName = new HashMap<String, TomcatModelGlobalRequestProcessor>();
        for (Iterator<ObjectInstance> it = results.iterator(); it.hasNext();)
        {
            final TomcatModelGlobalRequestProcessor rp = new TomcatModelGlobalRequestProcessor(mBeanServer, it.next().getObjectName());
            // When two MBeans have the same fixed name, the later one replaces the earlier; the
            // order of the HashMap is not defined.
            mappedByName.put(rp.getName(), rp);
        }
        return mappedByName;
    }

    public String toString()
    {
        // Summarizes the current values for logging; 64 is only the initial capacity of the
        // buffer.
        StringBuilder sb = new StringBuilder(64);
        sb.append("GlobalRequestProcessor[name='").append(getName());
        sb.append("', requestCount='").append(m_requestCount.getCurrent());
        sb.append("', errorCount='").append(m_errorCount.getCurrent());
        sb.append("', processingTime='").append(m_processingTime.getCurrent());
        sb.append("', processors='").append(m_processorCount.getCurrent());
        sb.append("']");
        return sb.toString();
    }
}
