package com.ebay.kernel.cal;

/**
 * A timer for measuring elapsed times.
 */
public interface ICalHighResTimer {

    /**
     * @return a start value to be passed to {@link #endVal(long)}
     */
    public long begin();

    /**
     * @param start the value returned by {@link #begin()}
     * @return the time elapsed since begin in milliseconds
     */
    public float endVal(long start);
}
