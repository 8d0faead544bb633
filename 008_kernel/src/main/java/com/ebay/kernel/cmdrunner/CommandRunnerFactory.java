package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.Initializable;
import com.ebay.kernel.initialization.InitializationContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.util.threadpool.ThreadLocalFlushBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A static factory to create and provide access to instances of the
 * CommandRunner class.  This can be used for obtaining the default
 * CommandRunner instance.
 *
 */
public final class CommandRunnerFactory
{
    /**
     * Created lazily by getDefaultCommandRunner, and cleared at shutdown so a later call builds a
     * new one.
     */
    private static CommandRunner m_defaultCommandRunner;
    private static Initializable s_initializable;

    /**
     * Every live runner, used as its own lock for the two counters; runners remove themselves when
     * they shut down.
     */
    private static List<CommandRunner> s_runners = new ArrayList<CommandRunner>();
    private static int s_runnersCreated;
    private static int s_runnersDestroyed;

    private CommandRunnerFactory()
    {
    }

    /**
     * Get the initializable
     * 
     * @return the initializable
     */
    public synchronized static Initializable getInitializable() {
        // The same Initializable is returned on every call; synchronization ensures only one is
        // ever built.
        if (s_initializable != null) {
            return s_initializable;
        }

        Initializable initializable = new BaseInitializable() {

            /**
             * Initialize the command runner
             * 
             * @param context
             *            the initialization context
             */
            @Override
            protected void initialize(InitializationContext context)
            {
                CommandRunner.initialize();
                ThreadLocalFlushBean.getBean();
            }

            /**
             * Shutdown the command runner
             * 
             * @param context
             *            the initialization context
             */
            @Override
            protected void shutdown(InitializationContext context) {
                if(m_defaultCommandRunner != null)
                {
                    m_defaultCommandRunner.shutdown();
                    // Cleared after shutdown so that a later getDefaultCommandRunner call creates
                    // a fresh runner instead of returning one that is shut down.
                    m_defaultCommandRunner = null;
                }
            }
        };
        s_initializable = initializable;
        return s_initializable;
    }

    /**
     * Returns the default command runner. If the default command runner does
     * not exist, create it with default properties.
     * 
     * @return the default command runner
     * @throws CommandRunnerRuntimeException
     *             if the command runner fails to get created
     */
    public synchronized static CommandRunner getDefaultCommandRunner()
        throws CommandRunnerRuntimeException {
        if (m_defaultCommandRunner == null) {
            /**
             * If no command runner exists in the system, create a new one with
             * default values
             */
            CommandRunnerPropertyBean defaultProps = CommandRunnerPropertyBean
                .defaultCommandRunnerProperties();

            m_defaultCommandRunner = createCommandRunner(defaultProps);
        }
        return m_defaultCommandRunner;
    }

    /**
     * Create a command runner
     *
     * @param cmdRunnerProps properties of the command runner
     * @return the Command Runner that was created
     */
    public static CommandRunner createCommandRunner(
        CommandRunnerPropertyBean cmdRunnerProps)
    {
        CommandRunner runner = new CommandRunner(cmdRunnerProps);
        // postInit runs after construction so the property listener is registered only on a fully
        // built runner.
        runner.postInit();
        commandRunnerCreated(runner);
        return runner;
    }

    private static void commandRunnerCreated(CommandRunner runner)
    {
        synchronized(s_runners)
        {
            s_runners.add(runner);
            s_runnersCreated++;

            // An error is logged at every 500th creation (500, 1000, ...) to flag runners being
            // created without bound.
            if(s_runnersCreated % 500 == 0)
            {
                CommandRunner.getLogger().log(LogLevel.ERROR,
                        new StringBuilder("Large number of CommandRunners has been created ").append(s_runnersCreated)
                            .append(". The current one is ").append(runner.getName())
                            .toString());
            }
        }
    }

    static void commandRunnerDestroyed(CommandRunner runner)
    {
        synchronized(s_runners)
        {
            // Called from CommandRunner.shutdown so that a shut-down runner is no longer
            // referenced here.
            s_runners.remove(runner);
            s_runnersDestroyed++;
        }
    }

    /**
     * Get the command runners as a list
     *
     * @return the list of command runners
     */
    public static List<CommandRunner> getCommandRunners()
    {
        ArrayList<CommandRunner> result = null;
        synchronized(s_runners)
        {
            // A copy is returned so callers can iterate while runners are being created or
            // destroyed.
            result = new ArrayList<CommandRunner>(s_runners);
        }
        return result;
    }

    /**
     * Get the command runner create count
     *
     * @return the number of command runners created
     */
    public static int getCommandRunnerCreateCount()
    {
        synchronized(s_runners)
        {
            return s_runnersCreated;
        }
    }

    /**
     * Get the command runner destroy count
     *
     * @return the number of command runners destroyed
     */
    public static int getCommandRunnerDestroyCount()
    {
        synchronized(s_runners) {
            return s_runnersDestroyed;
        }
    }
}
