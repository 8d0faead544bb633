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
 * Runs Commands on its own ThreadPool through a ThreadPoolTaskQueue. Three alarms on the shared
 * notification manager keep it moving: delayed tasks, missed notifications and the nanny check.
 * Each alarm field is guarded by its own lock object.
 */
public final class CommandRunner implements Executor {


    static Logger getLogger() { return s_loggerCache; }

    // Utility method which will force early loading of static class members.
    static void initialize() { }

    private static ScheduledNotificationManager getScheduledNotificationManager()
    {
        return s_notifyManager;
    }

    /**
    * Sets whether thread pools of command runners created afterwards use daemon threads.
    */
    public static void setDaemonWorkers(boolean useDaemonThreads)
    {
        // Read only in the constructor, so runners that already exist keep their current thread
        // type.
        s_useDaemonThreads = useDaemonThreads;
    }


    //package
    CommandRunner(CommandRunnerPropertyBean cmdRunnerProps)
    {
        // Properties cannot be null
        if (cmdRunnerProps == null)
        {
            throw new IllegalArgumentException(
                "CommandRunner Properties cannot be null");
        }

        m_props = cmdRunnerProps;

        // Alarm names carry the runner id so each runner's alarms stay distinct in the shared
        // manager.
        m_delayedTaskAlarmName = "DelayedTaskAlarm/" + m_props.getId();
        m_nannyCheckAlarmName = "NannyCheckAlarm/" + m_props.getId();
        m_missedNotifyAlarmName = "RenotifyAlarm/" + m_props.getId();

        m_notifyListener = new CrNotifyListener();
        m_propChangeListener = new CrPropertyChangeListener();

        int minSize = cmdRunnerProps.getMinThreads();
        int maxSize = cmdRunnerProps.getMaxThreads();

        // Append the creation time to the thread pool name just to make them unique.
        String name = m_props.getId() + "_" + System.currentTimeMillis();

        m_pool = ThreadPool.create(
            name,
            minSize,
            maxSize,
            s_useDaemonThreads);

        m_queue = new ThreadPoolTaskQueue(m_pool);
        m_queue.activate();

        int idleTimeout = m_props.getIdleRemovalTimeout();
        m_pool.setIdleTimeout(idleTimeout);
        // An idle timeout that is too low is only logged, never rejected.
        checkIdleTimeout(idleTimeout ,true);

        // The throttle depends on the nanny interval, so it is recomputed here and on every
        // property change.
        updateThreadCreateThrottle();

        int maxQueueSize = m_props.getMaxCommandQueueSize();
        m_queue.setQueueMaxSize(maxQueueSize);
    }

    // Package level method to do any post construction steps
    void postInit()
    {
        // Kept out of the constructor so property events cannot reach a runner that is still being
        // built. Until this runs, property changes are not applied.
        m_props.addPropertyChangeListener(m_propChangeListener);
    }

    /**
     * Runs for any property change and reapplies all pool and queue settings, not just the one
     * that changed.
     */
    private void updatePoolProperties()
    {
        int minSize = m_props.getMinThreads();
        int maxSize = m_props.getMaxThreads();
        int idleTimeout = m_props.getIdleRemovalTimeout();

        int maxQueueSize = m_props.getMaxCommandQueueSize();

        m_pool.setMinMaxSize(minSize, maxSize);
        m_pool.setIdleTimeout(idleTimeout);
        m_queue.setQueueMaxSize(maxQueueSize);

        checkIdleTimeout(idleTimeout, false);

        updateThreadCreateThrottle();
    }

    private void checkIdleTimeout(int value, boolean isCreateTime)
    {
        // Idle timeouts below 30 seconds are reported as too low
        if (value < 30000)
        {
            // Values are milliseconds, so the limit is 30 seconds. Zero and negative values also
            // warn.
            getLogger().log(LogLevel.WARN, "CommandRunner " + getName() +
                " uses idle timeout of " + value + " that is too low." +
                " This happened at " + (isCreateTime ? "create time" : "update time"));
        }
    }

    private void updateThreadCreateThrottle()
    {
    int threadCreateThrottle = m_props.getThreadCreateThrottle();

        // Make sure the nanny will do it's job.  It has a resolution of half the interval size.
        int halfNanny = m_props.getNannyCheckInterval() / 2;

        // The throttle is capped at half the nanny interval. For example, an interval of 10000
        // caps it at 5000, and an interval of 0 forces any positive throttle to 0.
        if( threadCreateThrottle > halfNanny )
        {
            threadCreateThrottle = halfNanny;
        }

        m_pool.setThreadCreateThrottle( threadCreateThrottle );
    }


    /**
    * Adapts a Runnable object to a Command so that the runnable can
    * be passed as an argument to the add() method.
    */
    public void execute(final Runnable runnable)
    {
        if (runnable == null)
        {
            // Executor contract: null is rejected with NullPointerException before anything is
            // queued.
            throw new NullPointerException();
        }

        Command cmd = new Command()
        {
            public void execute()
            {
                runnable.run();
            }
        };

        try
        {
            // The runnable's class name becomes the command id.
            this.add(cmd, runnable.getClass().getName());
        }
        catch (CommandRejectedException e)
        {
            // Executor callers expect RejectedExecutionException rather than the checked
            // rejection.
            throw new RejectedExecutionException(e);
        }
    }

    public void add(Command command, String id) throws CommandRejectedException
    {
        try
        {
            add(command, id, ExecutionPolicy.getDefaultPolicy(), null);
        }
        catch (InvalidPolicyException ipe)
        {
            String msg =
                new StringBuilder()
                    .append("CommandRunner(")
                    .append(getName())
                    .append(") Command add failed. ")
                    .append("Default execution policy was bad")
                    .toString();

            getLogger().log(LogLevel.ERROR, msg, ipe);
            // A bad default policy is a configuration error, so it surfaces unchecked.
            throw new CommandRunnerRuntimeException(msg);
        }
    }

    public void add(Command command,
                    String id,
                    ExecutionPolicy policy)
        throws CommandRejectedException, InvalidPolicyException
    {
        add(command, id, policy, null);
    }

    /**
    * Add the specified command to the CommandRunner queue, with a new CAL
    * transaction for it if logWorkerCalTransaction is true and without one
    * otherwise.
    *
    * @param command   Command to be executed
    *
    * @param id        A logical name for the command/group of commands that
    *                  is being added to the CommandRunner. The logger may use
    *                  this id for CAL transactions and/or sub-transactions.
    * @param logWorkerCalTransaction
    *                  Denotes whether or not a cal transaction will be
    *                  created for the command being added.
    *
    * @param policy    The policy that specifies the constraints
    *                  under which the command should be executed.
    *
    * @throws CommandRejectedException
    *                  If the CommandRunner queue rejects this command for any
    *                  reason. A CommandRejectedException is thrown if:
    *                  <ol>
    *                      <li> The command to be execute is null.</li>
    *                      <li> The command runner queue has more
    *                           commands waiting to be executed than
    *                           it's Max Queue Size property </li>
    *                      <li> The command runner has already been
    *                           shutdown</li>
    *                  </ol>
    *                  Note: this method will not block if the queue has
    *                  more commands queued than it's Max queue size. It will
    *                  simply throw a CommandRejectedException to indicate to the
    *                  caller that the command has been rejected.
    *
    * @throws InvalidPolicyException
    *					If the specified policy fails its check.
    */
    public void add(Command command,
                    String id,
                    boolean logWorkerCalTransaction,
                    ExecutionPolicy policy)
        throws CommandRejectedException, InvalidPolicyException
    {
        if (!logWorkerCalTransaction)
        {
            add(command, id, policy, null);
            return;
        }

        CrCalTransaction calTrans = new CrCalTransaction(true);
        add(command, id, policy, calTrans);
    }


    /**
    * Add the specified command to the CommandRunner queue with or without a
    * parent calTransaction depending on if the parentTrans parameter is non-null.
    *
    * @param command   Command to be executed
    *
    * @param id        A logical name for the command/group of commands that
    *                  is being added to the CommandRunner. The logger may use
    *                  this id for CAL transactions and/or sub-transactions.
    * @param parentTrans
    *                  Transaction passed to the command wrapper; may be null.
    *
    * @param policy    The policy that specifies the constraints
    *                  under which the command should be executed.
    *
    * @throws CommandRejectedException
    *                  If the CommandRunner queue rejects this command for any
    *                  reason. A CommandRejectedException is thrown if:
    *                  <ol>
    *                      <li> The command to be execute is null.</li>
    *                      <li> The command runner queue has more
    *                           commands waiting to be executed than
    *                           it's Max Queue Size property </li>
    *                      <li> The command runner has already been
    *                           shutdown</li>
    *                  </ol>
    *                  Note: this method will not block if the queue has
    *                  more commands queued than it's Max queue size. It will
    *                  simply throw a CommandRejectedException to indicate to the
    *                  caller that the command has been rejected.
    *
    * @throws InvalidPolicyException
    *					If the specified policy fails its check.
    */
    public void add(Command command,
                    String id,
                    ExecutionPolicy policy,
                    CrCalTransaction parentTrans)
    throws CommandRejectedException, InvalidPolicyException
    {
        // The time is taken on entry, and both the null check and the policy check run before
        // enqueuing, so a failure leaves the queue untouched.
        final long currentTime = System.currentTimeMillis();
        checkCommand(command, id);
        CommandWrapper cw = new CommandWrapper(this, command, id, policy, parentTrans);
        policy.check(currentTime);

        try
        {
            m_queue.add(cw);
            // Every add reschedules the delayed-task alarm, since the new command may change the
            // earliest start time.
            processDelayedTasks();
        }
        catch (TaskQueueFullException e)
        {
            throw new CommandQueueOverSizeLimitException(
                    "CommandRunner(ID=" + getName() + ") Add " +
                    "with id " + id + " failed because the queue " +
                    "has reached its size limit. " + e.toString());
        }
        catch( ThreadPoolShutdownException e )
        {
            throw new CommandRejectedException(
                    "CommandRunner(ID= " + getName() +
                    ") The command runner is shutting down. " + e.toString() );
        }

        // These alarms are armed lazily, so the first successful add starts them.
        checkMissedNotifications();
        checkNannyAlarm();

        if( getLogger().isLogEnabled( LogLevel.FINEST ) )
        {
            getLogger().finest("Command runner added command " + cw);
        }
    }

    public void addCommands(
            List commandRequests,
            ExecutionPolicy policy,
            /* @Nullable */
            CrCalTransaction parentTrans)
    throws CommandRejectedException, InvalidPolicyException
    {
        final long currentTime = System.currentTimeMillis();

        int listSize = commandRequests.size();

        // An empty list is rejected rather than treated as a no-op.
        if (listSize == 0)
        {
            throw new CommandRejectedException("CommandRunner(ID=" + getName() + ") " +
                "AddCommands Failed: Command list cannot be empty");
        }

        List<Runnable> commandWrappers = new ArrayList<Runnable>(listSize);

        Iterator it = commandRequests.iterator();
        while (it.hasNext())
        {
            CommandRequest commandRequest = (CommandRequest)it.next();

            Command command = commandRequest.getCommand();
            String id = commandRequest.getId();

            // Every command is checked before any is queued, so one null command rejects the whole
            // batch. The policy is then checked once, with a single timestamp, for the batch.
            checkCommand(command, id);
            CommandWrapper cw = new CommandWrapper(
                    this,
                    command,
                    id,
                    policy,
                    parentTrans);

            commandWrappers.add(cw);
        }

        policy.check(currentTime);

        try
        {
            m_queue.addAll(commandWrappers);
            processDelayedTasks();
        }
        catch (TaskQueueFullException e)
        {
            throw new CommandQueueOverSizeLimitException(
                    "CommandRunner(ID=" + getName() + ") AddCommands " +
                    "failed because the queue has reached its size limit. "
                    + e.toString());
        }
        catch (ThreadPoolShutdownException e)
        {
            throw new CommandRejectedException(
                    "CommandRunner(ID= " + getName() +
                    ") The command runner is shutting down. " + e.toString());
        }

        checkMissedNotifications();
        checkNannyAlarm();

        if(getLogger().isLogEnabled( LogLevel.FINEST ))
        {
            it = commandWrappers.iterator();
            while (it.hasNext())
            {
                CommandWrapper cw = (CommandWrapper)it.next();
                getLogger().finest("Command runner added command " + cw);
            }
        }
    }
    public CrCalTransaction createGroupingTransaction()
    {
        return new CrCalTransaction(false);
    }

    private void processDelayedTasks()
    throws ThreadPoolShutdownException
    {
        // The queue returns the next delayed start time, or 0 when nothing is delayed. This is
        // fetched under the lock.
        synchronized(m_delayedTaskAlarmLock)
        {
            long nextStartTime = m_queue.processDelayedTasks();
            if( m_delayedTaskAlarm != null )
            {
                long alarmTime = m_delayedTaskAlarm.getTime();
                // The alarm is replaced only when the target time moved. Aborting first keeps at
                // most one delayed-task alarm live.
                if( alarmTime == nextStartTime )
                {
                    // alarm already set to the right time.  No need to
                    // make any changes
                    return;
                }
                else
                {
                    // No need to check return value, because there is no
                    // way to know if a notification has been fired.
                    // This simply prevents it from happening
                    m_delayedTaskAlarm.abort();
                    m_delayedTaskAlarm = null;
                }
            }

            if( nextStartTime == 0 )
            {
                return;
            }

            long timeLeft = nextStartTime - System.currentTimeMillis();

            // A start time already passed fires at once. A task due 250 ms from now schedules the
            // alarm in 250 ms.
            if( timeLeft < 0 )
            {
                timeLeft = 0;
            }

            m_delayedTaskAlarm = getScheduledNotificationManager().schedule(
                                    timeLeft,
                                    m_notifyListener,
                                    DELAYED_TASK_ALARM,
                                    m_delayedTaskAlarmName);
        }
    }

    private void processDelayedTaskAlarm()
    {
        try
        {
            // Runs on the notification thread. Shutdown exceptions are ignored because the runner
            // is going away.
            processDelayedTasks();
            checkMissedNotifications();
        }
        catch( ThreadPoolShutdownException e )
        {
            // Nothing to do here.
        }
    }

    private void checkMissedNotifications()
    {
        // The missedNotifyAlarm lock must protect m_missedNotifyAlarm and calls to
        // m_pool.getNextThreadCreateTime()
        synchronized( m_missedNotifyAlarmLock )
        {
            int missedCount = m_queue.getMissedNotificationCount();

            // At most one renotify alarm exists at a time. processMissedNotifyAlarm clears it
            // before renotifying.
            if( missedCount == 0 || m_missedNotifyAlarm != null )
            {
                // Nothing to do
                return;
            }

            // A target time of 0 or less schedules no alarm. If the throttle is also disabled, the
            // missed count is only logged.
            long targetTime = m_pool.getNextThreadCreateTime();

            if( targetTime > 0 )
            {
                long timeLeft = targetTime - System.currentTimeMillis();

                // The delay is capped at MAX_RENOTIFY_DELAY, which is 30 seconds.
                if( timeLeft > MAX_RENOTIFY_DELAY )
                {
                    timeLeft = MAX_RENOTIFY_DELAY;
                }

                m_missedNotifyAlarm = getScheduledNotificationManager().schedule(
                        timeLeft,
                        m_notifyListener,
                        MISSED_NOTIFY_ALARM,
                        m_missedNotifyAlarmName);
            }
            else if( m_props.getThreadCreateThrottle() <= 0 )
            {
                // Throttle is disabled, so missed notifications should
                // be handled immediately, but they are not.
                getLogger().log(LogLevel.ERROR,
                        new StringBuilder()
                                .append("CommandRunner throttle is disabled for ")
                                .append(getName())
                                .append(", but the number of ")
                                .append("missed notification is ")
                                .append(missedCount)
                                .toString());
            }
        }
    }

    private void processMissedNotifyAlarm()
    {
        synchronized( m_missedNotifyAlarmLock )
        {
            // Indicate that no alarm is set.
            m_missedNotifyAlarm = null;

            // The alarm field was cleared above so the check below can schedule the next alarm
            // while items are still missed.
            try
            {
                m_queue.renotifyMissedItems();
                checkMissedNotifications();
            }
            catch( ThreadPoolShutdownException e )
            {
                // Nothing to do here.
            }
        }
    }

    private void checkNannyAlarm()
    {
        // synchronized here in case two worker threads call it simultaneously
        synchronized(m_nannyCheckAlarmLock)
        {
            if( m_nannyCheckAlarm == null && !m_nannyStopped )
            {
                int timeLeft = m_props.getNannyCheckInterval();
                // An interval of 0 or less disables the nanny alarm.
                if( timeLeft > 0 )
                {
                    m_nannyCheckAlarm = getScheduledNotificationManager().schedule(
                                            timeLeft,
                                            m_notifyListener,
                                            NANNY_CHECK_ALARM,
                                            m_nannyCheckAlarmName);
                }
            }
            
        }
    }

    private void processNannyCheckAlarm()
    {
        synchronized(m_nannyCheckAlarmLock)
        {
            if( m_nannyCheckAlarm != null )
            {
                // The alarm that just fired is dropped so checkNannyAlarm schedules the next one,
                // which makes the check periodic.
                m_nannyCheckAlarm.abort();
                m_nannyCheckAlarm = null;
            }

            checkNannyAlarm();
        }
        // Runs outside the nanny lock so slow runaway reporting does not hold up alarm scheduling.
        reportRunawayCommands();
    }

    private void checkCommand(Command command, String id)
    throws CommandRejectedException
    {
        if (command == null)
        {
            throw new CommandRejectedException("CommandRunner(ID=" +
                    getName() + ") Add Command Failed: Command " +
                    id + " can not be null");
        }
    }

    public void shutdown()
    {
        shutdown( 0 );
    }

    public void shutdown( int timeout )
    {
        synchronized( this )
        {
            // The listener is removed first so a property change cannot resize the pool while it
            // shuts down. Synchronizing on this serializes concurrent shutdowns.
            m_props.removePropertyChangeListener(m_propChangeListener);
            m_pool.shutdown( timeout );
        }

        synchronized( m_delayedTaskAlarmLock )
        {
            if( m_delayedTaskAlarm != null )
            {
                m_delayedTaskAlarm.abort();
                m_delayedTaskAlarm = null;
            }
        }
        synchronized( m_missedNotifyAlarmLock )
        {
            if( m_missedNotifyAlarm != null )
            {
                m_missedNotifyAlarm.abort();
                m_missedNotifyAlarm = null;
            }
        }
        synchronized( m_nannyCheckAlarmLock )
        {
            m_nannyStopped = true;
            if( m_nannyCheckAlarm != null )
            {
                m_nannyCheckAlarm.abort();
                m_nannyCheckAlarm = null;
            }
        }

        if( getLogger().isLogEnabled( LogLevel.FINEST ) )
        {
            getLogger().finest(
                "Command runner has completed all shutdown/interrupt sends, " +
                "so sleeping threads will die quick, and running threads will " +
                "die once their command finishes executing...");
        }

        // Notify the CommandRunner factory that this runner has been destroyed
        CommandRunnerFactory.commandRunnerDestroyed(this);
    }


    /**
     * m_runningCommands holds the commands currently executing. It feeds runaway reports and
     * getWorkers.
     */
    void onCommandStart(CommandWrapper cmd) {
        synchronized(m_runningCommands) {
            m_runningCommands.add(cmd);
        }
    }

    void onCommandEnd(CommandWrapper cmd) {
        synchronized(m_runningCommands) {
            for (int i = 0; i < m_runningCommands.size(); )
            {
                // Matches by identity and removes every occurrence. The index advances only when
                // nothing was removed at that position.
                if (m_runningCommands.get(i) == cmd) {
                    m_runningCommands.remove(i);
                } else {
                    ++i;
                }
            }
        }
    }

    private void reportRunawayCommands() {
        ArrayList<CommandWrapper> workers;
        synchronized(m_runningCommands) {
            // The snapshot lets checkRunaway run without holding the list lock, so commands can
            // start and end meanwhile.
            workers = new ArrayList<CommandWrapper>(m_runningCommands);
        }

        long curTime = System.currentTimeMillis();
        for(int i = 0; i < workers.size(); ++i) {
            CommandWrapper cmd = workers.get(i);
            cmd.checkRunaway(curTime);
        }
    }

    public List<CommandWrapperAccessor> getWorkers() {
        synchronized(m_runningCommands) {
            int len = m_runningCommands.size();
            // Built under the lock. Callers get a new list of accessors, not the live list.
            List<CommandWrapperAccessor> result = new ArrayList<CommandWrapperAccessor>(len);

            for(int i = 0; i < len; ++i) {
                CommandWrapper cmd = m_runningCommands.get(i);
                result.add(new CommandWrapperAccessor(cmd));
            }
            return result;
        }
    }

    public String getName()
    {
        return m_props.getId();
    }

    public int getQueueSize()
    {
        return m_queue.getQueueSize();
    }

    public int getThreadCount()
    {
        return m_pool.getThreadCount();
    }

    public int getActiveThreadCount()
    {
        return m_pool.getActiveThreadCount();
    }

    public int getIdleRemovalTimeout()
    {
        return m_props.getIdleRemovalTimeout();
    }

    public int getRunawayReportingInterval()
    {
        return m_props.getRunawayReportingInterval();
    }

    public int getRunawayMaxElapsedTime()
    {
        return m_props.getRunawayMaxElapsedTime();
    }

    public int getNannyCheckInterval()
    {
        return m_props.getNannyCheckInterval();
    }

    public int getMaxCommandQueueSize()
    {
        return m_props.getMaxCommandQueueSize();
    }

    public int getMinThreads()
    {
        return m_props.getMinThreads();
    }

    public int getMaxThreads()
    {
        return m_props.getMaxThreads();
    }
    
	public void destroyRandomThreads(int threadCount) {
		m_pool.destroyRandomThreads(threadCount);
	}
	
	public List getWorkerThreads() {
		return m_pool.getAllThreads();
	}


    private class CrNotifyListener implements ScheduledNotificationListener
    {
        public void alarm( Object data )
        {
            // Alarms are identified by reference to the marker objects. Any other data is ignored.
            if( data == DELAYED_TASK_ALARM )
            {
                processDelayedTaskAlarm();
            }
            else if( data == NANNY_CHECK_ALARM )
            {
                processNannyCheckAlarm();
            }
            else if( data == MISSED_NOTIFY_ALARM )
            {
                processMissedNotifyAlarm();
            }
        }
    }

    private class CrPropertyChangeListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            updatePoolProperties();
        }
    }


    public static class CommandRequest
    {
        private Command m_command;
        private String m_id;

        public CommandRequest(Command command, String id)
        {
            m_command = command;
            m_id = id;
        }

        public Command getCommand()
        {
            return m_command;
        }

        public String getId()
        {
            return m_id;
        }
    }

    private final CommandRunnerPropertyBean m_props;
    private final ThreadPool m_pool;
    private final ThreadPoolTaskQueue m_queue;
    private final ArrayList<CommandWrapper> m_runningCommands = new ArrayList<CommandWrapper>();


    private final CrNotifyListener m_notifyListener;
    private final PropertyChangeListener m_propChangeListener;
    private final String m_delayedTaskAlarmName;
    private final String m_nannyCheckAlarmName;
    private final String m_missedNotifyAlarmName;
    private ScheduledNotification m_delayedTaskAlarm;
    private final Object m_delayedTaskAlarmLock = new Object();
    private ScheduledNotification m_missedNotifyAlarm;
    private final Object m_missedNotifyAlarmLock = new Object();
    private ScheduledNotification m_nannyCheckAlarm;
    private final Object m_nannyCheckAlarmLock = new Object();
    private boolean m_nannyStopped;

    // Some object references that we will use to identify different
    // notifications.  The values of the objects don't matter at all, only
    // whether a callback matches a particular object
    private static final Object DELAYED_TASK_ALARM = new Object();
    private static final Object NANNY_CHECK_ALARM = new Object();
    private static final Object MISSED_NOTIFY_ALARM = new Object();
    // The maximum delay before missed notifications are re-sent
    private static final int MAX_RENOTIFY_DELAY = 30000;

    // Notification manager shared by all command runners for their alarms
    private static final ScheduledNotificationManager s_notifyManager = ScheduledNotificationManager.createManager(
                                                                            "CommandRunnerNotifier");
    private final static Logger s_loggerCache = Logger.getInstance(CommandRunner.class);
    private static volatile boolean s_useDaemonThreads = true;
}
