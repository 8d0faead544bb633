package com.ebay.kernel.context;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors logged on a thread while it serves one request (CAL "Error", "Exception" and
 * "toIffy" events). Read at the end of the request to give its CAL transaction an error status.
 * Held per thread by {@link LoggingContext}.
 */
public class ErrorsInfo {

    private final List<String> m_errors = new ArrayList<String>();

    ErrorsInfo() {
    }

    /**
     * Record an error.
     *
     * @param error how the error is shown, e.g. "toIffy:name"
     */
    public void addErrorLog(String error) {
        // A null error is recorded as "null" instead of failing.
        m_errors.add(String.valueOf(error));
    }

    /**
     * Record an error of the given type and name, shown as "type.name".
     */
    public void addErrorLog(String type, String name) {
        // Null type or name shows as "null", e.g. "null.name".
        m_errors.add(type + "." + name);
    }

    /**
     * @return true if any error was recorded
     */
    public boolean hasErrors() {
        return !m_errors.isEmpty();
    }

    /**
     * @return true if the request ended in an error page, that is, errors were logged while
     * serving it
     */
    public boolean isErrorPage() {
        return hasErrors();
    }

    /**
     * @return the recorded errors joined with ',' for use as a CAL status, or "" if none
     */
    public String getAllErrorsLoggedStatusForCAL() {
        StringBuilder buf = new StringBuilder();
        for (String error : m_errors) {
            // A comma goes only between entries, e.g. "Error.db,toIffy:name".
            if (buf.length() > 0) {
                buf.append(',');
            }
            buf.append(error);
        }
        return buf.toString();
    }
}
