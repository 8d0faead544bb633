package com.ebay.kernel.util.rlogid;

import com.ebay.kernel.context.ServerContext;
import com.ebay.kernel.util.FastURLEncoder;
import com.ebay.raptor.kernel.util.Obfuscator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for generating a RLog Id using a few arguments for identifying the host and the caller.
 *
 */
public abstract class RLogIdUtil {

    /**
     * Logger for the RLogIdUtil.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RLogIdUtil.class);

    /**
     * Generates an Rlog Id based on the following format:
     * 
     * <pre>
     * [encoded calPoolName::hostname of the machine]-[hex time stamp]-0x[hex current thread id]
     * </pre>
     * 
     * @param calPoolName the name of the CAL pool
     * @return the Rlog Id, or null if calPoolName is null
     */
    public static String generateRlogId(final String calPoolName) {
        // A null pool name makes the whole id null rather than embedding the text "null".
        if (calPoolName == null) {
            LOGGER.warn("CAL Pool name from ConfigVariableMap is null");
            return null;
        }

        final String hostName = ServerContext.getHostName();
        String encodedMachineName = getEncodedMachineName(calPoolName, hostName);

        // Milliseconds since the epoch in hex, without a prefix, unlike the thread id that
        // follows.
        String dateStr = Long.toHexString(System.currentTimeMillis());
        // current thread id
        String parentThreadId = "0x" + Long.toHexString(Thread.currentThread().getId());

        // Example: encoded name "X", time 0x18b2c3d4e5f and thread 1 give "X-18b2c3d4e5f-0x1". The
        // dashes only split the parts reliably while the encoded name itself contains none.
        return encodedMachineName + "-" + dateStr + "-" + parentThreadId;
    }

    /**
     * Generates an encoded machine name used for the prefix of the Rlog Id using an encoded host and pool name.
     * 
     * @param calPoolName the name of the CAL pool
     * @param hostName the host name of the server
     * @return String that contains is URL Encoded
     */
    public static String getEncodedMachineName(final String calPoolName, final String hostName) {
        // Initial capacity 32 is only a size hint; longer names grow the builder.
        final StringBuilder machine = new StringBuilder(32).append(calPoolName).append("::").append(hostName);
        String cryptedMachineName = Obfuscator.encrypt(machine.toString());

        return FastURLEncoder.encode(cryptedMachineName);
    }
}
