package com.ebay.kernel.calwrapper.trafficlimiter;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.IpAddressUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers that encode client IP addresses and query flags for the traffic limiter.
 * 
 */
public class TrafficLimiterServiceHelper
{
    /**
     * Converts the IP address string into an int with the first byte as the most significant one. Addresses
     * starting with "913." are encoded as wireless addresses.
     * 
     * @param s
     *            the original dot-notation IP string
     * @return the encoded IP, or 0 if the string is null, empty or cannot be converted
     */

    public static int convertIpAddress(String s)
    {
        int ip = 0;

        //Never process null IP address. Otherwise, it throws unexpected exceptions.
        if (null == s || 0 == s.length())
        {
            return ip;
        }
        // The "913." prefix marks the wireless format, which is not a dotted IP and is decoded by
        // hand.
        if (s.startsWith("913."))
        {
            return convertIpForWireless(s);
        }

        try
        {
            final InetAddress addr = IpAddressUtils.getByName(s);
            ip = convertInetAddress(addr);
        }
        catch (UnknownHostException uhex)
        {
            if (getLogger().isDebugEnabled())
            {
                // A lookup failure is logged only at debug level, and the method returns 0.
                getLogger().log(LogLevel.DEBUG, "UnknowHostException: " + s);
            }
        }

        return ip;
    }

    public static int convertInetAddress(InetAddress inetAddr)
    {
        int ip = 0;

        if (null != inetAddr)
        {
            // Reads only the first four bytes; an IPv6 address would lose everything after them.
            byte[] addrInBytes = inetAddr.getAddress();

            //most significant byte first:
            ip = addrInBytes[3] & 0xFF; //byte4 bits
            // Each mask removes the sign extension from shifting a negative byte, e.g. 0xC0
            // becomes 0xC0000000 rather than a negative spread across the higher bits.
            ip |= ((addrInBytes[2] << 8) & 0xFF00); //byte3 bits
            ip |= ((addrInBytes[1] << 16) & 0xFF0000); //byte2
            ip |= ((addrInBytes[0] << 24) & 0xFF000000); //byte1(MSB)
        }

        return ip;
    }

    //Wireless addresses have the form 913.mallId.serviceId.machineId
    private static int convertIpForWireless(String ipStr)
    {

        try
        {
            // Index 3 is the dot after "913"; each following dot ends one field.
            int startIndex = 3;
            int nextIndex = ipStr.indexOf('.', startIndex + 1);
            String mallId = ipStr.substring(startIndex + 1, nextIndex);

            startIndex = nextIndex;

            nextIndex = ipStr.indexOf('.', startIndex + 1);
            String serviceId = ipStr.substring(startIndex + 1, nextIndex);

            startIndex = nextIndex;
            String macId = ipStr.substring(startIndex + 1);

            int ip = (Integer.parseInt(mallId)) << 20;
            ip += (Integer.parseInt(serviceId)) << 10;
            ip += Integer.parseInt(macId);


            //reverse the byte order:
            ip = ((ip & 0xFF) << 24) |
                    (((ip & 0xFF00) >> 8) << 16) |
                    (((ip & 0xFF0000) >> 16) << 8) |
                    (((ip & 0xFF000000) >>> 24));

            return ip;

        }
        catch (Exception nfe)
        {
            if (getLogger().isDebugEnabled())
            {
                getLogger().log(LogLevel.DEBUG, "Failed to convertIpForWireless because " + nfe.getMessage() + "- " + ipStr);
            }
        }

        // A missing dot or a non-numeric field ends up here and gives 0, the same value as empty
        // input.
        return 0;
    }

    private static Logger s_logger = null;

    /**
     * Helper private method that lazy creates the logger class for this class
     * 
     * @return
     */
    private static Logger getLogger()
    {
        if (s_logger == null)
        {
            // The logger is created lazily without locking; a race only creates a second instance
            // of the same logger.
            s_logger = Logger.getInstance(TrafficLimiterServiceHelper.class);
        }
        return s_logger;
    }

    public static int getFlags(boolean isTrusted,String clientIpStr)
    {
        int nFlags = 0;

        if(isTrusted)
        {
            nFlags |= 1;
        }
        // Throws NullPointerException on a null IP, unlike convertIpAddress.
        if (clientIpStr.startsWith("913."))
        {
            nFlags |= 128;
            // The same byte swap as the wireless address: 129 (0x81) becomes 0x81000000.
            nFlags = ((nFlags & 0xFF) << 24) |
                    (((nFlags & 0xFF00) >> 8) << 16) |
                    (((nFlags & 0xFF0000) >> 16) << 8) |
                    (((nFlags & 0xFF000000) >> 24));
        }

        return nFlags;
    }
}
