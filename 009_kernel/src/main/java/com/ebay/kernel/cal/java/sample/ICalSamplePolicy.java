/*
 * Builds an ICalSampler from an emitter and one message.
 */
package com.ebay.kernel.cal.java.sample;

import com.ebay.kernel.cal.ICalMessage;

public interface ICalSamplePolicy {
    ICalSampler createSampler(ICalMessageEmitter emitter, ICalMessage msg);
}
