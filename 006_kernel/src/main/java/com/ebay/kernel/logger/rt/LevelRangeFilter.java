package com.ebay.kernel.logger.rt;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Filters out the records which level is out of the specified range.  This includes both min and max leveles.
 */
public class LevelRangeFilter implements Filter 
{
    /**
     * LogManager instance used to get the configuration properties.
     */
    private static final LogManager manager = LogManager.getLogManager();

    /**
     * Records below this level will not be logged.  If null, then no minimum logging level is in place.
     */
    private Level minLevel = null;

    /**
     * Records above this level will not be logged.  If null, then no maximum logging level is in place.
     */
    private Level maxLevel = null;
    
    /**
     * Constructs a default instance of this class; configured using LogManager properties
     */
    public LevelRangeFilter()
    {
        // Keys are built from the runtime class name, so a subclass reads its own min and max
        // keys. A missing key means no bound on that side.
        configure();
    }

    /**
     * Check if a given log record should be published.
     * 
     * @param record Log record to examine.
     * 
     * @return true if record should be published; false otherwise.
     */
    public boolean isLoggable(LogRecord record)
    {
        if (record == null)
        {
            // A null record is never published.
            return false;
        }
        
        Level level = record.getLevel();       
        // && binds tighter than ||, so this reads "below min, or above max", and both bounds are
        // inclusive. For example, with min INFO (800) and max WARNING (900), FINE (500) and SEVERE
        // (1000) are rejected.
        if (minLevel != null && level.intValue() < minLevel.intValue() || maxLevel != null && level.intValue() > maxLevel.intValue())
        {
            return false;
        }
        
        return true;        
    }
    
    protected void configure()
    {
        String cname = getClass().getName();
        minLevel = getLevelProperty(cname + ".min.level", null);
        maxLevel = getLevelProperty(cname + ".max.level", null);        
    }

    /**
     * Get a Level property by name, using the LogManager's managed properties.
     *
     * @param name Property name.
     * @param defaultValue Value to use when no property is set.
     * 
     * @return Assigned or defaulted log level.
     */
    protected Level getLevelProperty(String name, Level defaultValue)
    {
        String val = manager.getProperty(name);
        
        if (val == null)
        {
            return defaultValue;
        }
        
        try
        {
            // Level.parse accepts names or numbers. A value it rejects falls back to the default
            // instead of throwing.
            return Level.parse(val.trim());
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    } 
    
    public Level getMaxLevel()
    {
        return maxLevel;
    }

    public Level getMinLevel()
    {
        return minLevel;
    }

    public void setMaxLevel(Level maxLevel)
    {
        this.maxLevel = maxLevel;
    }

    public void setMinLevel(Level minLevel)
    {
        this.minLevel = minLevel;
    }
}
