package com.ebay.kernel.calwrapper.trafficlimiter;

import com.ebay.kernel.BaseEnum;

import java.io.ObjectStreamException;
import java.util.ListIterator;

/**
 * Fixed set of limiter outcomes, each with a name and an integer key used for lookup.
 */
public class TrafficLimiterStatusEnum extends BaseEnum
{

    private static final long serialVersionUID = 6960435853720644591L;
    /**
     * @see com.ebay.kernel.BaseEnum#readResolve()
     */
    @Override
    protected Object readResolve() throws ObjectStreamException
    {
        
        // Serialization returns whatever BaseEnum resolves, which is how the instances can be
        // compared by reference.
        return super.readResolve();
    }
    
    /**
     * The integer keys are what get and getElseReturn look up, so they must stay distinct.
     */
    public static final TrafficLimiterStatusEnum SERVE_OKAY = new TrafficLimiterStatusEnum("SERVE_OK", 0);
    public static final TrafficLimiterStatusEnum SERVE_FLAG = new TrafficLimiterStatusEnum("FLAG", 1);
    public static final TrafficLimiterStatusEnum SERVE_GIF = new TrafficLimiterStatusEnum("SERVE_GIF", 2);
    public static final TrafficLimiterStatusEnum SERVE_BLOCK = new TrafficLimiterStatusEnum("BLOCK", 3);
    public static final TrafficLimiterStatusEnum REQUEST_SERVED = new TrafficLimiterStatusEnum("RequestHasBeenServed", 4);
    public static final TrafficLimiterStatusEnum SOFT_LIMIT = new TrafficLimiterStatusEnum("SOFT_LIMIT", 5);

    /**
     * This extreme key keeps INVALID clear of the real codes 0 to 5.
     */
    public static final TrafficLimiterStatusEnum INVALID = new TrafficLimiterStatusEnum("Invalid", -99999999);

    /**
     * Constructor
     * 
     * @param name
     *            the name of the enum.
     * @param intValue
     *            the integer value assocated with the corresponding enum.
     */
    private TrafficLimiterStatusEnum(String name, int intValue)
    {
        super(intValue, name);
    }

    public static TrafficLimiterStatusEnum get(int key)
    {
        // The result for a key that is not defined depends on BaseEnum.getEnum; use getElseReturn
        // for an explicit fallback.
        return (TrafficLimiterStatusEnum) BaseEnum.getEnum(TrafficLimiterStatusEnum.class, key);
    }

    /**
     * The same as get except unknown value returns "elseEnum"
     * 
     * @param key
     * @param elseEnum
     * @return
     */
    public static TrafficLimiterStatusEnum getElseReturn(int key, TrafficLimiterStatusEnum elseEnum)
    {
        return (TrafficLimiterStatusEnum) BaseEnum.getElseReturnEnum(TrafficLimiterStatusEnum.class, key, elseEnum);
    }

    /**
     * return the iterator of this enum. The list is in
     * the same order as the enum definition:
     * <ul>
     *  <li>SERVE_OKAY</li>
     *  <li>SERVE_FLAG</li>
     *  <li>SERVE_GIF</li>
     *  <li>SERVE_BLOCK</li>
     *  <li>REQUEST_SERVED</li>
     *  <li>SOFT_LIMIT</li>
     *  <li>INVALID</li>
     * </ul>
     * 
     * @return
     */
    public static ListIterator iterator()
    {
        return BaseEnum.getIterator(TrafficLimiterStatusEnum.class);
    }

}
