package com.ebay.kernel.cal.java;

/**
 * Logger for the CAL client's own diagnostics (it cannot log through CAL itself). The arguments
 * are joined with spaces.
 */
public interface IInternalCalLogger {

    public void log(CharSequence arg, CharSequence... moreArguments);

    public void error(CharSequence arg, CharSequence... moreArguments);

    public void debug(CharSequence arg, CharSequence... moreArguments);

    /**
     * Check this before building debug arguments, to skip that work when debug is off.
     */
    public boolean isDebugEnabled();
}
