/*
 * Accumulates per-URL Java CPU time and elapsed time in a process-wide singleton, using a rolling
 * set of maps. updateJavaCpuTime adds each request to the current map. Once the configured number
 * of minutes has passed since the last roll, it shifts current to previous to older and folds the
 * map that drops out into a running total. getMap exposes the four generations by index, and clear
 * replaces them all. Each JavaCpuTimeElement keeps atomic sums, maxima and a sum of squares, from
 * which averages and a spread are derived.
 */
package com.ebay.kernel.perfmon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class JavaCpuTimeCounters {

    private static final long MINUTE = 60000L;
    /**
     * Generation 0: the map that updateJavaCpuTime writes to. Roll replaces it, so callers read it
     * once into a local variable.
     */
    private volatile ConcurrentMap<String, JavaCpuTimeElement> m_counters = new ConcurrentHashMap<String, JavaCpuTimeElement>();
    private volatile Map<String, JavaCpuTimeElement> m_counters_1 = new ConcurrentHashMap<String, JavaCpuTimeElement>();
    private volatile Map<String, JavaCpuTimeElement> m_counters_2 = new ConcurrentHashMap<String, JavaCpuTimeElement>();
    private volatile Map<String, JavaCpuTimeElement> m_counters_total = new ConcurrentHashMap<String, JavaCpuTimeElement>();
    /**
     * Zero means no request has been seen yet. The first update only stamps the time.
     */
    private volatile long m_last_rolled = 0L;
    /**
     * Lets a single thread run roll at a time. Other threads that see an expired window just
     * return.
     */
    private final AtomicBoolean m_shouldRoll = new AtomicBoolean(true);
    private final JavaCpuTimeConfigBean m_configBean = JavaCpuTimeConfigBean.getBean();

    private static final JavaCpuTimeCounters s_instance = new JavaCpuTimeCounters();

    private JavaCpuTimeCounters() {

    }

    public static JavaCpuTimeCounters getInstance() {
        return s_instance;
    }

    public void updateJavaCpuTime(String urlName, long javaCpuTime, long elapsedTime) {
        ConcurrentMap<String, JavaCpuTimeElement> counters = m_counters;
        JavaCpuTimeElement sumTimeElem = counters.get(urlName);
        // If this thread's insert wins, putIfAbsent returns null and the new element already holds
        // this sample with a count of 1, so the block below is skipped. If another thread inserted
        // first, its element is updated instead.
        if (sumTimeElem == null) {
            sumTimeElem = counters.putIfAbsent(urlName, new JavaCpuTimeElement(javaCpuTime, elapsedTime, 1));
        }
        if (sumTimeElem != null) {
            sumTimeElem.incRequestCount();
            sumTimeElem.addJavaCpuTime(javaCpuTime);
            sumTimeElem.addElapsedTime(elapsedTime);
            sumTimeElem.addJavaCpuTimeSquare(javaCpuTime);
            if (javaCpuTime > sumTimeElem.getMaxJavaCpuTime()) {
                sumTimeElem.setMaxJavaCpuTime(javaCpuTime);
            }
            if (elapsedTime > sumTimeElem.getMaxElapsedTime()) {
                sumTimeElem.setMaxElapsedTime(elapsedTime);
            }
        }

        // check fixed window

        if (m_last_rolled == 0L) {
            m_last_rolled = System.currentTimeMillis();
            return;
        }
        // The window length is the configured size in minutes. For example, a size of 5 means
        // 300000 ms.
        if (System.currentTimeMillis() - m_last_rolled < MINUTE * m_configBean.getJctWindowSize()) {
            return;
        }
        if (m_shouldRoll.compareAndSet(true, false)) {
            roll();
        }

    }

    /**
     * Index 0 is current, 1 is previous, 2 is older, and any other value returns the running
     * total.
     */
    public Map<String, JavaCpuTimeElement> getMap(int i) {

        switch (i) {
            case 0:
                return m_counters;
            case 1:
                return m_counters_1;
            case 2:
                return m_counters_2;
            default:
                return m_counters_total;

        }
    }

    private void roll() {
        m_last_rolled = System.currentTimeMillis();
        // After the shift, the old current map becomes generation 1, the old generation 1 becomes
        // generation 2, and the old generation 2 leaves to be folded into the total.
        Map<String, JavaCpuTimeElement> tmpMap = m_counters_2;
        m_counters_2 = m_counters_1;
        m_counters_1 = m_counters;
        m_counters = new ConcurrentHashMap<String, JavaCpuTimeElement>();

        boolean merge_total = true;
        // When the total is still empty, the dropped map is adopted as the total without copying.
        if (!tmpMap.isEmpty() && m_counters_total.isEmpty()) {
            m_counters_total = tmpMap;
            merge_total = false;
        }
        if (merge_total) {
            for (Map.Entry<String, JavaCpuTimeElement> entry : tmpMap.entrySet()) {
                JavaCpuTimeElement elem1 = m_counters_total.get(entry.getKey());
                JavaCpuTimeElement elem2 = entry.getValue();
                // Elements are moved in by reference, so later merges change the same objects.
                if (elem1 == null) {
                    m_counters_total.put(entry.getKey(), elem2);
                } else {
                    elem1.merge(elem2);
                }
            }
        }
        // Allows the next expired window to trigger a roll.
        m_shouldRoll.set(true);
    }

    public void clear() {
        m_counters = new ConcurrentHashMap<String, JavaCpuTimeElement>();
        m_counters_1 = new ConcurrentHashMap<String, JavaCpuTimeElement>();
        m_counters_2 = new ConcurrentHashMap<String, JavaCpuTimeElement>();
        m_counters_total = new ConcurrentHashMap<String, JavaCpuTimeElement>();
    }

    // Accumulated CPU and elapsed time figures for a single URL
    public static final class JavaCpuTimeElement {

        private final AtomicInteger m_requestCount;
        private final AtomicLong m_sumJavaCpuTime;
        private final AtomicLong m_sumElapsedTime;
        private final AtomicLong m_maxJavaCpuTime;
        private final AtomicLong m_maxElapsedTime;
        private final AtomicLong m_sumJavaCpuTimeSquare;

        /**
         * Seeds the sums and maxima with the first sample. The count is passed separately;
         * updateJavaCpuTime passes 1.
         */
        public JavaCpuTimeElement(long jcTime, long elapsedTime, int count) {
            m_sumJavaCpuTime = new AtomicLong(jcTime);
            m_sumElapsedTime = new AtomicLong(elapsedTime);
            m_maxJavaCpuTime = new AtomicLong(jcTime);
            m_maxElapsedTime = new AtomicLong(elapsedTime);
            m_sumJavaCpuTimeSquare = new AtomicLong(jcTime * jcTime);
            m_requestCount = new AtomicInteger(count);

        }

        public int getRequestCount() {
            return m_requestCount.get();
        }

        public void incRequestCount() {
            m_requestCount.incrementAndGet();
        }

        public long getSumJavaCpuTime() {
            return m_sumJavaCpuTime.get();
        }

        public void addJavaCpuTime(long javaCpuTime) {
            m_sumJavaCpuTime.addAndGet(javaCpuTime);
        }

        public long getSumElapsedTime() {
            return m_sumElapsedTime.get();
        }

        public void addElapsedTime(long elapsedTime) {
            m_sumElapsedTime.addAndGet(elapsedTime);
        }

        public long getMaxJavaCpuTime() {
            return m_maxJavaCpuTime.get();
        }

        public void setMaxJavaCpuTime(long javaCpuTime) {
            m_maxJavaCpuTime.set(javaCpuTime);
        }

        public long getMaxElapsedTime() {
            return m_maxElapsedTime.get();
        }

        public void setMaxElapsedTime(long elapsedTime) {
            m_maxElapsedTime.set(elapsedTime);
        }

        public long getSumJavaCpuTimeSquare() {
            return m_sumJavaCpuTimeSquare.get();
        }

        public void addJavaCpuTimeSquare(long javaCpuTime) {
            m_sumJavaCpuTimeSquare.addAndGet(javaCpuTime * javaCpuTime);
        }

        public long getAvgJavaCpuTime() {
            if (m_requestCount.get() > 0) {
                // Uses integer division, so a sum of 10 over 3 requests gives 3.
                return m_sumJavaCpuTime.get() / m_requestCount.get();
            } else {
                return 0l;
            }
        }

        public long getAvgElapsedTime() {
            if (m_requestCount.get() > 0) {
                return m_sumElapsedTime.get() / m_requestCount.get();
            } else {
                return 0l;
            }
        }

        /**
         * Returns the square root of the mean of squares minus the squared mean, with integer
         * division at each step. For example, samples 2 and 4 give 20/2 = 10, then 10 - 3*3 = 1,
         * then sqrt = 1.
         */
        public long getJctVariance() {
            if (m_requestCount.get() > 0) {
                long avgJct = getAvgJavaCpuTime();
                long tmpSum = m_sumJavaCpuTimeSquare.get() / m_requestCount.get() - avgJct * avgJct;
                // A result of zero or below, which truncation can produce, returns 0.
                if (tmpSum > 0) {
                    return (long) Math.sqrt(tmpSum);
                } else {
                    return 0l;
                }

            } else {
                return 0l;
            }
        }

        /**
         * Adds the counts, sums and sums of squares. The elapsed maximum is taken from that only
         * together with its CPU maximum, and only when that CPU maximum is larger.
         */
        public void merge(JavaCpuTimeElement that) {
            this.m_requestCount.addAndGet(that.getRequestCount());
            this.m_sumJavaCpuTime.addAndGet(that.getSumJavaCpuTime());
            this.m_sumElapsedTime.addAndGet(that.getSumElapsedTime());
            this.m_sumJavaCpuTimeSquare.addAndGet(that.getSumJavaCpuTimeSquare());
            if (that.getMaxJavaCpuTime() > m_maxJavaCpuTime.get()) {
                this.m_maxJavaCpuTime.set(that.getMaxJavaCpuTime());
                this.m_maxElapsedTime.set(that.getMaxElapsedTime());
            }
        }

    };
}
