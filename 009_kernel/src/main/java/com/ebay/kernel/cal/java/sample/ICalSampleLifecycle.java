/*
 * Start and stop hooks; CalSamplingManager attaches policies on start.
 */
package com.ebay.kernel.cal.java.sample;

public interface ICalSampleLifecycle {
    void start(ICalSamplePolicy policy);
    void stop();
}
