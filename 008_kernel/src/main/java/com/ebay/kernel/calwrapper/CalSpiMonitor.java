/*
 * Keeps in-process total and failure counts for CAL activities, but only for class, type and name
 * combinations registered beforehand. register fills a shared three-level map: class code, then
 * type, then a HashMapWithCounter that holds one LongCounters per name plus an aggregate
 * LongCounters for the whole type. The add and get methods resolve class and type through
 * getTypeMap and the name through getSubCounters. Any unregistered path resolves to the no-op
 * NullCounters, so callers never check for null. Registration must come first, because counts sent
 * to unregistered paths are dropped.
 */
package com.ebay.kernel.calwrapper;

import com.ebay.kernel.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalSpiMonitor {
    
    // Singleton instance of the CalSpiMonitor
    private static final CalSpiMonitor s_singleton;
    
    // When filter is ANY, it'll match everything except itself
    public static final String ANY = "null";
    
    // Input Filter class
    public static final String TRANSACTION = "Transaction";
    /**
     * register maps only a class equal to TRANSACTION (ignoring case) to "A"; this string and
     * every other class string become "E".
     */
    public static final String EVENT = "Event";
    
    // counter filter size
    private static final int CAPACITY = 15;
    /**
     * Counts each accepted filter row, duplicates included, and is never lowered; it only drives
     * the warning in register and never stops a registration.
     */
    private static volatile int s_filterSize = 0;
    
    // Counters keyed by activity class, type and name
    // Map is used for faster lookups
    private final Map<String, Map<String, Map<String, LongCounters>>> m_map;
    
    // The null counters instance is used anywhere where there are no registered counters
    private final NullCounters m_nullStats;

    static {
        // Static initializers run in textual order, so this runs before s_logger at the end of the
        // class is set; the constructor must not log.
        s_singleton = new CalSpiMonitor();
    }
    
    /** 
     * Get the singleton instance
     * 
     */
    public static CalSpiMonitor getInstance() {
        return s_singleton;
    }
    
    /** 
     * Constructor
     * 
     */
    private CalSpiMonitor() {
        // Outer keys are the class codes "A" or "E", not the TRANSACTION or EVENT strings, so get
        // and add calls must pass the code.
        m_map = new HashMap<String, Map<String, Map<String, LongCounters>>>();
        // One shared instance serves every miss: its reads return 0, its writes are discarded, and
        // its getSubCounters returns itself.
        m_nullStats = new NullCounters();
    }
    
    /**
     * Register filters to constrain collection
     * 
     */
    public List<String[]> register(String[][] filter) {
        List<String[]> registeredFilters = new ArrayList<String[]>();
        synchronized (m_map) {
            for (int i=0; i<filter.length; i++) {
                // Rows with a null class, type or name are skipped, left out of the returned list
                // and not counted toward the capacity.
                if (filter[i][0] == null || filter[i][1] == null || filter[i][2] == null) {
                    continue;
                }
                // Safety check
                if (s_filterSize >= CAPACITY) {
                    // Printed to standard output, not through s_logger, once for each row accepted
                    // at or past the capacity; the row is still registered.
                    System.out.println("************************** Warning **************************");
                    System.out.println("CalSpiMonitor currently supports " + CAPACITY + " filters.");
                    System.out.println("Please talk to kernel team if you want to add more.");
                    System.out.println("************************** Warning **************************");
                }
                String typeName = TRANSACTION.equalsIgnoreCase(filter[i][0]) ?
                        "A" : "E";
                 // register type
                Map<String, Map<String, LongCounters>> typeMap = m_map.get(typeName);
                if (typeMap == null) {
                    typeMap = new HashMap<String, Map<String, LongCounters>>();
                    m_map.put(typeName, typeMap);
                }
                // register name
                Map<String, LongCounters> nameMap = typeMap.get(filter[i][1]);
                // Created lazily, so a later row for the same class and type reuses this map and
                // keeps its existing counts.
                if (nameMap == null) {
                    nameMap = new HashMapWithCounter(new LongCounters());
                    typeMap.put(filter[i][1], nameMap);
                }
                // register key name
                if (!ANY.equalsIgnoreCase(filter[i][2]) && !nameMap.containsKey(filter[i][2])) {
                    nameMap.put(filter[i][2], new LongCounters());
                    if (s_logger.isDebugEnabled()) {
                        StringBuilder buf = new StringBuilder();
                        buf.append("CalSpiMonitor: Registering class=").append(filter[i][0])
                           .append("(").append(typeName).append(") type=").append(filter[i][1])
                           .append(", name=").append(filter[i][2]);
                        s_logger.debug(buf.toString());
                    }
                }
                // Duplicate rows are still returned and counted.
                registeredFilters.add(filter[i]);
                // update capacity
                s_filterSize++;
            }
            return registeredFilters;
        }
    }
    
    /**
     * Get total collected value for the specific stats
     * 
     */
    public long getNumTotal(String cls, String type, String name) {
        // For example, after registering Transaction, URL, ViewItem and calling addNumTotal with
        // "A", "URL" and the names ViewItem and Other, this returns 1 for ViewItem, 0 for Other
        // and 2 for the name ANY.
        return getTypeMap(cls, type).getSubCounters(name).getNumTotal();
    }
    
    /**
     * Get failed collected value for the specific stats
     * 
     */
    public long getNumFailures(String cls, String type, String name) {
        return getTypeMap(cls, type).getSubCounters(name).getNumFailures();
    }
    
    /**
     * Increase total collected value for specific category
     * 
     */
    public void addNumTotal(String cls, String type, String name) {
        if (s_logger.isDebugEnabled()) {
            StringBuilder buf = new StringBuilder();
            buf.append("CalSpiMonitor: addNumTotal class=").append(cls)
               .append(", type=").append(type).append(", name=").append(name);
            s_logger.debug(buf.toString());
        }
        // Reads and increments happen outside the map lock; each counter synchronizes its own
        // updates.
        getTypeMap(cls, type).addNumTotal(1);
        // The type aggregate above is bumped for every name, registered or not; the name step is
        // skipped for ANY because getSubCounters(ANY) returns the aggregate itself and would count
        // it twice.
        if (!ANY.equalsIgnoreCase(name)) {
            getTypeMap(cls, type).getSubCounters(name).addNumTotal(1);
        }
    }
    
    /**
     * Increase failed collected value for specific category
     * 
     */
    public void addNumFailures(String cls, String type, String name) {
        if (s_logger.isDebugEnabled()) {
            StringBuilder buf = new StringBuilder();
            buf.append("CalSpiMonitor: addNumFailures class=").append(cls)
               .append(", type=").append(type).append(", name=").append(name);
            s_logger.debug(buf.toString());
        }
        // Mirrors addNumTotal, so the aggregate failure count also includes names that were never
        // registered.
        getTypeMap(cls, type).addNumFailures(1);
        if (!ANY.equalsIgnoreCase(name)) {
            getTypeMap(cls, type).getSubCounters(name).addNumFailures(1);
        }
    }
    
    /**
     * Get the counters registered for a specific class and type
     * 
     */
    private Counters getTypeMap(String cls, String type) {
        Map typeMap = m_map.get(cls);
        if (typeMap == null) {
            return m_nullStats;
        }
        // Values stored under a type are HashMapWithCounter instances, which implement Counters,
        // so this cast holds for everything register puts in.
        Counters c = (Counters) typeMap.get(type);
        if (c == null) {
            return m_nullStats;
        }
        return c;
    }

    /**
     * Cal event counters
     */
    private class LongCounters implements Counters {

        /**
         * Volatile so the unsynchronized getters see the latest value; the add methods are
         * synchronized because += reads and writes separately, and volatile alone would let
         * concurrent increments be lost.
         */
        private volatile long m_numTotal;
        private volatile long m_numFailures;

        @Override
        public long getNumFailures() {
            long current;
            current = m_numFailures;
            return current;
        }

        @Override
        public long getNumTotal() {
            long current;
            current = m_numTotal;
            return current;
        }

        @Override
        public void setNumFailures(long value) {
            m_numFailures = value;
        }

        @Override
        public void setNumTotal(long value) {
            m_numTotal = value;
        }
        
        @Override
        public synchronized void addNumFailures(long value) {
            m_numFailures += value;
        }

        @Override
        public synchronized void addNumTotal(long value) {
            m_numTotal += value;
        }

        @Override
        public Counters getSubCounters(String key) {
            // Leaf counters have no children, so a lookup below a name yields the no-op counters.
            return m_nullStats;
        }
    }

    /**
     * No-op counters implementation to simplify calling code.
     * 
     */
    private class NullCounters implements Counters {
        @Override
        public long getNumFailures() { return 0; }
        @Override
        public long getNumTotal() { return 0; }
        @Override
        public void setNumFailures(long value) {}
        @Override
        public void setNumTotal(long value) {}
        @Override
        public void addNumFailures(long value) {}
        @Override
        public void addNumTotal(long value) {}
        @Override
        public Counters getSubCounters(String key) { return m_nullStats; }
    }
    
    /**
     * HashMap which implements Counters
     * 
     */
    private class HashMapWithCounter extends HashMap<String, LongCounters> implements Counters {
        /**
         * The type-level aggregate, kept apart from the per-name entries stored in the map itself.
         */
        private Counters m_counters;
        private static final long serialVersionUID = -5535568101639469750L;
        HashMapWithCounter(Counters counters) {
            m_counters = counters;
        }
        @Override
        public Counters getSubCounters(String key) {
            // Returning this map hands back its Counters methods, which act on the aggregate
            // rather than on any single name.
            if (ANY.equalsIgnoreCase(key)) return this;
            Counters counters = (Counters) get(key);
            if (counters == null) return m_nullStats;
            return counters;
        }
        @Override
        public long getNumFailures() { return m_counters.getNumFailures(); }
        @Override
        public long getNumTotal() { return m_counters.getNumTotal(); }
        @Override
        public void setNumFailures(long value) { m_counters.setNumFailures(value); }
        @Override
        public void setNumTotal(long value) { m_counters.setNumTotal(value); }
        @Override
        public void addNumFailures(long value) { m_counters.addNumFailures(value); }
        @Override
        public void addNumTotal(long value) { m_counters.addNumTotal(value); }
    }
    
    /**
     * Counters interface allows tree structures to be used
     * 
     */
    private interface Counters {
    	
        public long getNumFailures();
        
        public long getNumTotal();
        
        public void setNumFailures(long value);
        
        public void setNumTotal(long value);
        
        public void addNumFailures(long value);
        
        public void addNumTotal(long value);

        /**
         * Lets each level hand out the next level down, ending in NullCounters, so lookups chain
         * without null checks.
         */
        public Counters getSubCounters(String key);
    }
    
    /**
     * Still null while the singleton is being constructed in the static block above.
     */
    private static final Logger s_logger = Logger.getInstance(CalSpiMonitor.class);
}
