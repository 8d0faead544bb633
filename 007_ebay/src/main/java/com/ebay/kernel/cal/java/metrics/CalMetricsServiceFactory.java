/*
 * Builds the metrics service: one CalDataNodeList, shared with a daemon CalClientMetricsThread
 * that is started at once, wrapped in a MetricsService. The MetricsService hands out stats
 * recorders and shuts both background threads down in order.
 */
package com.ebay.kernel.cal.java.metrics;

import com.ebay.kernel.cal.java.InternalCalLogger;

public class CalMetricsServiceFactory
{
    public static IMetricsService create(ICalMetricsConfig config, IMetricsEventListener metricsEventListener, int instanceNumber)
    {
        // Created first because the metrics thread takes it as a constructor argument, and its own
        // helper thread starts here.
        CalDataNodeList dataNodeList = new CalDataNodeList(config, metricsEventListener);
        CalClientMetricsThread metricsThread = new CalClientMetricsThread(config, metricsEventListener, dataNodeList, instanceNumber);
        // Must be set before start, since setDaemon throws IllegalThreadStateException on a
        // started thread.
        metricsThread.setDaemon(true);
        InternalCalLogger.log("Starting Cal Client Metrics Read Thread");
        metricsThread.start();
        MetricsService metricsService = new MetricsService(dataNodeList, metricsThread);
        return metricsService;
    }

    static class MetricsService implements IMetricsService
    {
        private final CalDataNodeList m_dataNodeList;
        private final CalClientMetricsThread m_metricsThread;

        public MetricsService(CalDataNodeList dataNodeList, CalClientMetricsThread metricsThread)
        {
            m_dataNodeList = dataNodeList;
            m_metricsThread = metricsThread;
        }

        @Override
        public ICalMessageStatsRecorder getStatsRecorder(long threadId)
        {
            ICalMessageStatsRecorder recorder = m_dataNodeList.getStatsRecorder(threadId);
            return recorder;
        }

        /**
         * Stops the metrics thread first, interrupts it to break any wait, waits for it to exit,
         * and only then stops the node list's helper thread. If the caller is interrupted during
         * the join, a RuntimeException is thrown and destroy is not reached.
         */
        public void shutdown()
        {
            InternalCalLogger.log("Closing the Cal Client Metrics Read Thread");
            m_metricsThread.shutDown();
            m_metricsThread.interrupt();
            try
            {
                m_metricsThread.join();
            }
            catch(InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            m_dataNodeList.destroy();
        }
    }
}
