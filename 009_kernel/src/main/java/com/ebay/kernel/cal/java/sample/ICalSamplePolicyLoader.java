/*
 * Supplies a policy; CalSamplingManager returns the calling thread's own.
 */
package com.ebay.kernel.cal.java.sample;

public interface ICalSamplePolicyLoader {
    ICalSamplePolicy getPolicy();
}
