/*
 * Accepts one ICalMessage per emit call; policies receive it.
 */
package com.ebay.kernel.cal.java.sample;

import com.ebay.kernel.cal.ICalMessage;

public interface ICalMessageEmitter {
    void emit(ICalMessage message);
}
