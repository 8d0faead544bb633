package com.ebay.kernel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Convenience methods for working with Properties.
 *
 */
public final class PropertiesUtils {

    /**
     * Static helpers only; no instances.
     */
    private PropertiesUtils() {
        ;
    }
    
	/**
	 * Get all properties with the given prefix name
	 * @param props input Properties
	 * @param prefix the prefix name for matching
	 * @return the List of all properties's value
	 */
	public static List getPropertyValuesByPrefix(Properties props, String prefix) {
		List result = new ArrayList();
		
		// The trailing dot keeps prefix "a.b" from matching "a.bc". A key equal to the prefix
		// itself is still included by the first branch.
		String namePrefix = prefix + ".";
		// Hashtable.entrySet does not include a Properties defaults table, and its order is hash
		// order, so the result order is not file order.
		Set entrySet = props.entrySet();
		for (Iterator entryIter = entrySet.iterator(); entryIter.hasNext();) {
			Map.Entry entry = (Map.Entry)entryIter.next();
			// Keys and values must be Strings; an entry added through put() with another type
			// throws ClassCastException.
			String propName = (String)entry.getKey();
			if (propName.equals(prefix)) {
				String propValue = (String)entry.getValue();
				result.add(propValue);
			} else if (propName.startsWith(namePrefix)) {			
				String propValue = (String)entry.getValue();
				result.add(propValue);
			}
		}
		
		return result;
	}
	
	/**
	 * Get subproperties for the given name from Properties. Since the key name
	 * of subproperties is a substring of supported properties for given
	 * prefixes, we'd like to strip the prefix which is identical for all
	 * properties under that level.
	 * 
	 * <PRE>
	 * <code>
	 * Example:
	 * given main props(Properties)
	 * com.ebay.kernel.connector.dynamic.enabled=true
	 * com.ebay.kernel.connector.dynamic.sampleInterval=6000
	 * com.ebay.kernel.connector.dynamic.cutOffPercentage=0.15
	 * com.ebay.kernel.connector.dynamic.maxChangePercentage=0.5
	 * 
	 * the following code 	
	 * 
	 * Properties subprops = getSubpropertiesByPrefix(props, "com.ebay.kernel.connector.dynamic");
	 * 
	 * will return a set of Properties with following key-values: 
	 * enabled=true, 
	 * sampleInterval=6000, 
	 * cutOffPercentage=0.15,
	 * maxChangePercentage=0.5
	 * </code>
	 * </PRE>
	 * @param props    input Properties
	 * @param name   name
	 * @return find Properties
	 */
	public static Properties getSubpropertiesByPrefix(Properties props, String name) {
		Properties result = new Properties();	
		//--------------------------------
		// find matching properties
		//--------------------------------			
		String namePrefix = name + ".";
		Set entrySet = props.entrySet();
		for (Iterator entryIter = entrySet.iterator(); entryIter.hasNext();) {
			Map.Entry entry = (Map.Entry)entryIter.next();
			String propName = (String)entry.getKey();
			// Unlike getPropertyValuesByPrefix, a key equal to name itself is not copied.
			if (propName.startsWith(namePrefix)) {
				// Only the prefix is stripped and deeper levels stay dotted: name "a.b" and key
				// "a.b.c.d" give "c.d".
				String newPropName = propName.substring(namePrefix.length(), propName.length());
				String propValue = (String)entry.getValue();
				result.setProperty(newPropName, propValue);
			}
		}
		return result;
	}
	
    /**
     * Pull the properties from a properties object that start with the given
     * string and retrive the immediate subproperty group according to this
     * given prefix. The property key value in returned Properties objects
     * strip the prefix which is identical for all properties under that level.
     * 
     * <PRE>
     * <code>
     *Example:
     *  This would return a map containing two property collections, one 
     *  keyed by thread pool(dedicated for Search threads) and the other 
     *  by dispatcher(dedicated for handling the results from Consumer Manager).
     * 
     *  Lets say we have the following properties:
     * 
     *  #Dedicated thread pool for Search
     *  com.ebay.search.service.threadpool.search.executorThreadCount = 22
     *  com.ebay.search.service.threadpool.search.queueType = fifo
     * 
     *  #Dedicated thread pool for handling the results from AppSearch (Consumer Manager)	
     *  com.ebay.search.service.threadpool.consumer-manager.executorThreadCount = 8
     *  com.ebay.search.service.threadpool.consumer-manager.queueType = fifo
     * 
     *  Then the following code 
     * 	
     *  Map threadPoolPropertiesMap = PropertiesUtils.getPropertyGroupsMapByPrefix(serviceConfigProperties, 
     * 	      ThreadPoolFactory.POOL_PROP_PREFIX);
     * 
     * will return a map containing two Properties objects:
     * 
     * properties No 1 (key 'search'):
     * ------------------
     * executorThreadCount=22
     * queueType=fifo
     * ------------------
     * properties No 2 (key 'consumer-manager'):
     * ------------------
     * executorThreadCount=8
     * queueType=fifo
     * ------------------
     * </code>
     * </PRE>
     * 
     * @param props properties object that contain the properties
     * @param prefix the prefix to use to find properties
     * @return HashMap 
     *        key is the properties prefix's identical for all properties under that level,
     *        value is the corresponding properties object
     */
    public static Map getPropertyGroupsMapByPrefix(Properties props, String prefix) {
        // Create a map of properties to fill out
        Map propertiesMap = new HashMap();
        
        //--------------------------------
        // find matching properties
        //--------------------------------  
        String namePrefix = prefix + ".";
        Set entrySet = props.entrySet();
        for (Iterator entryIter = entrySet.iterator(); entryIter.hasNext();) {
            Map.Entry entry = (Map.Entry)entryIter.next();
            String propName = (String)entry.getKey();
            if (propName.startsWith(namePrefix)) {
            	// The group is the segment between the prefix and the next dot. With prefix "p",
            	// "p.search.count" goes to group "search" as "count", while "p.search" has no
            	// further dot and is skipped.
            	int p = propName.indexOf('.', namePrefix.length());
            	if (p == -1) continue;  // If there isn't anything more after the prefix in the name, ignore it.
            	String groupName = propName.substring(namePrefix.length(), p);
            	
                String newPropName = propName.substring(p + 1, propName.length());
                String propValue = (String)entry.getValue();
                
                // Add the name/value pair to the group referenced by the prefix.
                Properties newProps = (Properties) propertiesMap.get(groupName);
                // The first key seen for a group creates its Properties, and later keys of the
                // same group are added to it.
                if (null == newProps) {
                    newProps = new Properties();
                    propertiesMap.put(groupName, newProps);
                }
                
                newProps.setProperty(newPropName, propValue);
            }
        }	
        return propertiesMap;
    }
    
    /**
     * Pull the properties from a properties object that start with the given
     * string and retrive the immediate subproperty group according to this
     * given prefix. The property key value in returned Properties objects
     * strip the prefix which is identical for all properties under that level.
     * 
     * <PRE>
     * <code>
     *Example:
     *  This would return a list containing two property collections, one 
     *  for thread pool(dedicated for Search threads) and the other 
     *  for dispatcher(dedicated for handling the results from Consumer Manager).
     * 
     *  Lets say we have the following properties:
     * 
     *  #Dedicated thread pool for Search
     *  com.ebay.search.service.threadpool.search.executorThreadCount = 22
     *  com.ebay.search.service.threadpool.search.queueType = fifo
     * 
     *  #Dedicated thread pool for handling the results from AppSearch (Consumer Manager)	
     *  com.ebay.search.service.threadpool.consumer-manager.executorThreadCount = 8
     *  com.ebay.search.service.threadpool.consumer-manager.queueType = fifo
     * 
     *  Then the following code 
     * 	
     *  List threadPoolPropertiesList = PropertiesUtils.getPropertyGroupsByPrefix(serviceConfigProperties, 
     * 	      ThreadPoolFactory.POOL_PROP_PREFIX);
     * 
     * will return a list containing two Properties objects:
     * 
     * properties No 1:
     * ------------------
     * executorThreadCount=22
     * queueType=fifo
     * ------------------
     * properties No 2:
     * ------------------
     * executorThreadCount=8
     * queueType=fifo
     * ------------------
     * </code>
     * </PRE>
     * 
     * @param props properties object that contain the properties
     * @param prefix the prefix to use to find properties
     * @return List of the Properties objects, one per group under the prefix
     */
    public static List getPropertyGroupsByPrefix(Properties props, String prefix) {
        
        Map propertiesMap = getPropertyGroupsMapByPrefix(props, prefix);
        List result = new ArrayList();
        // The list order follows HashMap iteration, not the order of the properties. The list
        // holds the same Properties objects as the map.
        result.addAll(propertiesMap.values());
        return result;
    }

}
