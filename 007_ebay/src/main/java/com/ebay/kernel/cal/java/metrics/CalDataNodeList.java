/*
 * Records which thread ids have asked for a stats recorder, and keeps byte and message totals for
 * four stat types in a single shared object. Each read of a type's totals returns them and resets
 * them. The constructor starts a daemon helper thread. It wakes when a timer runs out, or when the
 * number of tracked ids reaches a multiple of a configured trigger. It then takes the JVM's live
 * thread ids, removes tracked ids that are no longer live and reports each one to the listener's
 * threadDeath. Calling destroy stops that thread and waits for it to exit.
 */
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
 * Keeps the ids of the threads that record CAL messages and the message stats per stat type.
 * A separate utility thread periodically reports the recorded threads that have died.
 * <p/>
 * Users probably should call the destroy() methods to shutdown the internal utility thread.
 */
public class CalDataNodeList implements ICalMessageStatsRecorder
{
    /**
     * Used as a concurrent set of thread ids; every value stored is the shared VALUE placeholder.
     */
    private final ConcurrentMap<Long, Object> m_threadIds = new ConcurrentHashMap<Long, Object>();
    private final ICalMetricsConfig m_config;
    private final IMetricsEventListener m_metricsEventListener;

    /**
     * Each instance owns a running helper thread from construction on, so destroy must be called
     * to stop it.
     */
    CalDataNodeList(ICalMetricsConfig metricsConfig, IMetricsEventListener metricsEventListener)
    {
        m_config = metricsConfig;
        m_metricsEventListener = metricsEventListener;
        m_notifyThreadDestroyThread = new NotifyThreadDestroyThread();
        // A daemon, like the metrics thread, so it does not keep the JVM running if shutdown is
        // never called.
        m_notifyThreadDestroyThread.setDaemon(true);
        m_notifyThreadDestroyThread.start();
    }

    /**
     * Call this method when you are done with this CalDataNodeList instance.
     */
    public void destroy()
    {
        // Blocks until the helper thread has run its final dead-thread check and left its loop.
        m_notifyThreadDestroyThread.shutDown();
    }

    /**
     * The same placeholder is stored for every key, because only key presence matters.
     */
    private static final Object VALUE = new Object();
    /**
     * Assigned once in the constructor and only read afterwards.
     */
    private NotifyThreadDestroyThread m_notifyThreadDestroyThread;

    public ICalMessageStatsRecorder getStatsRecorder(long inThreadId)
    {

        // A plain get comes first, so an id that is already tracked skips the costlier
        // putIfAbsent.
        if (m_threadIds.get(inThreadId) == null)
        {
            // Only the caller whose insert actually adds the id sees null here, so an id is
            // counted once even if several threads register it at once.
            if (m_threadIds.putIfAbsent(inThreadId, VALUE) == null)
            {
                // The configured trigger must be non-zero, since modulo by zero throws
                // ArithmeticException. Example: with a trigger of 100, the inserts that bring the
                // size to 100, 200 and so on wake the helper early instead of waiting for its
                // timer.
                if (m_threadIds.size() % m_config.getThrdDestroyNotifierThrdCntTrigger() == 0)
                {
                    m_notifyThreadDestroyThread.wakeup();
                }
            }
        }
        // The same object is returned for every thread id, so all callers update the same four
        // Record counters.
        return this;
    }

    /**
     * Each call both reads and resets the totals for that type, so two readers of one type would
     * split the counts between them.
     */
    public ICalMessageStatsReader getStatsReaders(CalMetricsStatType type)
    {
        ICalMessageStatsReader retVal = null;
        // A type matching none of the four branches yields null, and a null type throws
        // NullPointerException here.
        if (type.equals(CalMetricsStatType.DEFAULT))
            retVal = m_DefaultRec.getAndClear();
        else if (type.equals(CalMetricsStatType.NON_CRITICAL_DROPPED))
            retVal = m_NonCritDrpRec.getAndClear();
        else if (type.equals(CalMetricsStatType.CRITICAL_DROPPED))
            retVal = m_CritDropRec.getAndClear();
        else if (type.equals(CalMetricsStatType.SOJOURNER))
            retVal = m_SojournerRec.getAndClear();
        return retVal;
    }

    /**
     * Only used to give each helper thread a distinct name suffix.
     */
    static int s_notifyThreadDestroyThreadInstanceNumber = 0;
    /**
     * Loops until shutDown, waiting on a semaphore with a timeout, so a check runs on every wakeup
     * and also whenever the configured interval passes.
     */
    private class NotifyThreadDestroyThread extends Thread
    {
        private volatile boolean m_beAlive = true;
        /**
         * Starts with zero permits. Each wakeup or shutDown adds one permit, so several wakeups
         * while a check is running lead to back-to-back checks.
         */
        private final Semaphore m_eventsSemaphore = new Semaphore(0);

        public NotifyThreadDestroyThread()
        {
            super("CalClient:NotifyThreadDestroyThread-" + s_notifyThreadDestroyThreadInstanceNumber++);
        }

        public void run()
        {
            while (m_beAlive)
            {
                try
                {
                    // The result is ignored because a timeout and a wakeup both lead to the same
                    // check. An interrupt is swallowed and also falls through to a check.
                    m_eventsSemaphore.tryAcquire(m_config.getThreadDestroyNotifierTimeIntervalMs(), TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                    //No Exception is expected
                }
                // Snapshot of the ids of all live JVM threads, taken on each pass.
                long[] threadIds = ManagementFactory.getThreadMXBean().getAllThreadIds();
                sendThreadDeath(threadIds);

                // After shutDown, the pass woken by its release still runs one last check before
                // the thread exits.
                if (!m_beAlive)
                    break;
            }
        }

        public void shutDown()
        {
            // The flag is cleared before the release, so the woken loop sees false and exits after
            // its current check.
            m_beAlive = false;
            m_eventsSemaphore.release();
            try
            {
                // If the calling thread is interrupted while waiting, the exception is swallowed
                // and shutDown may return before the helper has exited.
                this.join();
            }
            catch (InterruptedException e)
            {
                //No Exception is expected
            }
        }

        /**
         * Adds a permit, so the helper runs a check now instead of waiting out its interval.
         */
        void wakeup()
        {
            m_eventsSemaphore.release();
        }
    }

    //The threads that have recorded messages are compared with all the live thread ids;
    //a threadDeath event is fired for each recorded thread that is no longer alive.
    private void sendThreadDeath(long[] threadIds)
    {
        // Sorting is required, because binarySearch gives defined results only on a sorted array.
        Arrays.sort(threadIds);
        List<Long> deadThreads = new ArrayList<Long>();
        // The ConcurrentHashMap key-set iterator allows removal while other threads keep adding
        // ids.
        Iterator<Long> it = m_threadIds.keySet().iterator();
        while (it.hasNext())
        {
            long calLoggedThreadId = it.next();
            // A negative result means the id is not live. Example: with live ids [1, 5, 9] and
            // tracked ids {5, 7}, id 7 is removed and reported and id 5 stays.
            if (Arrays.binarySearch(threadIds, calLoggedThreadId) < 0)
            {
                it.remove();
                deadThreads.add(calLoggedThreadId);
            }
        }
        //Fire the thread death events.
        int size = deadThreads.size();
        // Listener calls happen only after the scan ends, so a slow listener does not hold up the
        // iteration.
        for (int i = 0; i < size; i++)
        {
            m_metricsEventListener.threadDeath(deadThreads.get(i));
        }
    }

    /**
     * Adds the bytes and one message to the counter for the given type. Types matching no branch
     * are ignored, and a null type throws NullPointerException.
     */
    public void recordMessage(int numBytesOfMessage, CalMetricsStatType type)
    {
        if (type.equals(CalMetricsStatType.DEFAULT))
            m_DefaultRec.update(numBytesOfMessage);
        else if (type.equals(CalMetricsStatType.NON_CRITICAL_DROPPED))
            m_NonCritDrpRec.update(numBytesOfMessage);
        else if (type.equals(CalMetricsStatType.CRITICAL_DROPPED))
            m_CritDropRec.update(numBytesOfMessage);
        else if (type.equals(CalMetricsStatType.SOJOURNER))
            m_SojournerRec.update(numBytesOfMessage);
    }

    /**
     * One counter per stat type, shared by every recording thread.
     */
    private final Record m_DefaultRec = new Record();
    private final Record m_CritDropRec = new Record();
    private final Record m_NonCritDrpRec = new Record();
    private final Record m_SojournerRec = new Record();

    /**
     * Accumulates totals for one stat type. All access is synchronized, so concurrent updates and
     * reads do not interleave.
     */
    static class Record
    {
        int m_numBytes;
        int m_numMessages;


        /**
         * Called only from getAndClear, which already holds this lock.
         */
        synchronized void clear()
        {
            m_numBytes = 0;
            m_numMessages = 0;
        }

        synchronized void update(int numBytes)
        {
            m_numBytes += numBytes;
            m_numMessages++;
        }

        /**
         * Taking the snapshot and resetting under one lock means no update can land between them
         * and be lost.
         */
        synchronized ICalMessageStatsReader getAndClear()
        {
            MessageStatsReader rdr = new MessageStatsReader(m_numBytes, m_numMessages);
            clear();
            return rdr;
        }
    }

    /**
     * Holds a fixed snapshot of the totals that getAndClear read.
     */
    static class MessageStatsReader implements ICalMessageStatsReader
    {
        final int m_numBytes;
        final int m_numMessages;

        MessageStatsReader(int numBytes, int numMsgs)
        {
            m_numBytes = numBytes;
            m_numMessages = numMsgs;
        }

        public int getBytes()
        {
            return m_numBytes;
        }

        public int getMsgs()
        {
            return m_numMessages;
        }
    }
}
