/*
 * Lazily creates, under the class lock, one initializable that starts SPI when the kernel
 * initialization framework runs it: it loads the config bean, registers a new SpiComponentStatus,
 * then registers the JVM and system SPIs followed by whichever container-specific contributors the
 * factory selects. Shutdown clears the cached instance so a later call builds a new one.
 */
package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.SpiConfigBean;
import com.ebay.af.common.spi.SpiRegistry;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.Initializable;
import com.ebay.kernel.initialization.InitializationContext;

/**
 * Provides access to SPI initializable.
 */
public class SpiImplInitializer {

    private static Initializable s_Initializable = null;

    public synchronized static Initializable getInitializable() {

        if(s_Initializable != null) {
            return s_Initializable;
        }
        BaseInitializable initializable = new BaseInitializable() {
            // Config is loaded first, so the bean exists before the status component, which reads
            // its enabled flag on every render, is registered.
            protected void initialize(InitializationContext context) {
                //load configuration
                SpiConfigBean.getInstance();
                //registration
                Registration.registerComponent(new SpiComponentStatus());
                //default contributors
                registerDefaultSpis();
            }

            /**
             * Shutdown method.
             *
             * @param context
             *            InitializationContext.
             *
             */
            protected void shutdown(InitializationContext context) {
                // After this, the next getInitializable call creates a fresh initializable, and
                // running it registers the default SPIs again.
                s_Initializable = null;
            }
        };
        s_Initializable = initializable;

        return s_Initializable;
    }


    /**
     * Registers the JVM, system and container specific SPIs.
     */
    private static void registerDefaultSpis() {
        SpiRegistry.getInstance().addSpi(new SpiJvm());
        SpiRegistry.getInstance().addSpi(new SpiSystem());

        //container specific contributors
        SpiContainerFactory factory = new SpiContainerFactory();
        // Which SpiContainer comes back depends on the factory's container detection; its
        // contributors are registered after the JVM and system SPIs.
        SpiContainer containerSpi = factory.loadContainerSpi();
        containerSpi.registerSpiContributors();
    }

}
