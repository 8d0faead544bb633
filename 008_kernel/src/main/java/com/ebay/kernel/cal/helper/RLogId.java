package com.ebay.kernel.cal.helper;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.FastURLEncoder;
import com.ebay.kernel.util.RopeBuffer;

import java.net.InetAddress;

/**
 * RLogId builds log ids for web applications.
 * The RlogId string consists of two parts, joined by "-":
 *     1 obfuscated, URL-encoded machine name ( CAL pool and host name )
 *     2 hex number, the millisecond of current time
 */
public class RLogId {
    /**
     * Both statics are resolved once at class load. If the lookup fails, the value falls back to
     * "Unknown", so getRLogId never sees null here.
     */
    private static String hostName = null;

    static {
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            hostName = "Unknown";
        }
    }
    private static String calPoolName = null;

    static {
        try {
            calPoolName = AppBuildConfig.getInstance().getCalPoolName();
        } catch (Exception e) {
            calPoolName = "Unknown";
        }
    }
    private static Logger s_logger = null;

    private static Logger getLogger() {
        // This lazy init is not synchronized. Two threads racing here only fetch the same logger
        // twice.
        if (s_logger == null) {
            s_logger = Logger.getInstance(RLogId.class);
        }
        return s_logger;
    }

    public static String getRLogId(boolean log) {
        RopeBuffer machine = new RopeBuffer();

        // The machine part looks like "pool::host", and with no lookups working it becomes
        // "Unknown::Unknown".
        machine.append(calPoolName).append("::").append(hostName);

        String cryptedMachineName = Obfuscator.encrypt(machine.toString());
        String encodedMachineName = FastURLEncoder.encode(cryptedMachineName);
        // The time is written in lowercase hex with no padding. For example, 255 ms since the
        // epoch gives "ff".
        String dateStr = Long.toHexString(System.currentTimeMillis());
        // With log set, only the hex time, not the whole id, is attached to the top transaction as
        // "logid".
        String rLogId = new StringBuilder(String.valueOf(encodedMachineName)).append("-").append(dateStr).toString();
        if (log) {
            CalTransaction urlTrans = CalTransactionHelper.getTopTransaction();
            if (urlTrans != null) {
                urlTrans.addData("logid", dateStr);
            }
        }
        return rLogId;
    }
    private static final String LOG = "LOG";
    private static final String CLIENT = "ClientCalLogId";
    private static final String SERVER = "ServerCalLogId";
    private static final String ROVER_SERVER = "APIServer";
    private static final String ROVER_CLIENT = "APIClient";
    private static final String STATUS = "0";

    /**
     * Logs the Model C server transaction logID.  This contains the
     * server's original transaction's logID that was created by the server.
     * @param rLogId String
     */
    public static void logServerTransactionLogID(String rLogId) {
        // Server ids are recorded under the client event type, paired with the APIServer name, so
        // the two sides cross-reference each other.
        if (rLogId != null) {
            CalEvent cServerCalLogID = CalEventFactory.create(CLIENT,
                    ROVER_SERVER, STATUS, rLogId);
            cServerCalLogID.completed();
        } else {
            getLogger().log(LogLevel.WARN, "Server rLogId is null");
        }
    }

    /**
     * Log the Model C client transaction logID.  This contains the client's
     * original transaction's logID that was created by the client and passed
     * to the server.
     * @param rLogId String
     */
    public static void logClientTransactionLogID(String rLogId) {
        if (rLogId != null) {
            CalEvent cClientCalLogID = CalEventFactory.create(SERVER,
                    ROVER_CLIENT, STATUS, rLogId);
            cClientCalLogID.completed();
        } else {
            getLogger().log(LogLevel.WARN, "Client rLogId is null");
        }
    }

    /**
     * Log the transaction LogID( Model C ).
     * @param rLogId String
     */
    public static void logTransactionLogID(String rLogId) {
        // Unlike the client and server variants, a null id is ignored here without a warning.
        if (rLogId != null) {
            CalEvent evt = CalEventFactory.create(LOG, "ID", STATUS, rLogId);
            evt.completed();
        }
    }

    private static class Obfuscator {
        // XOR key, applied cyclically to the characters
        private static int[] s_xors = {0, 0, 0, 0};

        public static String encrypt(String s) {
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int k = (int) chars[i];
                // XOR with a key that repeats every four chars. Applying it twice gives back the
                // input, which is why decrypt simply calls encrypt.
                int l = k ^ s_xors[i % 4];
                chars[i] = (char) l;
            }

            return new String(chars);
        }

        public static String decrypt(String s) {
            return encrypt(s);
        } // no need to have an explicit decrypt!

        /**
         * The result is discarded, so this only runs the transform once.
         */
        public static void main(String args[]) {
            String s = "machine01.example";
            Obfuscator.encrypt(s);
        }
    }
}
