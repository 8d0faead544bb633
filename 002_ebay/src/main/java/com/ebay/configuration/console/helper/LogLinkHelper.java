/*
 * Supplies links to this host's log pages through a replaceable ILogLinkHelper kept in a static
 * field. The default implementation builds a log-directory link from the build configuration and
 * host name, takes the CAL link from CalUrlUtil, and builds an APOC link only for dev and QATE
 * builds. NullHelper returns null for every link. Callers read the current helper with
 * getLogLinkHelper, and setLogLinkHelper replaces it for all later callers.
 */
package com.ebay.configuration.console.helper;

import com.ebay.kernel.calwrapper.CalUrlUtil;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.ServerContext;

// Contains all host specific knowledge about logs on this host
public class LogLinkHelper {


    /**
     * Provides an easy way to plug in a different helper for rendering
     * log links
     */
    public static interface ILogLinkHelper {
        /**
         * Each method may return null when no link applies to the current build.
         */
        public String getLogDirUrl();
        public String getCalUrlForMachine();
        public String getAPOCUrlForMachine();
    }

    /**
     * Both shared instances are stateless, since each method recomputes its answer from static
     * configuration on every call.
     */
    public static final ILogLinkHelper DEFAULT_HELPER = new DefaultLogLinkHelper();

    public static final ILogLinkHelper NULL_HELPER = new NullHelper();
    
    // A null helper
    public static class NullHelper implements ILogLinkHelper {
        public String getCalUrlForMachine() {
            return null;
        }

        public String getAPOCUrlForMachine() {
            return null;
        }

        public String getLogDirUrl() {
            return null;
        }
    }

    // Builds the log URLs from the application build configuration
    static class DefaultLogLinkHelper implements ILogLinkHelper {

        private static final String LOG_HOST_URL_PATH = "http://logs.corp.example/swat/file?machine=";

        private static final String APOC_URL = "http://apoc.qa.corp.example/vi";

        /**
         * Batch deliverables and dev builds get null. Production and sandbox builds link to the
         * main log host using the full host name. Every other build links to the QA log host using
         * the short host name, and both links append the CAL pool name. For example, a QA build
         * that is not production, sandbox or dev takes the second branch.
         */
        private static final String buildLogsUrl() {
            final AppBuildConfig appConfig = AppBuildConfig.getInstance();
            if (!appConfig.isBatchDeliverable()) {
                if (appConfig.isProduction() || appConfig.isSandbox()) {
                    final StringBuilder sb = new StringBuilder(300);
                    sb.append(LOG_HOST_URL_PATH).append(ServerContext.getFullHostName());
                    sb.append("&pool=").append(appConfig.getCalPoolName());
                    return sb.toString();
                }
                else if (!appConfig.isDev()) {
                    final StringBuilder sb = new StringBuilder("http://qa-swat.vip.qa.corp.example/swat/file?machine=")
                            .append(ServerContext.getHostName())
                            .append("&pool=").append(appConfig.getCalPoolName());
                    return sb.toString();
                }
            }
            return null;
        }

        public String getLogDirUrl() {
            // Nothing is cached, so configuration and host name are read again on each call.
            return buildLogsUrl();
        }

        public String getCalUrlForMachine() {
            return CalUrlUtil.getCalUrlForMachine();
        }


        /**
         * Only dev and QATE builds get a link; all others return null. The CAL log environment is
         * lowercased, so it must not be null here. Parameters are appended in a fixed order
         * (calenv, pool, host, deliverable, pooltype) after a leading "?".
         */
        public String getAPOCUrlForMachine() {
            final AppBuildConfig appConfig = AppBuildConfig.getInstance();
            if(appConfig.isDev() || appConfig.isQATE()) {
                final String calEnv = appConfig.getCalLogEnv().toLowerCase();
                final String poolName = appConfig.getCalPoolName();
                final String hostName = ServerContext.getFullHostName();
                final String deliverable = appConfig.getDeliverable();
                final String poolType = appConfig.getPoolType();
                return new StringBuilder(APOC_URL)
                        .append("?calenv=").append(calEnv)
                        .append("&pool=").append(poolName)
                        .append("&host=").append(hostName)
                        .append("&deliverable=").append(deliverable)
                        .append("&pooltype=").append(poolType).toString();
            }
            return null;
        }
    }

    /**
     * Starts as DEFAULT_HELPER, and the one instance is shared by every caller in the class
     * loader.
     */
    private static ILogLinkHelper s_logLinkHelper = DEFAULT_HELPER;

    /**
     * Default accessor for the Log link helper
     */
    public static ILogLinkHelper getLogLinkHelper() {
        return s_logLinkHelper;
    }

    /**
     * Default method for setting the Log Link Helper
     */
    public static void setLogLinkHelper(ILogLinkHelper logLinkHelper) {
        // Passing null makes getLogLinkHelper return null. Callers that expect an object should
        // pass NULL_HELPER to switch links off.
        s_logLinkHelper = logLinkHelper;
    }

}
