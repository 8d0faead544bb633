package com.ebay.af.common.spi.stat;

/**
 * A statistic that keeps its current value together with the lowest and highest values seen.
 */
public interface RangeStatistic extends Statistic
{
    /**
     * @return the lowest value seen, or -1 before the first sample
     */
    long getLowWaterMark();

    /**
     * @return the highest value seen, or -1 before the first sample
     */
    long getHighWaterMark();

    /**
     * @return the current value
     */
    long getCurrent();
}
