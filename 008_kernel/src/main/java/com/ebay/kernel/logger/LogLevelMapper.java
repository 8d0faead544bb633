package com.ebay.kernel.logger;

import java.util.logging.Level;

public class LogLevelMapper {
    private static String LEVEL_DEFAULT = "default";

    /**
     * Get the eBay log level for a given Java log level
     */
    public static LogLevel getLogLevel(Level level) {
        // Compares Level instances by identity, so a Level that is not one of the LogLevel
        // constants' own instances yields null.
        for (LogLevel loglevel : LogLevel.values())
            if (loglevel.getLevel() == level)
                return loglevel;
        return null;
    }


    /**
     * Get a Java log level for a given eBay log level
     */
    public static Level getLevel(int ebayLevel) {
        if (ebayLevel == -1) {
            // -1 means no level is set
            return null;
        }
        for (LogLevel level : LogLevel.values()) {
            if (level.getEbayLevelValue() == ebayLevel) {
                return level.getLevel();
            }
        }
        return null;
    }


    /**
     * Get the Java log level for a given eBay log level name
     */
    public static Level getLevel(String levelName) throws Exception {
        // A null name throws NullPointerException. valueOf matches enum constant names exactly and
        // throws IllegalArgumentException for anything else.
        if (levelName.equalsIgnoreCase(LEVEL_DEFAULT)) {
            // "default" means no explicit level
            return null;
        }
        return LogLevel.valueOf(levelName).getLevel();
    }


    /**
     * Get the eBay log level for a given Java log level name
     */
    public static LogLevel getLogLevel(String levelName) throws Exception {
        // Matches the java.util.logging level name in any case, e.g. "severe", not the enum
        // constant name. Levels with no Level are skipped, and an unknown name throws.
        if (levelName.equalsIgnoreCase(LEVEL_DEFAULT)) {
            return LogLevel.DEFAULT;
        }
        for (LogLevel level : LogLevel.values())
            if (level.getLevel() != null && level.getLevel().getName().equalsIgnoreCase(levelName))
                return level;
        throw new IllegalArgumentException();
    }


    /**
     * Get the eBay log level for a given ebay level value
     */
    public static LogLevel getLogLevel(int ebayLevelValue, LogLevel defaultLevel) {
        for (LogLevel level : LogLevel.values())
            if (level.getEbayLevelValue() == ebayLevelValue)
                return level;
        return defaultLevel;
    }


    /**
     * Matches enum constant names in any case. An unknown or null name returns defaultLevel
     * instead of throwing.
     */
    public static LogLevel getLogLevel(String ebayLevelName, LogLevel defaultLevel) {
        for (LogLevel level : LogLevel.values())
            if (level.name() != null && level.name().equalsIgnoreCase(ebayLevelName))
                return level;
        return defaultLevel;
    }
}
