/*
 * Builds the metrics pipeline: a CalDataNodeList, which starts its own dead-thread detector, and a
 * daemon CalClientMetricsThread that reads from it, both wrapped in a MetricsService. Callers
 * record messages through getStatsRecorder, which registers the thread id and hands back the
 * shared data node list. shutdown stops the metrics thread and waits for it before destroying the
 * data node list.
 */
package com.ebay.kernel.cal.java.metrics;

import com.ebay.kernel.cal.java.InternalCalLogger;

/**
 * Factory for IMetricsService
 *
 */
public class CalMetricsServiceFactory {

    /**
     * Creates a metrics service and starts its metrics thread
     * @param metricsConfig
     * @param metricsEventListener
     * @param instanceNumber
     * @return The MetricsService upon creation
     */
    public static IMetricsService create(final ICalMetricsConfig metricsConfig, final IMetricsEventListener metricsEventListener,
            final int instanceNumber) {
        final CalDataNodeList dataNodeList = new CalDataNodeList(metricsConfig, metricsEventListener);
        final CalClientMetricsThread metricsThread = new CalClientMetricsThread(metricsConfig, metricsEventListener, dataNodeList,
                instanceNumber);
        // Daemon so a service that is never shut down does not keep the JVM running; this must be
        // set before start.
        metricsThread.setDaemon(true);
        InternalCalLogger.log("Starting Cal Client Metrics Read Thread");
        metricsThread.start();
        final MetricsService metricsSevice = new MetricsService(dataNodeList, metricsThread);

        return metricsSevice;
    }

    /**
     * An implementation of IMetricsService
     *
     */
    static class MetricsService implements IMetricsService {

        private final CalDataNodeList m_dataNodeList;
        private final CalClientMetricsThread m_metricsThread;

        public MetricsService(final CalDataNodeList dataNodeList, final CalClientMetricsThread metricsThread) {
            this.m_dataNodeList = dataNodeList;
            this.m_metricsThread = metricsThread;
        }

        @Override
        public ICalMessageStatsRecorder getStatsRecorder(final long threadId) {
            final ICalMessageStatsRecorder recorder = m_dataNodeList.getStatsRecorder(threadId);
            return recorder;
        }

        @Override
        public void shutdown() {
            InternalCalLogger.log("Closing the Cal Client Metrics Read Thread");
            // shutDown wakes a pending semaphore wait, and the interrupt covers any other blocking
            // point. join then waits for run to finish its current tick. If the join is
            // interrupted, a RuntimeException is thrown and destroy below is not reached.
            m_metricsThread.shutDown();
            m_metricsThread.interrupt();
            try {
                m_metricsThread.join();
            } catch(final InterruptedException e) {
                throw new RuntimeException(e);
            }
            m_dataNodeList.destroy();
        }

    }

}
