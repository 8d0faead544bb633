package com.ebay.kernel.cmdrunner;

/**
 * Use this class to get runtime information about
 * a particular Command.
 *
 * Instances of this class should be
 * given out to external calling classes.
 */
public final class CommandWrapperAccessor {

    /**
     * Read-only view; callers get no access to the wrapper's setters or its command.
     */
    private CommandWrapper m_cmd;

    /**
     * Package-private, so only this package hands out accessors.
     */
    CommandWrapperAccessor( CommandWrapper cmd ) {
        m_cmd = cmd ;
    }

    /**
     * Get the command id.
     *
     * @return The command id for this command.
     */
    public String getName() {
        return m_cmd.getId();
    }

    /**
     * Gets the name of the thread running the command.
     *
     * @return The thread running the command; if command is not running,
     *         <code>null</code> is returned.
     */
    public String getThreadName() {
        return m_cmd.getThreadName();
    }

    /**
     * Gets the amount of time that the command has spent thus far.
     *
     * @return Cumulative amount of time (milliseconds) the command
     *         spent running thus far. 0 if never run.
     */
    public long getElapsedCommandTime() {
        return m_cmd.getElapsedCommandTime();
    }

    /**
     * Gets the last time the thread running the command was deemed a runaway.
     *
     * @return the last runaway report time (easy to construct date using this);
     *         0 &rArr; not reported as a runaway
     */
    public long getLastRunawayReport() {
        return m_cmd.getLastRunawayReport();
    }

}
