/*
 * Finishes application startup after InitializerServlet has run. It forces a garbage collection,
 * works out total initialization time from the start timestamp InitializerServlet stored on the
 * ServletContext plus the pre-processing time, and records that time and the heap figures on the
 * InitializationStatus singleton. It then reads the initialization outcome from
 * ConfigurationContext, logs time and memory as two CalTransactions, and passes the outcome to
 * ServerStatusCfg. When the resource properties enable it, it hands the stats to a StartupReporter
 * thread. Last, it marks configuration and runtime initialization as completed. It reads
 * INIT_START_TIME, INIT_ERROR_MODULE and INITIALIZATION_THROWABLE, which InitializerServlet
 * writes, so InitializerServlet must be initialized first.
 */
package com.ebay.kernel.presentation;

import com.ebay.kernel.calwrapper.CalEventHelper;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.configuration.ConfigurationContext;
import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.initialization.InitializationStatus;
import com.ebay.kernel.presentation.config.ServerStatusCfg;
import com.ebay.kernel.resource.ResourceUtil;

import java.net.InetAddress;
import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * This is the special servlet created to be the last servlet loaded by the 
 * Web container. This finishes up initialization by logging startup time and
 * memory, marking configuration as completed and, if needed, spawns a thread
 * to send initialization time stats.
 */
public class FinalizerServlet extends HttpServlet {
    
    /**
     * Milliseconds that init pauses after requesting garbage collection, before the heap figures
     * below are read.
     */
    private static final int GC_SLEEP_TIME = 1000;
    /**
     * Type of the initialization-time transaction; the memory transaction passes its own type
     * literal.
     */
    private static final String CAL_TYPE = "InitStatus";

    private static final long serialVersionUID = -2735573051166318969L;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // run garbage collection
        try {
            // If the sleep is interrupted, the problem is only printed to stderr and init carries
            // on.
            System.gc();
            Thread.sleep(GC_SLEEP_TIME);
        } catch (InterruptedException e) {
            String msg = ("::GC_ERROR:: System.gc() in class " + this.getClass().getName()
                    + " failed because of Exception " + e.getClass().getName() + ": " + e
                    .getMessage());
            System.err.println(msg);
        }

        ServletContext servletContext = config.getServletContext();

        long initTime = 0;
        Long startTime = 0L;
        // Locks on the same ServletContext monitor that InitializerServlet holds when it writes
        // this attribute.
        synchronized (servletContext) {
            startTime = (Long) servletContext
                    .getAttribute(InitializerServlet.INIT_START_TIME);
        }
        // If no start time was stored, initTime stays 0 and that 0 is recorded and logged.
        // Example: start 1000, now 61000, pre-processing 500 gives 60500 ms.
        if (startTime != null) {
            initTime = System.currentTimeMillis() - startTime;
            initTime += InitializationStatus.getInstance().getPreProcessingTime();
            System.out.println("Total initialization time = " + initTime + "ms");
        }

        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.out.println("VM Memory = " + totalMemory + ", Free Memory = " + freeMemory
                + ", Used Memory = " + (totalMemory - freeMemory));

        InitializationStatus is = InitializationStatus.getInstance();
        is.setInitTotalMemory(totalMemory);
        is.setInitFreeMemory(freeMemory);
        is.setInitTotalTime(initTime);

        Properties props;
        try {
            // A null result or any exception falls back to empty Properties, so SendStartupStats
            // then defaults to "false" and no stats are sent.
            props = ResourceUtil.getResourceAsProperties(InitializerServlet.class);
            if (null == props) {
                props = new Properties();
            }
        } catch (Exception e) {
            props = new Properties();
            e.printStackTrace();
        }

        try {
            // If a ConfigurationException is thrown anywhere in this block, the later steps,
            // including configurationCompleted and setInitCompleted, are skipped and only the
            // stack trace is printed.
            boolean initState = ConfigurationContext.getInstance().getInitSuccess();

            logStartupInfo(is, initState);

            ServerStatusCfg.setInitialization(initState);

            // Send the initialization statistics only if enabled in the
            // resource properties.
            if (props.getProperty("SendStartupStats", "false").equalsIgnoreCase("true")) {
                String errModule = (String) servletContext
                        .getAttribute(InitializerServlet.INIT_ERROR_MODULE);
                Throwable t = (Throwable) servletContext
                        .getAttribute(InitializerServlet.INITIALIZATION_THROWABLE);
                asyncSendStartupStats(initTime, initState, startTime, errModule, t);
            }

            ConfigurationContext.getInstance().configurationCompleted();
            RuntimeContext.setInitCompleted();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
        System.out.println(new Date().toString() + " FinalizerServlet: init done");
    }

    /**
     * Each transaction is completed in a finally block, so it is still closed if naming it or
     * adding data throws. The time transaction completes with the total init time in ms. The
     * memory transaction completes with used memory divided by 1000, e.g. total 512000000 minus
     * free 212000000 gives 300000.
     */
    private void logStartupInfo(InitializationStatus is, boolean initState) {
        CalTransaction timeTxn = CalTransactionFactory.create(CAL_TYPE);
        try {
            String txnName = AppBuildConfig.getInstance().getLabel();
            timeTxn.setName(txnName + "InitTime");
            timeTxn.addData("Initialization", initState ? "Successful" : "Failed");
            timeTxn.setStatus("0");
            if (!initState) {
                try {
                    // Failures in the host name lookup or in writing the log are swallowed, so the
                    // memory transaction below is still created.
                    CalEventHelper.writeLog("Error", "InitFailed-"
                            + InetAddress.getLocalHost().getHostName(), "Init Failed", null);
                } catch (Exception e) {
                }
            }
        } finally {
            timeTxn.completedWithOverride(is.getInitTotalTime());
        }

        CalTransaction memTxn = CalTransactionFactory.create("StartupStaticMem");
        try {
            String txnName = AppBuildConfig.getInstance().getLabel();
            memTxn.setName(txnName + "_Mem");
            memTxn.addData("Initialization", initState ? "Successful" : "Failed");
            memTxn.addData("TotalMemory", "" + is.getInitTotalMemory());
            memTxn.addData("FreeMemory", "" + is.getInitFreeMemory());
            memTxn.setStatus("0");
        } finally {
            memTxn.completedWithOverride((is.getInitTotalMemory() - is
                    .getInitFreeMemory()) / 1000);
        }
    }

    private void asyncSendStartupStats(long initTime, boolean initState, long startTime,
            String errModule, Throwable t) {

        // Stats are sent only when the pool type is null or does not contain "prod". The separate
        // thread lets init return without waiting for the report.
        if (!BuildContextHelper.isProduction()) {

            // create new Runnable thread that sends the startup stats
            Runnable r = new StartupReporter(initTime, initState, startTime, errModule, t);
            new Thread(r).start();
        }
    }
}
