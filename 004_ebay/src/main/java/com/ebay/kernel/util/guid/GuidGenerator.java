package com.ebay.kernel.util.guid;

import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates GUIDs and extracts them from request ids.
 */
public class GuidGenerator {
    private static Logger logger = LoggerFactory.getLogger(GuidGenerator.class);


    private static Guid guid;

    static {
        // Guid construction can fail on host lookup; the failure is only logged, leaving guid null
        // so nextGuid returns null instead of the class failing to load.
        try {
            guid = new Guid();
        } catch (UnknownHostException u) {
            logger.error(u.getMessage(), u);
        }
    }

    /**
     * Return next available ISO guid.
     *
     * @return String  The next guid, or null if the generator could not be initialized
     */
    public static String nextGuid() {
        if (guid != null) {
            return guid.nextISOGUID();
        }

        logger.error("Returning 'null' GUID");
        return null;
    }

    public static String parseGuid(String requestId) {
        return parseGuid(null, requestId);
    }

    /**
     * Returns the part of the request id from the first occurrence of startStr
     * (or from the beginning if startStr is null) up to the first '!'.
     */
    public static String parseGuid(String startStr, String requestId) {
        // A null request id gives null back.
        if (requestId == null) {
            return requestId;
        }
        // The '!' is looked up before startStr, so an id without '!' yields null even when
        // startStr is present.
        int index = requestId.indexOf("!");
        if (index == -1) {
            return null;
        }
        int start = 0;
        if (startStr != null) {
            start = requestId.indexOf(startStr);
            if (start == -1) {
                return null;
            }
        }

        // Throws StringIndexOutOfBoundsException when startStr first occurs after the first '!'.
        // Example: "abc!def" with startStr "b" gives "bc"; with startStr "d" start is 4 and index
        // is 3.
        return requestId.substring(start, index);
    }

}
