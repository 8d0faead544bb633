/*
 * Metric bean reporting the JVM's live thread count and the total number of threads started.
 * preFetch copies both values from the ThreadMXBean into atomic fields, and the valuation getters
 * only read those cached values. Frequency and tag names are fixed by the creator; in Monitor, a
 * deferred callback tags it with the app server's max thread count.
 */
package com.ebay.kernel.perfmon.metrics;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.ebaysf.metrics.annotations.Before;
import org.ebaysf.metrics.annotations.MetricBean;
import org.ebaysf.metrics.annotations.MetricFrequency;
import org.ebaysf.metrics.annotations.TagNames;
import org.ebaysf.metrics.annotations.Valuation;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;

@MetricBean(name = "perfmon.THREAD", domain = Domain.KERNEL)
public class ThreadMetrics {
    private Frequency frequency;

    private String[] tagNames;

    /**
     * Atomic fields make the values written by preFetch visible to whichever thread calls the
     * getters.
     */
    private AtomicInteger threadCount = new AtomicInteger();
    private AtomicLong totalStartedThreadCount = new AtomicLong();

    /**
     * Package-private, so instances are created within this package, as in Monitor's deferred
     * callback.
     */
    ThreadMetrics(Frequency frequency, String[] tagNames) {
        this.frequency = frequency;
        this.tagNames = tagNames;
    }

    @Valuation(name = "threadcount")
    public int getThreadCount() {
        return threadCount.get();
    }

    @Valuation(name = "totalstartedthreadcount")
    public long getTotalThreadCount() {
        return totalStartedThreadCount.get();
    }

    @MetricFrequency
    public Frequency getFrequency() {
        return frequency;
    }

    @TagNames
    public String[] getTags() {
        return tagNames;
    }

    /**
     * Until this first runs, both valuations report 0; the registry runs it before each read.
     */
    @Before
    public void preFetch(){
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        threadCount.set(threadMXBean.getThreadCount());
        totalStartedThreadCount.set(threadMXBean.getTotalStartedThreadCount());
    }

}
