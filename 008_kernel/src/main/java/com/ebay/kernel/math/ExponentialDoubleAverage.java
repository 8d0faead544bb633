package com.ebay.kernel.math;

/** Implements exponential moving average. Relies on the assumption that
 *  the intervals at which numbers added are within a small range of
 *  period (ie, if period is 1 minute, the add operation occurs at 60 seconds
 *  +- 5 seconds
 */
public class ExponentialDoubleAverage {

    /** Weight of the new number added */
    private final double m_weight;

    /** Average so far */
    private double m_prevAverage ;

    private boolean m_noData = true ;

    public ExponentialDoubleAverage (int periods) {
        if (periods <=0) {
            throw new IllegalArgumentException("At least one periuod must be specified for average calculation" + periods) ;
        }
        // Each new value gets weight 2/(periods+1). For example, 9 periods gives 0.2, and 1 period
        // gives 1.0, which makes every update replace the average outright.
        m_weight = 2 / (1.0 + periods) ;
    }

    /**
     * The weight is taken as given. A weight of 0 keeps the first value forever, and a weight of 1
     * keeps only the latest value.
     */
    public ExponentialDoubleAverage (double weight) {
        if (weight < 0.0 || weight > 1.0) {
            throw new IllegalArgumentException("Bad weight: "+weight);
        }
        m_weight = weight ;
    }

    public ExponentialDoubleAverage (ExponentialDoubleAverage src) {
        m_weight = src.m_weight ;
        m_prevAverage = src.m_prevAverage ;
        m_noData = src.m_noData ;
    }

    /** Update average with additional data point */

    public void update (double newValue) {
        // The first value seeds the average, so the result is not pulled toward the initial 0.0.
        // Until then getAverage returns 0.0.
        if (m_noData) {
           m_prevAverage = newValue ;
           m_noData = false ;
        } else {
           double av = m_prevAverage ;
           // Moves the average toward the new value by the weight. For example, an average of 10,
           // a new value of 20 and a weight of 0.2 give 12.
           av = m_weight * (newValue - av) + av ;
           m_prevAverage = av ;
        }
    }

    public double getAverage () {
       return m_prevAverage ;
    }

}
