/*
 * Judges messages via sample; CalSamplingManager's stop calls finish.
 */
package com.ebay.kernel.cal.java.sample;

import com.ebay.kernel.cal.ICalMessage;

public interface ICalSampler {
    boolean sample(ICalMessage msg);
    void finish();
}
