package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.SpiRuntimeException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

/**
 * Totals of the request processing of all connectors of the Tomcat model, for the performance
 * monitor heartbeats.
 */
public class SpiTomcatInfo
{
    private static final Logger s_logger = Logger.getInstance(SpiTomcatInfo.class);

    private final long m_requestCount;
    private final long m_processingTime;
    private final long m_responseTime;

    private SpiTomcatInfo(long requestCount, long processingTime)
    {
        m_requestCount = requestCount;
        m_processingTime = processingTime;
        // Integer division truncates: 5 requests taking 12 ms in total give 2 ms. The guard avoids
        // dividing by zero before the first request.
        m_responseTime = requestCount > 0 ? processingTime / requestCount : 0;
    }

    /**
     * Sums the GlobalRequestProcessors of every service of the Tomcat model.
     *
     * @return the totals, or null when no container was detected or the model cannot be loaded
     */
    public static SpiTomcatInfo getSPIServerPerformanceData()
    {
        // Checked first, so an unavailable model gives null without calling getInstance.
        if (!TomcatModelServer.isTomcatModelServiceAvailable())
        {
            return null;
        }
        final TomcatModelService[] services;
        try
        {
            services = TomcatModelServer.getInstance().getServices();
        }
        catch (SpiRuntimeException e)
        {
            // The heartbeat then gets null, just as when no container was detected.
            s_logger.log(LogLevel.WARN, "Tomcat model not available", e);
            return null;
        }
        // Long sums, so the totals of many connectors do not overflow int.
        long requestCount = 0;
        long processingTime = 0;
        for (int i = 0; i < services.length; i++)
        {
            final TomcatModelGlobalRequestProcessor[] processors = services[i].getGlobalRequestProcessors();
            for (int j = 0; j < processors.length; j++)
            {
                // Values as of each processor's last refresh; nothing is read from the MBeans
                // here.
                requestCount += processors[j].getRequestCount().getCurrent();
                processingTime += processors[j].getProcessingTime().getCurrent();
            }
        }
        return new SpiTomcatInfo(requestCount, processingTime);
    }

    /**
     * @return requests served since the connectors started
     */
    public long getRequestCount()
    {
        return m_requestCount;
    }

    /**
     * @return total processing time of those requests, in milliseconds
     */
    public long getProcessingTime()
    {
        return m_processingTime;
    }

    /**
     * @return mean processing time per request, in milliseconds (0 before the first request)
     */
    public long getResponseTime()
    {
        return m_responseTime;
    }
}
