/*
 * Registers one initializer with the kernel initialization framework. The initializer sets up the
 * SMTP connection pools by calling SmtpConnectionPoolMgr.init() with no properties, so pool
 * settings come from the bundled resource files. Its shutdown step does nothing.
 */
package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.BaseInitializationManager;
import com.ebay.kernel.initialization.BaseModule;
import com.ebay.kernel.initialization.InitializationContext;
import com.ebay.kernel.initialization.ModuleInterface;

public class Module extends BaseModule
{
    static class InitializationManager extends BaseInitializationManager
    {
        /**
         * Empty, so this module declares no other modules that must be initialized before it.
         */
        static final ModuleInterface[] DEPENDENT_MODULES = new ModuleInterface[] {};

        InitializationManager()
        {
            super(DEPENDENT_MODULES);

            // Register initializers.
            getInitializationHelper().add(new BaseInitializable() {
                @Override
                protected void initialize(InitializationContext initContext)
                {
                    SmtpConnectionPoolMgr.init();
                }

                @Override
                protected void shutdown(InitializationContext initContext)
                {
                // Nothing to add.
                }
            });
        }
    }

    // Singleton pattern
    private Module()
    {
        super(new InitializationManager());
    }
    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static Module s_Module = new Module();

    // Returns singleton instance
    public static ModuleInterface getInstance()
    {
        return s_Module;
    }
}
