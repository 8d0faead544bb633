/*
 * A console-style handler base that flushes after every published record and on close. It reads
 * its level from the LogManager property "<class name>.level", defaulting to INFO. Its constructor
 * runs after BaseHandler's, which set the level from the same key with an ALL default, so without
 * the property the level ends at INFO.
 */
package com.ebay.kernel.logger.rt;

import com.ebay.kernel.logger.LogLevelMapper;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Basic ConsoleHandler that initializes according to some basic config parameters
 *
 */
public abstract class BaseConsoleHandler extends BaseHandler {
    // This should never be null
    private static final LogManager manager = LogManager.getLogManager();


    private void configure() {
        String cname = getClass().getName();

        setLevel(LogManagerHelper.getLevelProperty(manager, cname + ".level", Level.INFO));
    }


    public BaseConsoleHandler() {
        configure();
    }


    @Override
    public void publish(LogRecord record) {
        super.publish(record);
        flush();
    }


    @Override
    public void close() {
        // Only flushes and skips StreamHandler.close, so the output stream is not closed.
        flush();
    }

    public synchronized void setLevel(int newLevel) throws SecurityException {
        // LogLevelMapper.getLevel(int) returns null for -1 or an unknown value, and
        // Handler.setLevel throws NullPointerException on null.
        setLevel(LogLevelMapper.getLevel(newLevel));
    }

}
