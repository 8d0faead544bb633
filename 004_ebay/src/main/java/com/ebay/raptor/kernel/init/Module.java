package com.ebay.raptor.kernel.init;

import com.ebay.af.common.spi.impl.SpiImplInitializer;
import com.ebay.kernel.cmdrunner.CommandRunnerFactory;
import com.ebay.kernel.configuration.configcommand.rt.ConfigCommandInitializer;
import com.ebay.kernel.dependencyTracker.DependencyTracker;
import com.ebay.kernel.gzip.ConfigurableGzipBean;
import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.BaseInitializationManager;
import com.ebay.kernel.initialization.BaseModule;
import com.ebay.kernel.initialization.InitializationContext;
import com.ebay.kernel.initialization.ModuleInterface;
import com.ebay.kernel.internal.UrlCalLoggingBean;
import com.ebay.kernel.jvm.JvmConfigBean;
import com.ebay.kernel.jvmdiagnostics.JVMDiagInitializer;
import com.ebay.kernel.perfmon.PerfMonInitializer;
import com.ebay.kernel.presentation.config.ServeTrafficCfg;
import com.ebay.kernel.presentation.config.ServerStatusCfg;
import com.ebay.kernel.socketintercept.SocketInterceptorPropertyMgr;

/**
 * Module of the kernel framework itself (RaptorConstants.PARAM_APP_INIT_MODULE).
 * A module list names it (com.ebay.raptor.kernel.init.Module) so the kernel's own
 * parts start with the application: the command runners, the JVM and socket
 * configuration, config commands, the serve-traffic and server-status pages,
 * and performance monitoring.
 */
public class Module extends BaseModule
{
    static class InitializationManager extends BaseInitializationManager
    {
        /**
         * No other modules have to start before this one.
         */
        static final ModuleInterface[] DEPENDENT_MODULES = new ModuleInterface[] {};

        InitializationManager()
        {
            // An empty dependency list: this module does not wait for any other module to start.
            super(DEPENDENT_MODULES);

            // Register initializers, in the order they run; shutdown runs them backwards.
            // Command runners first: later parts may hand work to them.
            getInitializationHelper().add(CommandRunnerFactory.getInitializable());
            getInitializationHelper().add(JvmConfigBean.getInitializable());
            getInitializationHelper().add(JVMDiagInitializer.getInitializable());
            getInitializationHelper().add(ConfigCommandInitializer.getInitializable());
            getInitializationHelper().add(UrlCalLoggingBean.getInitializable());
            getInitializationHelper().add(ConfigurableGzipBean.getInitializable());
            getInitializationHelper().add(SocketInterceptorPropertyMgr.getInitializable());
            getInitializationHelper().add(SpiImplInitializer.getInitializable());
            getInitializationHelper().add(DependencyTracker.getInitializable());

            // The serve-traffic config bean; ServerStatusCfg reads it, so it comes first.
            getInitializationHelper().add(new BaseInitializable() {
                // Wraps the static ServeTrafficCfg.init in an initializable so it runs at this
                // point of the sequence.
                @Override
                protected void initialize(InitializationContext initContext)
                {
                    ServeTrafficCfg.init();
                }

                // Nothing to release; only initialize does work.
                @Override
                protected void shutdown(InitializationContext initContext)
                {
                // Nothing to add.
                }
            });

            // The "serverstatus" page, following the serve-traffic setting.
            getInitializationHelper().add(new BaseInitializable() {
                @Override
                protected void initialize(InitializationContext initContext)
                {
                    // Runs after the serve-traffic initializer registered just above.
                    ServerStatusCfg.init();
                }

                // Nothing to release; only initialize does work.
                @Override
                protected void shutdown(InitializationContext initContext)
                {
                // Nothing to add.
                }
            });

            // Registered last, so it starts after every other part listed here.
            getInitializationHelper().add(PerfMonInitializer.getInitializable());
        }
    }

    // Singleton pattern
    private Module()
    {
        super(new InitializationManager());
    }
    /**
     * Created during class initialization, so the InitializationManager and its initializer list
     * are built once.
     */
    private static Module s_Module = new Module();

    // Returns singleton instance
    public static ModuleInterface getInstance()
    {
        // Always the same instance, so the framework sees a single kernel module.
        return s_Module;
    }
}
