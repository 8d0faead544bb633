package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.schedulednotify.ScheduledNotification;
import com.ebay.kernel.schedulednotify.ScheduledNotificationListener;
import com.ebay.kernel.schedulednotify.ScheduledNotificationManager;
import com.ebay.kernel.util.threadpool.TaskQueueFullException;
import com.ebay.kernel.util.threadpool.ThreadPool;
import com.ebay.kernel.util.threadpool.ThreadPoolShutdownException;
import com.ebay.kernel.util.threadpool.ThreadPoolTaskQueue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * <p>
 * The command runner manages a number of worker threads to which it dispatches
 * commands.
 * </p>
 * <p>
 * Instances of class Command are submitted to the runner for execution using an
 * ExecutionPolicy to define when it will be executed, and these methods will
 * return immediately. As the Command Runner executes the Commands in separate
 * threads, synchronization of commands is a concern of client code.
 * </p>
 * <p>
 * The CommandRunner requires time cycles to process delayed commands, to
 * re-notify missed notifications and to check for runaway commands. Instead of
 * dedicating its own timer threads, the CommandRunner uses a shared
 * {@link ScheduledNotificationManager} to get notified at the appropriate times.
 * </p>
 * <p>
 * If missed notifications are found while the thread create throttle is
 * disabled, the phrase "CommandRunner throttle is disabled" is logged as an error.
 * </p>
 */
public final class CommandRunner implements Executor {

    /**
     * Alarm tokens are compared by identity in CrNotifyListener.alarm, so each must stay a
     * distinct object; the three are shared across every runner, and each runner's own listener
     * tells them apart.
     */
    private static final Object DELAYED_TASK_ALARM = new Object();
    private static final Object NANNY_CHECK_ALARM = new Object();
    private static final Object MISSED_NOTIFY_ALARM = new Object();

    /** the maximum delay before missed notifications are re-notified */
    private static final int MAX_RENOTIFY_DELAY = 30000;

    /**
     * Every pool, queue and alarm setting is read from this bean; later changes reach the pool
     * only through the property change listener added in postInit.
     */
    private final CommandRunnerPropertyBean m_props;
    private final ThreadPool m_pool;
    private final ThreadPoolTaskQueue m_queue;
    /**
     * Commands currently executing, added by onCommandStart and removed by onCommandEnd; guarded
     * by its own monitor, and copied before a scan so runaway checks do not hold the lock.
     */
    private final ArrayList<CommandWrapper> m_runningCommands = new ArrayList<CommandWrapper>();
    private final CrNotifyListener m_notifyListener;
    private final PropertyChangeListener m_propChangeListener;

    private final String m_delayedTaskAlarmName;
    private final String m_nannyCheckAlarmName;
    private final String m_missedNotifyAlarmName;

    /**
     * Current delayed-task alarm, or null when none is scheduled; read and replaced only under
     * m_delayedTaskAlarmLock.
     */
    private ScheduledNotification m_delayedTaskAlarm;
    private final Object m_delayedTaskAlarmLock = new Object();

    /**
     * Non-null while a re-notify alarm is pending, which keeps checkMissedNotifications from
     * scheduling a second one; guarded by m_missedNotifyAlarmLock.
     */
    private ScheduledNotification m_missedNotifyAlarm;
    private final Object m_missedNotifyAlarmLock = new Object();

    /**
     * Non-null while a nanny check is pending; guarded by m_nannyCheckAlarmLock so at most one is
     * scheduled at a time.
     */
    private ScheduledNotification m_nannyCheckAlarm;
    private final Object m_nannyCheckAlarmLock = new Object();

    /** Set once by shutdown; after that no further nanny check is scheduled. */
    private volatile boolean m_shutdown;

    /**
     * One notification manager is shared by all runners, so no runner needs timer threads of its
     * own.
     */
    private static final ScheduledNotificationManager s_notifyManager = ScheduledNotificationManager.createManager("CommandRunnerNotifier");

    private static final Logger s_loggerCache = Logger.getInstance(CommandRunner.class);

    static Logger getLogger() {
        return s_loggerCache;
    }

    static void initialize() {
    }

    private static ScheduledNotificationManager getScheduledNotificationManager() {
        return s_notifyManager;
    }

    /**
     * Read only in the constructor, so a change affects runners created afterwards and never
     * existing pools.
     */
    private static volatile boolean s_useDaemonThreads = true;

    /**
     * Sets whether the worker threads of command runners created afterwards
     * are daemon threads. By default, daemon worker threads are used.
     *
     * @param useDaemonThreads true by default
     */
    public static void setDaemonWorkers(boolean useDaemonThreads) {
        s_useDaemonThreads = useDaemonThreads;
    }

    /**
     * Creates a new command runner based on the specified parameters.
     *
     * @param cmdRunnerProps
     *            The <code>CommandRunnerPropertyBean</code> which
     *            describes the properties to be initialized in this
     *            <code>CommandRunner</code>.
     */
    CommandRunner(CommandRunnerPropertyBean cmdRunnerProps) {
        // A null bean is rejected here because every later step reads from it.
        if (cmdRunnerProps == null) {
            throw new IllegalArgumentException(
                "CommandRunner Properties cannot be null");
        }
        m_props = cmdRunnerProps;

        m_delayedTaskAlarmName = new StringBuilder("DelayedTaskAlarm/")
            .append(m_props.getId()).toString();
        m_nannyCheckAlarmName = new StringBuilder("NannyCheckAlarm/")
            .append(m_props.getId()).toString();
        m_missedNotifyAlarmName = new StringBuilder("RenotifyAlarm/")
            .append(m_props.getId()).toString();

        m_notifyListener = new CrNotifyListener();
        m_propChangeListener = new CrPropertyChangeListener();

        int minSize = cmdRunnerProps.getMinThreads();
        int maxSize = cmdRunnerProps.getMaxThreads();
        // The pool name is the id plus the creation time in milliseconds, e.g.
        // "search_1700000000000", so runners sharing an id still get distinct pool names.
        String name = new StringBuilder(String.valueOf(m_props.getId())).append("_")
            .append(System.currentTimeMillis()).toString();

        m_pool = ThreadPool.create(name, minSize, maxSize, s_useDaemonThreads);
        m_queue = new ThreadPoolTaskQueue(m_pool);
        // The queue is activated before the idle timeout, throttle and size limit are set, so
        // those settings apply to a queue that is already live.
        m_queue.activate();

        int idleTimeout = m_props.getIdleRemovalTimeout();
        m_pool.setIdleTimeout(idleTimeout);
        checkIdleTimeout(idleTimeout, true);

        // The throttle depends on the nanny interval, so it is derived from the bean here rather
        // than passed straight to the pool.
        updateThreadCreateThrottle();

        int maxQueueSize = m_props.getMaxCommandQueueSize();
        m_queue.setQueueMaxSize(maxQueueSize);
    }

    /**
     * The listener is registered after construction so that a property change cannot reach a
     * runner that is only partly built.
     */
    void postInit() {
        m_props.addPropertyChangeListener(m_propChangeListener);
    }

    private void updatePoolProperties() {
        int minSize = m_props.getMinThreads();
        int maxSize = m_props.getMaxThreads();
        int idleTimeout = m_props.getIdleRemovalTimeout();
        int maxQueueSize = m_props.getMaxCommandQueueSize();
        m_pool.setMinMaxSize(minSize, maxSize);
        m_pool.setIdleTimeout(idleTimeout);
        m_queue.setQueueMaxSize(maxQueueSize);
        // Called with false so the warning reports that the value came from an update rather than
        // from creation.
        checkIdleTimeout(idleTimeout, false);
        updateThreadCreateThrottle();
    }

    /**
     * Only logs a warning; a low value is still applied to the pool.
     */
    private void checkIdleTimeout(int value, boolean isCreateTime) {
        // less than 30 seconds is bad
        if (value < 30000) {
            getLogger().log(
                LogLevel.WARN,
                new StringBuilder("CommandRunner ").append(getName())
                    .append(" uses idle timeout of ").append(value)
                    .append(" that is too low. This happened at ")
                    .append(isCreateTime ? "create time" : "update time")
                    .toString());
        }
    }

    /**
     * The throttle is capped at half the nanny check interval. For example, a throttle of 40000
     * with an interval of 60000 becomes 30000, so at least one thread creation can happen between
     * two nanny checks.
     */
    private void updateThreadCreateThrottle() {
        int threadCreateThrottle = m_props.getThreadCreateThrottle();
        int halfNanny = m_props.getNannyCheckInterval() / 2;
        if (threadCreateThrottle > halfNanny) {
            threadCreateThrottle = halfNanny;
        }
        m_pool.setThreadCreateThrottle(threadCreateThrottle);
    }
    /**
     * @see java.util.concurrent.Executor#execute(java.lang.Runnable)
     */
    @Override
    public void execute(final Runnable runnable) {
        // Throws NullPointerException as Executor.execute requires, before any wrapping takes
        // place.
        if (runnable == null) {
            throw new NullPointerException();
        }
        Command cmd = new Command() {
            @Override
            public void execute() {
                runnable.run();
            }
        };
        try {
            // The runnable's class name serves as the command id.
            add(cmd, runnable.getClass().getName());
        } catch (CommandRejectedException e) {
            // Rejection is converted to RejectedExecutionException so that callers using Executor
            // see the standard failure type.
            throw new RejectedExecutionException(e);
        }

    }

    /**
     * Adds a command to this Runner using the default ExecutionPolicy
     *
     * @param command
     *            A <code>Command</code> to be executed by this Command
     *            Runner
     * @throws CommandRejectedException if not added at this time. The reason will be in the Exception's string.
     */
    public void add(Command command, String id) throws CommandRejectedException {
        try
        {
            add(command, id, ExecutionPolicy.getDefaultPolicy(), null);
        } catch (InvalidPolicyException ipe)
        {
            String msg = new StringBuilder("CommandRunner(").append(getName()).append(") Command add failed. ")
                    .append("Default execution policy was bad").toString();
            getLogger().log(LogLevel.ERROR, msg, ipe);
            // An invalid default policy is treated as a runner fault, so it is logged and rethrown
            // unchecked instead of as InvalidPolicyException.
            throw new CommandRunnerRuntimeException(msg);
        }
    }

    /**
     * Despatches the <code>Command</code> for execution by one of the threads
     * in the pool
     *
     * @param command
     *            A <code>Command</code> to be executed by this Command
     *            Runner
     * @param id
     *            The id of the command
     * @param policy
     *            An <code>ExecutionPolicy</code> which serves to order the
     *            command for delayed execution, if required.
     * @throws CommandRejectedException if not added at this time. The reason will be in the Exception's string.
     * @throws InvalidPolicyException if the Policy is invalid
     */
    public void add(Command command, String id, ExecutionPolicy policy)
        throws CommandRejectedException, InvalidPolicyException {
        add(command, id, policy, null);
    }

    /**
     * Despatches the <code>Command</code> for execution by one of the threads
     * in the pool
     *
     * @param command
     *            A <code>Command</code> to be executed by this Command
     *            Runner
     * @param id
     *            The id of the command
     * @param logWorkerCalTransaction Pass in true to log the workerCalTransaction, false otherwise
     * @param policy
     *            An <code>ExecutionPolicy</code> which serves to order the
     *            command for delayed execution, if required.
     * @throws CommandRejectedException if not added at this time. The reason will be in the Exception's string.
     * @throws InvalidPolicyException if the Policy is invalid
     */
    public void add(Command command, String id, boolean logWorkerCalTransaction, ExecutionPolicy policy)
        throws CommandRejectedException, InvalidPolicyException {
        // Without CAL logging no transaction object is created, and the command runs without a
        // parent transaction.
        if (logWorkerCalTransaction == false) {
            add(command, id, policy, null);
            return;
        }

        CrCalTransaction calTrans = new CrCalTransaction(true);

        add(command, id, policy, calTrans);
    }


    /**
     * Despatches the <code>Command</code> for execution by one of the threads
     * in the pool
     *
     * @param command
     *            A <code>Command</code> to be executed by this Command
     *            Runner
     * @param id
     *            The id of the command
     * @param policy
     *            An <code>ExecutionPolicy</code> which serves to order the
     *            command for delayed execution, if required.
     * @param parentTrans
     *            The parent transaction for this command. This is normally null,
     *            unless the user wants commands to be grouped together for a
     *            CAL transaction.
     * @throws CommandRejectedException if not added at this time. The reason will be in the Exception's string.
     * @throws InvalidPolicyException if the Policy is invalid
     */
    public void add(Command command, String id, ExecutionPolicy policy, CrCalTransaction parentTrans)
        throws CommandRejectedException, InvalidPolicyException {

        // The time is taken before any checks so that policy.check judges the policy against the
        // moment of submission.
        long currentTime = System.currentTimeMillis();
        checkCommand(command, id);
        CommandWrapper cw = new CommandWrapper(this, command, id, policy, parentTrans);
        // The policy is checked after the wrapper is built but before queueing, so an invalid
        // policy leaves the queue untouched.
        policy.check(currentTime);
        try {
            m_queue.add(cw);
            // Each add may bring forward the next delayed start, so the delayed-task alarm is
            // rescheduled right after queueing.
            processDelayedTasks();
        } catch (TaskQueueFullException e) {
            throw new CommandQueueOverSizeLimitException(
                new StringBuilder("CommandRunner(ID=").append(getName())
                    .append(") Add with id ").append(id)
                    .append(" failed because ")
                    .append("the queue has reached its size limit. ")
                    .append(e.toString()).toString());
        } catch (ThreadPoolShutdownException e) {
            throw new CommandRejectedException(
                new StringBuilder("CommandRunner(ID= ").append(getName())
                    .append(") The command runner is shutting down. ")
                    .append(e.toString()).toString());
        }

        // double check that things are OK.
        checkMissedNotifications();
        // Both checks run after every add, so a missed notification or a missing nanny alarm is
        // recovered even if an earlier alarm was lost.
        checkNannyAlarm();

        if (getLogger().isLogEnabled(LogLevel.FINEST)) {
            getLogger().finest(new StringBuilder("Command runner added command ")
                .append(cw).toString());
        }

    }

    /**
     * A helper method to add a helpful grouping of commands
     *
     * @param commandRequests
     *            Commands to be added to the CommandRunner
     * @param policy
     *            Policy to order the commands for delayed execution, if
     *            necessary
     * @param parentTrans
     *            The parent transaction object for these commands. Note that
     *            this can be null for no parent.
     * @throws CommandRejectedException
     *             If the list is empty, a command is null, the runner is
     *             shutting down or the queue is full
     * @throws InvalidPolicyException if the Policy is invalid
     */
    public void addCommands(List commandRequests,
        ExecutionPolicy policy, CrCalTransaction parentTrans)
        throws CommandRejectedException, InvalidPolicyException {

        long currentTime = System.currentTimeMillis();
        int listSize = commandRequests.size();
        // An empty list is rejected before anything is queued.
        if (listSize == 0) {
            throw new CommandRejectedException(new StringBuilder("CommandRunner(ID=")
                .append(getName()).append(") AddCommands Failed: Command list ")
                .append("cannot be empty").toString());
        }

        List<Runnable> commandWrappers = new ArrayList<Runnable>(listSize);
        Iterator it = commandRequests.iterator();

        // Throw an exception if any CommandRequest has no command
        while (it.hasNext()) {
            CommandRequest commandRequest = (CommandRequest) it.next();
            Command command = commandRequest.getCommand();
            String id = commandRequest.getId();
            // Every request is validated before any is queued, so one null command rejects the
            // whole batch and queues nothing.
            checkCommand(command, id);
            CommandWrapper cw = new CommandWrapper(this, command, id, policy, parentTrans);
            commandWrappers.add(cw);
        }
        policy.check(currentTime);
        try {
            // The whole batch is handed to the queue in a single call, after every command in it
            // has been checked.
            m_queue.addAll(commandWrappers);
            processDelayedTasks();
        } catch (TaskQueueFullException e) {
            throw new CommandQueueOverSizeLimitException(
                new StringBuilder("CommandRunner(ID=").append(getName())
                    .append(") AddCommands failed because the queue ")
                    .append("has reached its size limit. ")
                    .append(e.toString()).toString());
        } catch (ThreadPoolShutdownException e) {
            throw new CommandRejectedException(
                new StringBuilder("CommandRunner(ID= ").append(getName())
                    .append(") The command runner is shutting down. ")
                    .append(e.toString()).toString());
        }

        // double check that things are OK.
        checkMissedNotifications();
        checkNannyAlarm();

        if (getLogger().isLogEnabled(LogLevel.FINEST)) {
            it = commandWrappers.iterator();
            while (it.hasNext()) {
                CommandWrapper cw = (CommandWrapper) it.next();
                getLogger().finest(
                    new StringBuilder("Command runner added command ").append(
                        cw).toString());
            }
        }
    }

    /**
     * Logging/CAL usage only: A convenience method used by CommandRunner
     * consumers to create a CrCalTransaction that can help group commands
     *
     * @return a new grouping transaction
     */
    public CrCalTransaction createGroupingTransaction() {
        CrCalTransaction calTrans = new CrCalTransaction(false);
        return calTrans;
    }


    /**
     * Keeps exactly one alarm, set for the queue's earliest delayed start; a return value of 0
     * means nothing is delayed, and no alarm remains.
     */
    private void processDelayedTasks() throws ThreadPoolShutdownException {
        synchronized (m_delayedTaskAlarmLock) {
            long nextStartTime = m_queue.processDelayedTasks();
            if (m_delayedTaskAlarm != null) {
                long alarmTime = m_delayedTaskAlarm.getTime();
                // The delayed task alarm we have currently scheduled is the one
                // we want.
                if (alarmTime == nextStartTime) {
                    // The pending alarm already matches the next start time, so it is kept.
                    return;
                }
                // Abort the currently scheduled alarm. We will create a new
                // alarm for the current start time.
                m_delayedTaskAlarm.abort();
                m_delayedTaskAlarm = null;
            }

            // There is no start alarm to schedule.
            if (nextStartTime == 0) {
                return;
            }

            long timeLeft = nextStartTime - System.currentTimeMillis();
            if (timeLeft < 0) {
                // A start time already in the past is scheduled with no delay, so the task is not
                // held back.
                timeLeft = 0;
            }
            m_delayedTaskAlarm = getScheduledNotificationManager().schedule(timeLeft, m_notifyListener,
                                                                            DELAYED_TASK_ALARM, m_delayedTaskAlarmName);
        }
    }

    /**
     * A firing delayed task may leave queued items unserved, so missed notifications are checked
     * afterwards; after shutdown the alarm is ignored.
     */
    private void processDelayedTaskAlarm() {
        try {
            processDelayedTasks();
            checkMissedNotifications();
        } catch (ThreadPoolShutdownException e) {
            // do nothing
        }
    }

    private void checkMissedNotifications() {
        synchronized (m_missedNotifyAlarmLock) {
            int missedCount = m_queue.getMissedNotificationCount();
            // Nothing to do when no notifications were missed, or when a re-notify alarm is
            // already pending.
            if (missedCount == 0 || m_missedNotifyAlarm != null) {
                return;
            }

            long targetTime = m_pool.getNextThreadCreateTime();

            if (targetTime > 0) {
                // The time left until the next create time; the value is capped at
                // MAX_RENOTIFY_DELAY (30 s).
                long timeLeft = targetTime - System.currentTimeMillis();
                if (timeLeft > MAX_RENOTIFY_DELAY) {
                    timeLeft = MAX_RENOTIFY_DELAY;
                }
                m_missedNotifyAlarm = getScheduledNotificationManager().schedule(timeLeft, m_notifyListener,
                                                                                  MISSED_NOTIFY_ALARM,
                                                                                  m_missedNotifyAlarmName);
            } else {
                // the target time is not set up
                if (m_props.getThreadCreateThrottle() <= 0) {
                    // according to the pool, it is unlimited creation
                    getLogger().log(LogLevel.ERROR,
                                    new StringBuilder("CommandRunner throttle is disabled for ").append(getName())
                                        .append(", but the number of ")
                                        .append("missed notification is ").append(missedCount)
                                        .toString());
                }
            }
        }
    }

    private void processMissedNotifyAlarm() {
        synchronized (m_missedNotifyAlarmLock) {
            // The pending marker is cleared first so that the re-check below can schedule a
            // follow-up alarm if items are still missed.
            m_missedNotifyAlarm = null;
            try {
                m_queue.renotifyMissedItems();
                checkMissedNotifications();
            } catch (ThreadPoolShutdownException e) {
                // do nothing
            }
        }
    }

    private void checkNannyAlarm() {
        synchronized (m_nannyCheckAlarmLock) {
            if (m_nannyCheckAlarm == null && !m_shutdown) {
                int timeLeft = m_props.getNannyCheckInterval();
                // An interval of 0 or less turns off nanny checks and runaway reporting.
                if (timeLeft > 0) {
                    m_nannyCheckAlarm = getScheduledNotificationManager().schedule(timeLeft, m_notifyListener,
                                                                                   NANNY_CHECK_ALARM, m_nannyCheckAlarmName);
                }
            }
        }
    }

    /**
     * processes nanny check alarm
     */
    private void processNannyCheckAlarm() {
        synchronized (m_nannyCheckAlarmLock) {
            if (m_nannyCheckAlarm != null) {
                // The fired alarm is aborted and dropped so that checkNannyAlarm always schedules
                // a fresh one, making the check periodic.
                m_nannyCheckAlarm.abort();
                m_nannyCheckAlarm = null;
            }
            checkNannyAlarm();
        }

        // Runs outside the nanny lock so that a slow runaway scan does not block adds that call
        // checkNannyAlarm.
        reportRunawayCommands();
    }

    private void checkCommand(Command command, String id) throws CommandRejectedException {
        if (command == null) {
            throw new CommandRejectedException(new StringBuilder("CommandRunner(ID=").append(getName())
                .append(") Add Command Failed: ").append("Command ").append(id).append(" can not be null")
                .toString());
        }
    }

    /**
     * Shuts down the <code>commandRunner</code> and its thread pool with a
     * timeout of 0.
     *
     */
    public void shutdown() {
        shutdown(0);
    }

    /**
     * Shuts down the <code>commandRunner</code> and its thread pool.
     *
     * @param timeout
     *            The timeout passed on to the thread pool shutdown
     */
    public void shutdown(int timeout) {
        synchronized (this) {
            m_props.removePropertyChangeListener(m_propChangeListener);
            // Holding this runner's monitor keeps two concurrent shutdown calls from overlapping
            // while the listener is removed and the pool is shut down.
            m_pool.shutdown(timeout);
            m_shutdown = true;
            synchronized (m_nannyCheckAlarmLock) {
                if (m_nannyCheckAlarm != null) {
                    m_nannyCheckAlarm.abort();
                    m_nannyCheckAlarm = null;
                }
            }
            synchronized (m_delayedTaskAlarmLock) {
                if (m_delayedTaskAlarm != null) {
                    m_delayedTaskAlarm.abort();
                    m_delayedTaskAlarm = null;
                }
            }
            synchronized (m_missedNotifyAlarmLock) {
                if (m_missedNotifyAlarm != null) {
                    m_missedNotifyAlarm.abort();
                    m_missedNotifyAlarm = null;
                }
            }
        }
        if (getLogger().isLogEnabled(LogLevel.FINEST)) {
            getLogger().finest("Command runner has completed all shutdown/interrupt sends, "
            + "so sleeping threads will die quick, and running threads will "
            + "die once their command finishes executing...");
        }

        // Talk to CommandRunnerFactory, then dereference the command runner - don't
        // want to keep shutdown runner forever
        CommandRunnerFactory.commandRunnerDestroyed(this);
    }

    void onCommandStart(CommandWrapper cmd) {
        synchronized (m_runningCommands) {
            m_runningCommands.add(cmd);
        }
    }
    void onCommandEnd(CommandWrapper cmd) {
        synchronized (m_runningCommands) {
            // Matches by identity and removes every occurrence, moving the index on only when
            // nothing was removed.
            for (int i = 0; i < m_runningCommands.size();) {
                if (m_runningCommands.get(i) == cmd) {
                    m_runningCommands.remove(i);
                } else {
                    i++;
                }
            }
        }
    }
    private void reportRunawayCommands() {
        ArrayList<CommandWrapper> workers = null;
        synchronized (m_runningCommands) {
            // Works on a snapshot so that commands can start and end while runaway checks run.
            workers = new ArrayList<CommandWrapper>(m_runningCommands);
        }

        long curTime = System.currentTimeMillis();
        for (int i = 0; i < workers.size(); i++) {
            CommandWrapper cmd = workers.get(i);
            cmd.checkRunaway(curTime);
        }
    }

    /**
     * Returns accessors for the currently running commands.
     *
     * @return A list of workers
     */
    public List<CommandWrapperAccessor> getWorkers() {
        synchronized (m_runningCommands) {
            int len = m_runningCommands.size();
            List<CommandWrapperAccessor> result = new ArrayList<CommandWrapperAccessor>(len);
            for (int i = 0; i < len; i++) {
                CommandWrapper cmd = m_runningCommands.get(i);
                // Callers receive accessors, not the internal wrappers, and the returned list is a
                // new copy.
                result.add(new CommandWrapperAccessor(cmd));
            }
            return result;
        }
    }

    /**
     * Get the name of this CommandRunner.
     *
     * @return The name of the CommandRunner
     */
    public String getName() {
        return m_props.getId();
    }

    /**
     * Get the current size of the command queue.
     *
     * @return the current size of the command queue.
     */
    public int getQueueSize() {
        return m_queue.getQueueSize();
    }

    /**
     * Get the current thread count.
     *
     * @return the current thread count.
     */
    public int getThreadCount() {
        return m_pool.getThreadCount();
    }

    /**
     * Get the current active thread count.
     *
     * @return the current active thread count.
     */
    public int getActiveThreadCount() {
        return m_pool.getActiveThreadCount();
    }

    /**
     * Get the idle removal timeout value.
     *
     * @return the idle removal timeout
     */
    public int getIdleRemovalTimeout() {
        return m_props.getIdleRemovalTimeout();
    }

    /**
     * Get the runaway reporting interval value.
     *
     * @return the runaway reporting interval
     */
    public int getRunawayReportingInterval() {
        return m_props.getRunawayReportingInterval();
    }

    /**
     * Get the max command run elapsed time
     *
     * @return the max last command elapsed time
     */
    public int getRunawayMaxElapsedTime() {
        return m_props.getRunawayMaxElapsedTime();
    }

    /**
     * Get the nanny check interval
     *
     * @return the nanny check time interval
     */
    public int getNannyCheckInterval() {
        return m_props.getNannyCheckInterval();
    }

    /**
     * Get the max command queue size
     *
     * @return the max command queue size.
     */
    public int getMaxCommandQueueSize() {
        return m_props.getMaxCommandQueueSize();
    }

    /**
     * Get the minimum number of threads
     *
     * @return the minimum number of threads.
     */
    public int getMinThreads() {
        return m_props.getMinThreads();
    }

    /**
     * Get the maximum number of threads
     *
     * @return the maximum number of threads.
     */
    public int getMaxThreads() {
        return m_props.getMaxThreads();
    }

    /**
     * Destroys the given number of worker threads of the pool
     * @param threadCount the number of threads to destroy
     */
    public void destroyRandomThreads(int threadCount) {
        m_pool.destroyRandomThreads(threadCount);
    }

    /**
     * Retrieves a <code>List</code> of the worker threads for this runner.
     * @return a <code>List</code> containing the runner threads.
     */
    public List getWorkerThreads() {
        return m_pool.getAllThreads();
    }

    private class CrNotifyListener implements ScheduledNotificationListener {

        @Override
        public void alarm(Object data) {
            // Dispatch compares by identity with the static tokens; any other data is ignored.
            if (data == DELAYED_TASK_ALARM) {
                processDelayedTaskAlarm();
            } else if (data == NANNY_CHECK_ALARM) {
                processNannyCheckAlarm();
            } else if (data == MISSED_NOTIFY_ALARM) {
                processMissedNotifyAlarm();
            }
        }

    }

    private class CrPropertyChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Any property change, whichever property it names, reapplies all pool settings.
            updatePoolProperties();
        }

    }

    /**
     * A command together with its id, used by <code>addCommands</code>
     */
    public static class CommandRequest {
        private Command m_command;
        private String m_id;

        /**
         * Construct a Command Request with a command and Id
         *
         * @param command the actual command
         * @param id the id
         */
        public CommandRequest( Command command, String id ) {
            m_command = command;
            m_id = id;
        }

        /**
         * Get the command
         *
         * @return the command
         */
        public Command getCommand() {
            return m_command;
        }

        /**
         * Get the id
         *
         * @return the id
         */
        public String getId() {
            return m_id;
        }
    }
}
