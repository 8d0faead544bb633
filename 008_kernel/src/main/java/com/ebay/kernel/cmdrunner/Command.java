package com.ebay.kernel.cmdrunner;

/**
 * A unit of work that a {@link CommandRunner} executes on one of its pool
 * threads.
 * <p>
 * A command is handed to the runner with
 * {@link CommandRunner#add(Command, String)} or one of its overloads, which
 * return at once; the runner later calls {@link #execute()} on a worker
 * thread. Anything the command throws is logged by the runner and does not
 * reach the caller that added it.
 * </p>
 *
 * @see CommandRunner
 * @see ResponseCommand
 */
public interface Command
{
    /**
     * Performs the work of this command. Called once, on a worker thread of
     * the command runner.
     */
    void execute();
}
