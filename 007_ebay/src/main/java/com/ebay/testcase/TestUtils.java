package com.ebay.testcase;

import java.io.File;

/**
 * Helpers shared by the CAL test servers and test tools.
 */
public final class TestUtils {

    /**
     * Prefix of the temporary files the configuration manager persists categories to when they
     * have no persistence file of their own.
     */
    private static final String TEMP_PERSIST_FILE_PREFIX = "temp_persist_config_";

    private TestUtils() {
    }

    /**
     * Sleep, ignoring interrupts.
     *
     * @param millis how long to sleep, in ms
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the sleep then ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Delete the temporary persistence files (temp_persist_config_NN.xml) left in the working
     * directory by earlier runs, so that a test starts from the default configuration values.
     */
    public static void deleteTemporaryPersistentFiles() {
        // Only the top level of the working directory is scanned; listFiles returns null if it
        // cannot be read.
        File[] files = new File(".").listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.startsWith(TEMP_PERSIST_FILE_PREFIX) && name.endsWith(".xml")) {
                // A file that cannot be deleted is left in place.
                file.delete();
            }
        }
    }
}
