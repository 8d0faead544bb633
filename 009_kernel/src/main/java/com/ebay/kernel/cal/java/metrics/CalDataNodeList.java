package com.ebay.kernel.cal.java.metrics;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * CalDataNodeList implementation
 *
 */
public class CalDataNodeList implements ICalMessageStatsRecorder {

    /** Ids of the threads that requested a stats recorder */
    private final ConcurrentMap<Long, Object> m_threadIds = new ConcurrentHashMap<Long, Object>();

    private final ICalMetricsConfig m_config;

    private final IMetricsEventListener m_metricsEventListener;

    CalDataNodeList(final ICalMetricsConfig metricsConfig, final IMetricsEventListener metricsEventListener) {
        this.m_config = metricsConfig;
        this.m_metricsEventListener = metricsEventListener;

        m_notifyThreadDestroyThread = new NotifyThreadDestroyThread();
        // A daemon, like the metrics thread, so it does not keep the JVM running if shutdown is
        // never called.
        m_notifyThreadDestroyThread.setDaemon(true);
        m_notifyThreadDestroyThread.start();
    }

    /**
     * Destroy the datanodelist
     */
    public void destroy() {
        m_notifyThreadDestroyThread.shutDown();
    }

    private static final Object VALUE = new Object();

    /** Notify thread destroy thread **/
    private NotifyThreadDestroyThread m_notifyThreadDestroyThread;

    /**
     * Registers the threadID and returns this recorder.
     * Wakes up the notify thread destroy thread whenever the number of
     * registered threads reaches a multiple of the trigger value
     */
    public ICalMessageStatsRecorder getStatsRecorder(long inThreadId) {
        // The get avoids a putIfAbsent write for threads already registered; putIfAbsent ensures
        // only one caller counts as the new registration.
        if ((m_threadIds.get(inThreadId) == null) && ((m_threadIds.putIfAbsent(inThreadId, VALUE) == null))) {
            // Every time the registry size reaches a multiple of the trigger, dead-thread
            // detection runs early so the map does not grow unchecked; a trigger of zero throws
            // ArithmeticException.
            if ((m_threadIds.size() % m_config.getThrdDestroyNotifierThrdCntTrigger()) == 0) {
                m_notifyThreadDestroyThread.wakeup();
            }
        }
        return this;
    }


    /**
     * Returns the statsReaders based on CalMetricsStatType
     *
     * @param type
     * @return The Reader in the form of ICalMessageStatsReader
     */
    public ICalMessageStatsReader getStatsReaders(final CalMetricsStatType type) {

        ICalMessageStatsReader retVal = null;

        if(type.equals(CalMetricsStatType.DEFAULT)) {
            // Each read returns a snapshot and resets that counter, so only one caller should read
            // each type; counts recorded later fall into the next read.
            retVal = m_DefaultRec.getAndClear();
        } else if(type.equals(CalMetricsStatType.NON_CRITICAL_DROPPED)) {
            retVal = m_NonCritDrpRec.getAndClear();
        } else if(type.equals(CalMetricsStatType.CRITICAL_DROPPED)) {
            retVal = m_CritDropRec.getAndClear();
        } else if(type.equals(CalMetricsStatType.SOJOURNER)) {
            retVal = m_SojournerRec.getAndClear();
        }
        return retVal;
    }

    /**
     * Notify thread destroy thread instance number
     */
    static int s_notifyThreadDestroyThreadInstanceNumber = 0;

    /**
     * NotifyThreadDestroyThread periodically detects registered threads that
     * have died and notifies the listener about them
     *
     */
    private class NotifyThreadDestroyThread extends Thread {

        private volatile boolean m_beAlive = true;
        private final Semaphore m_eventsSemaphore = new Semaphore(0);

        /**
         * NotifyThreadDestroyThread constructor
         */
        public NotifyThreadDestroyThread() {
            super("CalClient:NotifyThreadDestroyThread-" + (s_notifyThreadDestroyThreadInstanceNumber++));
        }

        @Override
        public void run() {
            while(m_beAlive) {
                try {
                    m_eventsSemaphore.tryAcquire(m_config.getThreadDestroyNotifierTimeIntervalMs(), TimeUnit.MILLISECONDS);
                    //NOOP
                } catch(InterruptedException e) {
                    //NOOP
                }

                // The live ids are taken after each wait, including the wait ended by shutDown, so
                // a final scan runs before the thread exits.
                final long[] threadIds = ManagementFactory.getThreadMXBean().getAllThreadIds();
                sendThreadDeath(threadIds);

                if(!m_beAlive) {
                    break;
                }
            }
        }


        /**
         * Shutdown
         */
        public void shutDown() {
            m_beAlive = false;
            m_eventsSemaphore.release();
            try {
                // Waits for the final scan so threadDeath calls finish before destroy returns.
                join();
            } catch(final InterruptedException e) {
                //Not throwing any Exception
            }

        }

        /**
         * Wakes up the notify thread destroy thread before its time
         * interval has passed
         */
        void wakeup() {
            m_eventsSemaphore.release();
        }
    }

    /**
     * Notifies the consumers of metric data for any thread death
     *
     * @param threadIds
     */
    private void sendThreadDeath(final long[] threadIds) {

        // Sorted so each registered id can be checked with binarySearch; a negative result means
        // the thread is no longer alive.
        Arrays.sort(threadIds);
        final List<Long> deadThreads = new ArrayList<Long>();

        final Iterator<Long> it = m_threadIds.keySet().iterator();
        while(it.hasNext()) {
            final long calLoggedThreadId = it.next();
            if(Arrays.binarySearch(threadIds, calLoggedThreadId) < 0) {
                // Removed through the iterator so the concurrent map stays consistent while other
                // threads register.
                it.remove();
                deadThreads.add(calLoggedThreadId);
            }
        }

        final int size = deadThreads.size();
        for(int i = 0; i < size; i++) {
            // Listeners are called after the scan, so callbacks run outside the map iteration.
            m_metricsEventListener.threadDeath(deadThreads.get(i));
        }
    }

    /**
     * Records the number of bytes and counts the message.
     */
    @Override
    public void recordMessage(final int numBytesOfMessage, final CalMetricsStatType type) {

        if(type.equals(CalMetricsStatType.DEFAULT)) {
            m_DefaultRec.update(numBytesOfMessage);
        } else if(type.equals(CalMetricsStatType.NON_CRITICAL_DROPPED)) {
            m_NonCritDrpRec.update(numBytesOfMessage);
        } else if(type.equals(CalMetricsStatType.CRITICAL_DROPPED)) {
            m_CritDropRec.update(numBytesOfMessage);
        } else if(type.equals(CalMetricsStatType.SOJOURNER)) {
            m_SojournerRec.update(numBytesOfMessage);
        }
    }

    private final Record m_DefaultRec = new Record();
    private final Record m_CritDropRec = new Record();
    private final Record m_NonCritDrpRec = new Record();
    private final Record m_SojournerRec = new Record();

    /**
     * Record count and byte count reporter
     */
    static class Record {

        /**
         * int counters are reset on every read, so they only need to hold one interval's totals;
         * larger totals would overflow.
         */
        int m_numBytes;
        int m_numMessages;

        synchronized void clear() {
            m_numBytes = 0;
            m_numMessages = 0;
        }

        synchronized void update(final int numBytes) {
            m_numBytes += numBytes;
            m_numMessages++;
        }

        synchronized ICalMessageStatsReader getAndClear() {
            // Snapshot and reset happen under the same lock, so no update is lost between them.
            final ICalMessageStatsReader rdr = new MessageStatsReader(m_numBytes, m_numMessages);
            clear();
            return rdr;
        }

    }

    /**
     * Fixed snapshot of message and byte counts
     */
    static class MessageStatsReader implements ICalMessageStatsReader {

        final int m_numBytes;
        final int m_numMessages;

        /**
         * Constructor
         */
        MessageStatsReader(final int numBytes, final int numMsgs) {
            this.m_numBytes = numBytes;
            this.m_numMessages = numMsgs;
        }

        @Override
        public int getBytes() {
            return m_numBytes;
        }

        @Override
        public int getMsgs() {
            return m_numMessages;
        }

    }
}
