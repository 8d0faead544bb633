package com.ebay.kernel.cal;

/**
 * Holds the CAL service of the process. Until a service is installed with
 * {@link #setCalService(ICalService)}, the {@link #NULL_SERVICE} is in place: it drops every
 * message, and {@link #isLoaded()} answers false so that callers can skip building messages.
 */
public final class CalServiceFactory {

    /**
     * The service in place when no CAL service is installed.
     */
    public static final ICalService NULL_SERVICE = new NullCalService();

    /**
     * Volatile so that a service installed on one thread is seen by callers on other threads
     * without locking.
     */
    private static volatile ICalService s_calService = NULL_SERVICE;

    private CalServiceFactory() {
    }

    /**
     * @return the installed service, or NULL_SERVICE; never null
     */
    public static ICalService getCalService() {
        return s_calService;
    }

    /**
     * Install the CAL service of the process. The service replaced is not disconnected.
     *
     * @param calService the service; null installs NULL_SERVICE
     */
    public static void setCalService(ICalService calService) {
        // Never null, so callers can use the service without checks.
        s_calService = (calService == null) ? NULL_SERVICE : calService;
    }

    /**
     * @return true if a service other than NULL_SERVICE is installed
     */
    public static boolean isLoaded() {
        // Identity check: only the shared instance counts as not loaded, while any other
        // NullCalService instance counts as loaded.
        return s_calService != NULL_SERVICE;
    }

    /**
     * Disconnect the installed service and put NULL_SERVICE back in place.
     */
    public static void reset() {
        ICalService old;
        synchronized (CalServiceFactory.class) {
            old = s_calService;
            s_calService = NULL_SERVICE;
        }
        // NULL_SERVICE is never disconnected, so a second reset in a row disconnects nothing.
        if (old != NULL_SERVICE) {
            old.disconnect();
        }
    }

    /**
     * A service that drops every message. Extend it to build a service that only uses some of
     * the features of CAL.
     */
    public static class NullCalService implements ICalService {

        public boolean write(ICalMessage message) {
            // Reports success, so callers do not treat dropped messages as failures.
            return true;
        }

        public long hashSqlStatement(String sql) {
            // Every statement gets the same -1, so these hashes cannot tell statements apart.
            return -1;
        }

        /**
         * The id of the calling thread, so that messages of different threads can still be told
         * apart.
         */
        public int getCalThreadId() {
            // Thread ids are longs; the cast keeps only the low 32 bits, so two ids can map to the
            // same value.
            return (int) Thread.currentThread().getId();
        }

        public ICalHighResTimer getTimer() {
            return JavaHighResTimer.getInstance();
        }

        public boolean isLoaded() {
            return false;
        }

        public void updateXslLabel(String value) {
        }

        public void disconnect() {
        }
    }
}
