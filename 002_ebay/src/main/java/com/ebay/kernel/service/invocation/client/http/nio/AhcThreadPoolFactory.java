package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.cmdrunner.CommandRunner;
import com.ebay.kernel.cmdrunner.CommandRunnerFactory;
import com.ebay.kernel.cmdrunner.CommandRunnerPropertyBean;
import com.ebay.kernel.executor.ExecutorPropertyBean;
import com.ebay.kernel.executor.ExecutorType;
import com.ebay.kernel.executor.TaskExecutor;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds and shuts down the pools of the non-blocking HTTP client: a growing
 * {@link TaskExecutor} whose idle threads end after the keep-alive time, or a CommandRunner.
 */
final class AhcThreadPoolFactory {

    /**
     * The only instance, since the constructor is private.
     */
    private static final AhcThreadPoolFactory s_instance = new AhcThreadPoolFactory();
    private static final Logger s_logger = Logger.getInstance(AhcThreadPoolFactory.class);

    private AhcThreadPoolFactory() {
    }

    static AhcThreadPoolFactory getInstance() {
        return s_instance;
    }

    /**
     * @param poolName name of the pool and of its threads
     * @param keepAliveTimeInSec time an idle thread is kept
     * @param cmdRunnerProps properties of a CommandRunner to build; null for a thread pool
     * @param category category of the client's settings; the pool's own sizes are not managed
     * there, only its keep-alive time through the client's pool config
     * @return a TaskExecutor, or a CommandRunner when properties are given
     */
    Executor createExecutor(String poolName, long keepAliveTimeInSec,
                            CommandRunnerPropertyBean cmdRunnerProps, BeanConfigCategoryInfo category) {
        // CommandRunner properties take precedence: poolName, keep-alive time and category are
        // then not used.
        if (cmdRunnerProps != null) {
            return CommandRunnerFactory.createCommandRunner(cmdRunnerProps);
        }
        // Seconds to milliseconds in long arithmetic: 60 s gives 60000 ms.
        ExecutorPropertyBean props = new ExecutorPropertyBean(poolName, ExecutorType.CACHED, null,
                                                              keepAliveTimeInSec * 1000L);
        if (s_logger.isDebugEnabled()) {
            s_logger.log(LogLevel.DEBUG, "created pool " + poolName
                + (category == null ? "" : " for " + category.getCategoryId()));
        }
        // The category only names the pool in the debug log above.
        return TaskExecutor.newExecutor(props);
    }

    /**
     * Shuts down a pool built by {@link #createExecutor}; running tasks complete.
     */
    void shutdown(Executor executor, boolean isCmdRunner) {
        // The kind of pool is taken from the executor itself; an executor of neither kind is left
        // running.
        if (executor instanceof CommandRunner) {
            ((CommandRunner) executor).shutdown();
        }
        else if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
        }
    }

    /**
     * Makes daemon threads named after the pool: name-1, name-2, ...
     */
    static final class AhcThreadFactory implements ThreadFactory {
        private final String m_name;
        /**
         * Incremented before use, so the first thread is name-1.
         */
        private final AtomicInteger m_count = new AtomicInteger(0);

        AhcThreadFactory(String name) {
            m_name = name;
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, m_name + "-" + m_count.incrementAndGet());
            // Daemon threads do not keep the JVM from exiting.
            t.setDaemon(true);
            return t;
        }
    }
}
