package com.ebay.kernel.service.invocation;

import com.ebay.kernel.BaseEnum;
import com.ebay.kernel.configuration.ObjectTypeConverter;

/**
 * Status of the channel to a service. Calls go out only while it is MARK_UP; every other
 * status says who marked the service down.
 */
public class SvcChannelStatus extends BaseEnum
{
    private static final long serialVersionUID = 1L;

    /** Calls are sent. */
    public static final SvcChannelStatus MARK_UP = new SvcChannelStatus(1, "MARK_UP");
    /** Marked down by the application itself, e.g. after repeated failures. */
    public static final SvcChannelStatus APP_MARK_DOWN = new SvcChannelStatus(2, "APP_MARK_DOWN");
    /** Marked down when the service was set up, until it is marked up. */
    public static final SvcChannelStatus INITIAL_MARK_DOWN = new SvcChannelStatus(3, "INITIAL_MARK_DOWN");
    /** Marked down by operations through the configuration. */
    public static final SvcChannelStatus OPS_MARK_DOWN = new SvcChannelStatus(4, "OPS_MARK_DOWN");
    /** Marked down by operations, and kept down across restarts. */
    public static final SvcChannelStatus OPS_EXTERNAL_PERSIS_MARK_DOWN =
        new SvcChannelStatus(5, "OPS_EXTERNAL_PERSIS_MARK_DOWN");

    private static ObjectTypeConverter s_converter;

    private SvcChannelStatus(int id, String name)
    {
        super(id, name);
    }

    /**
     * Converter used by the configuration manager to set a status property from text: the
     * status name, or its id.
     */
    public static synchronized ObjectTypeConverter getTypeConverter()
    {
        // The converter is built once, lazily, under the class lock, and every caller shares it.
        if (s_converter == null)
        {
            s_converter = new ObjectTypeConverter()
            {
                @Override
                public Object convert(String strVal)
                {
                    // Null converts to null instead of failing.
                    if (strVal == null)
                    {
                        return null;
                    }
                    String value = strVal.trim();
                    // The name is tried first, then the id: "OPS_MARK_DOWN" and " 4 " both give
                    // OPS_MARK_DOWN.
                    BaseEnum status = getEnum(SvcChannelStatus.class, value);
                    if (status == null)
                    {
                        // Text that is neither a name nor a number fails here with
                        // NumberFormatException, which is also an IllegalArgumentException.
                        status = getEnum(SvcChannelStatus.class, Integer.parseInt(value));
                    }
                    if (status == null)
                    {
                        throw new IllegalArgumentException("Unknown service channel status: " + strVal);
                    }
                    return status;
                }

                @Override
                public String getStringValue(Object obj)
                {
                    // Writes the name, so the text converts back to the same status.
                    return obj == null ? null : ((SvcChannelStatus) obj).getName();
                }
            };
        }
        return s_converter;
    }
}
