/*
 * Stores and returns a sampler; CalSamplingManager keeps one per thread.
 */
package com.ebay.kernel.cal.java.sample;

public interface ICalSamplerHolder {
    ICalSampler getSampler();
    void setup(ICalSampler sampler);
}
