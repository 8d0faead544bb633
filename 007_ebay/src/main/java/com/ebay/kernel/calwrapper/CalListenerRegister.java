package com.ebay.kernel.calwrapper;

/**
 * Public entry for registering listeners on CAL activities.
 */
public final class CalListenerRegister {

    private CalListenerRegister() {
    }

    /**
     * Register listeners told about each completed CAL event. Only one listener of each class
     * is kept.
     */
    public static void registerCalEventListeners(CalEventListener... listeners) {
        // Listeners are added in argument order. A null array throws NullPointerException.
        for (CalEventListener listener : listeners) {
            CalEventImpl.addListener(listener);
        }
    }
}
