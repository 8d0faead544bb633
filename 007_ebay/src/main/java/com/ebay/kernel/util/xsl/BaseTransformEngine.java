package com.ebay.kernel.util.xsl;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class is the generic XSL transform engine class. It will perform the
 * transforms given an array or xsl templates (for chaining). It also manages
 * the transform cache and collects statistics for the transforms.
 */
public class BaseTransformEngine implements XslTransformEngine {
    /**
     * reference to the actual xslt factory helper both JAVA and MSXML factories
     * both implement this interface. Please view the Java TransformFactory &
     * MSXML TransformFactory for more specific information on their unique
     * implementations.
     */
    private TransformFactory m_transformFactory = null;
    
    /**
     * the cache for the compiled templates keyed with the xsl file name and
     * valued with the TransformObjectWrapper.
     */
    private XslTransformObjectCache m_transformCache = null;
    
    /**
     * Attribute representing the last time the cache was cleared. Default is
     * now.
     */
    private Date m_LastRefreshTime = new Date();
    
    /**
     * the name for this transform (for status purposes).
     */
    private String m_name;
    
    /**
     * attribute representing whether caching is enabled for this engine.
     */
    private boolean m_cacheEnabled = true;
    
    /**
     * reference to the status object for the current cache.
     */
    private ComponentStatus m_componentStatus = null;
    
    /**
     * reference to the stats for the xsl engine performance (error and timings
     * for each xsl file).
     */
    private XslTransformComponentStatus m_XsltComponentStatus = null;
    
    
    /**
     * map to hold the xsl file locks for compiling an unloaded xsl file. It is
     * possible that many transforms try to compile an xsl at the same time. If
     * so, we do not want to compile it more than once. Each thread gets the
     * lock object for the xsl file name from this map (creating it if absent)
     * and synchronizes on it while compiling, so the other threads can then
     * use the cached, compiled template.
     */
    private final static WeakHashMap<String, Object> s_xslLockMap = new WeakHashMap<String, Object>();
    
    /**
     * Format string for a timestamp.
     */
    private static final String SIMPLE_DATE_FORMAT = "MM:dd HH:mm:ss";
    
    
    /**
     * This method will execute the transform given an xslFileName. It will also
     * look thru the cache to see if the transform has already been compiled in
     * order to save some time. If the transform is not there, it is compiled.
     * If the transform fails, retryTransform is called; if that returns null,
     * the exception is rethrown.
     *
     * @param xslFileName
     *                  file name of the template
     * @param xmlDocument
     *                  input xml file
     *
     * @throws TransformException
     *
     * @return String the output from the transform.
     */
    public String transform(String xslFileName, String xmlDocument)
                                                                   throws TransformException {
        String outputString = null;
        
        // Only a TransformException leads to retryTransform. If the retry itself throws, that
        // exception replaces the original one.
        try {
            //first try to transform
            outputString = doTransform(xslFileName, xmlDocument);
        }
        catch (TransformException e) {
            //attempt retryTransform
            outputString = retryTransform(xslFileName, xmlDocument);
            
            //if retry failed, throw e out
            if (outputString == null) {
                // The original failure is rethrown, not anything produced by the retry.
                throw e;
            }
        }
        return outputString;
    }
    
    
    /**
     * This method is hook method to attempt transform recovery during or after
     * a TransformException is thrown. The default behavior of this method is to
     * return null. If null is returned, the exception is rethrown. Otherwise
     * the String returned will be used as the return value of the tranform() method.
     *
     * @param xslFileName
     *                  the name/url of the transform template.
     * @param xmlDocument
     *                  the XML document being transformed.
     *
     * @return String the result of the successful retry.
     *
     * @throws TransformException
     *                 a subclass or a new TransformException to indicate that the
     *                 transform could not be recovered.
     */
    protected String retryTransform(String xslFileName, String xmlDocument)
    throws TransformException
    {
        // Returning null makes every failure propagate unchanged. Subclasses return a non-null
        // string to recover.
        return null;
    }
    
    
    /**
     *
     * Specific transform implementation for the normal flow. doTransform()
     * attempts transform for the normal flow.
     *
     * @param xslFileName
     *                  the name/url of the transform template.
     * @param xmlDocument
     *                  the XML document being transformed.
     *
     * @return String the result of the transform.
     */
    
    private String doTransform(String xslFileName, String xmlDocument)
                                                                      throws TransformException {
        
        
        //declare the transaction object
        CalTransaction xmlTransaction = CalTransactionFactory.create("XML");
        // Request stats are updated before the lookup, so failed transforms still count as
        // requests.
        try {
            //set the transaction name to factory type
            xmlTransaction.setName(m_transformFactory.getFactoryType().getName());
            //set the request count for this xsl file
            m_XsltComponentStatus.updateRequestStats(xslFileName);
            //lookup transform from cache
            TransformObjectWrapper transformWrapper =
            m_transformCache.get(xslFileName);
            // A null transform object in the wrapper means this file has to be compiled before it
            // can be used.
            TransformInterface transform = transformWrapper.getTransformObject();
            
            boolean unCached = (null == transform);
            if (unCached) {
                // getTransform lets only one thread compile a given file name at a time.
                transform = getTransform(xslFileName);
            }
            
            //time the transform
            long startTime = System.currentTimeMillis();
            // Timing covers only running the transform, never compilation.
            String outputString = transform.transform(xmlDocument);
            long delta = System.currentTimeMillis() - startTime;
            //increase global timing and request count
            m_XsltComponentStatus.updateTimingStats(xslFileName, delta);
            
            // The wrapper is put back even when caching is disabled. Without a transform object in
            // it, every call compiles the file again.
            if (unCached) {
                //put only when cache is enabled
                if (m_cacheEnabled) {
                    transformWrapper.setTransformObject(transform);
                }
                m_transformCache.put(xslFileName, transformWrapper);
            }
            
            //add the relevant data to CAL transaction
            //Trimmed down the transaction name
            xmlTransaction.addData("transformName", getShortTransformName(xslFileName));
            // Both sizes are character counts of the strings, not byte counts.
            xmlTransaction.addData("inSize", Integer.toString(xmlDocument.length()));
            xmlTransaction.addData("outSize", Integer.toString(outputString.length()));
            // "0" is set only after every step has succeeded. Failures instead record the
            // exception class name.
            xmlTransaction.setStatus("0");
            
            return outputString;
        }
        catch (TransformCreateException e) {
            
            // The subclass hook runs before the error stats and the CAL event are recorded.
            this.handleTransformCreateException(xslFileName, e);
            
            //failed to create transform
            CalEvent xslEvent = CalEventFactory.create("Error",
            "XSL_file_is_bad_or_not_specified.",
            "0", "");
            // This gives the simple class name, for example "TransformCreateException".
            xslEvent.completed(getThrowableName(e));
            m_XsltComponentStatus.updateErrorStats(xslFileName);
            // The status is the fully qualified exception class name.
            xmlTransaction.setStatus(e.getClass().getName());
            xmlTransaction.addData("exceptionMsg", e.getMessage());
            //rethrow the TransformException
            throw e;
        }
        catch (TransformException e) {
            // Create failures are caught by the clause above, so only other transform failures
            // reach here. handleTransformException runs before the exception reaches transform()
            // and its retry.
            m_XsltComponentStatus.updateErrorStats(xslFileName);
            this.handleTransformException(xslFileName, xmlDocument, xmlTransaction, e);
            //rethrow the exception
            throw e;
        } finally {
            //complete transaction
            xmlTransaction.completed();
        }
    }
    
    
    /**
     * Hook method to handle a TransformCreateExceptoion. The default behavior
     * this method is to do nothing. This method will be called every time a
     * TransformCreateException is thrown.
     *
     * @param xslFileName
     * @param e
     */
    protected void handleTransformCreateException(String xslFileName,
    TransformCreateException e) {
    }
    
    
    /**
     * Hook method to handle a TransformExcepton. The default behavior of this
     * method is to do nothing. This method is called only if transform fails,
     * before retryTransform is called.
     *
     * @param xslFileName
     * @param xmlDocument
     * @param xmlTransaction
     * @param e
     * @throws TransformException
     */
    protected void handleTransformException(String xslFileName,
    String xmlDocument,
    CalTransaction xmlTransaction,
    TransformException e)
    throws TransformException
    {
    }
    
    
    /**
     * Helper method returns the short name for a throwable
     *
     * @param e
     *                  throwable
     *
     * @return short name for the throwable
     */
    protected String getThrowableName(Throwable e) {
        // A null throwable yields the fixed name "log".
        if (null == e) {
            return "log";
        }
        
        String name = e.getClass().getName();
        // For example, "java.io.IOException" becomes "IOException". A name with no package is
        // returned whole.
        int index = name.lastIndexOf('.');
        
        if (index >= 0) {
            return name.substring(index + 1);
        }
        
        return name;
    }
    
    
    /**
     * Helper method returns the short name for a transform
     *
     * @param transformName
     *
     * @return String the shortened name.
     */
    protected String getShortTransformName(String transformName) {
        //this name is usually a URL
        //extract the file name only
        if (null == transformName) {
            //this "should" never happen.
            return "(null)";
        }
        
        if (0 == transformName.length()) {
            return "(empty)";
        }
        
        // For example, "file:/x/y.xsl" becomes "y.xsl".
        int index = transformName.lastIndexOf('/');
        
        // This covers no slash at all and a slash only at position 0, so "/a.xsl" is returned
        // unchanged.
        if (index <= 0) {
            return transformName;
        }
        index++; //project past the '/' char
        
        // A trailing slash, as in "dir/", leaves nothing after it, so the full name is returned.
        if (index >= transformName.length()) {
            return transformName;
        }
        
        String shortName = transformName.substring(index);
        return shortName;
    }
    
    
    /**
     * This method tries to get the compiled transform object from the cache, if
     * not, it will try to load and compile the xsl. It also makes sure only
     * one thread compiles the same xsl file at a time.
     *
     * @param xslFileName -
     *                  the xsl file name
     *
     * @return TransformInterface - the constructed transform object
     *
     * @throws TransformCreateException
     */
    private TransformInterface getTransform(String xslFileName)
    throws TransformCreateException
    {
        Object lock = null;
        // The global map is locked only to look up or create the per-file lock. Different files
        // can therefore compile in parallel.
        synchronized (s_xslLockMap) {
            lock = s_xslLockMap.get(xslFileName);
            
            if (lock == null) {
                lock = new Object();
                s_xslLockMap.put(xslFileName, lock);
            }
        }
        
        TransformInterface transform = null;
        // Threads asking for the same file name wait here while one of them compiles.
        synchronized (lock) {
            //check the cache to see if some other thread has created
            //and updated the cache
            if (m_transformCache.get(xslFileName) != null) {
                // If a transform is already stored for this name, it is returned rather than
                // compiled again.
                if (m_transformCache.get(xslFileName).getTransformObject() != null) {
                    return m_transformCache.get(xslFileName).getTransformObject();
                }
            }
            
            CalTransaction xmlTransaction = CalTransactionFactory.create("XSL_Compile");
            xmlTransaction.setName(getShortTransformName(xslFileName));
            
            try {
                transform = createTransformFromXslFile(xslFileName);
                // The status is set only when compilation returns. On an exception, the finally
                // block still completes the transaction without a "0" status.
                xmlTransaction.setStatus("0");
            } finally {
                xmlTransaction.completed();
            }
        }
        return transform;
    }
    
    
    /**
     * this method attempts to the compile the xsl template given the file name.
     *
     * @param xslFileName
     *                  the name/url of the transform template.
     *
     * @return TransformInterface - constructed transform object
     *
     * @throws TransformCreateException
     */
    private TransformInterface createTransformFromXslFile(String xslFileName)
                                                                             throws TransformCreateException {
        //create transform from file
        if ((null == xslFileName) || (xslFileName.length() == 0)) {
            // Null and empty names are rejected before any URL parsing.
            throw new TransformCreateException(
            new Message(MessageId.TRANSFORM_NOT_LOADED,
            Args.with(xslFileName, "is null or empty")));
        }
        
        //Allow for filename or actual URL objects in the arguments.
        URL xslUrl = null;
        try {
            try {
                // A string that parses as an absolute URL is used as is.
                xslUrl = new URL(xslFileName);
            }
            catch (MalformedURLException e) {
                // Otherwise the string is treated as a file path. A relative path becomes an
                // absolute file URL based on the working directory.
                xslUrl = new File(xslFileName).toURL();
            }
        } catch (Exception e) {
            // Any failure while building the URL is wrapped, keeping the original exception as the
            // cause.
            throw new TransformCreateException(
            new Message(MessageId.TRANSFORM_NOT_LOADED,
            Args.with(xslFileName, e.getMessage())), e);
        }
        return m_transformFactory.createTransformFromXslFile(xslUrl);
    }
    
    
    /**
     * This defaults are set up here.. Basically, this is a bridge design
     * pattern. The implementor is the Tranformfactory, and this class the
     * abstraction. The extended class is the Refined Abstraction.. i.e. It will
     * implement many of the methods expected in the interface.
     */
    public BaseTransformEngine(TransformFactory transformFactory) {
        // The cache configuration comes from the shared XslTransformObjectCacheConfig instance.
        m_transformFactory = transformFactory;
        //make transform cache
        m_transformCache = new XslTransformObjectCache(
        XslTransformObjectCacheConfig.getInstance()
        );
        //create the status objects; they are registered in setTranformName
        m_componentStatus = createComponentStatus();
        // m_name is still null here, so the stats object is named "nullTransformStats" until
        // setTranformName renames it.
        m_XsltComponentStatus = createXsltComponentStatus();
    }
    
    
    /**
     * This is a convienience method. It will basically just create a new anonymous
     * ComponentStatus inner class and return it.
     *
     * @return ComponentStatus
     */
    private ComponentStatus createComponentStatus() {
        // The anonymous status reads the engine's fields on each call, so it always reports
        // current values.
        return new ComponentStatus() {
            
            
            public String getName() {
                return m_name;
            }
            
            
            public String getStatus() {
                return (m_cacheEnabled) ? "Enabled" : "Disabled";
            }
            
            
            // The first map in the list is a summary. One map per cache entry follows it.
            public List<Map<String, Object>> getProperties() {
                
                //dump file names, number of usages, time of last usage
                int totalSize = m_transformCache.size();
                int totalNumEvictions = 0;
                ArrayList<Map<String, Object>> m_propList =
                new ArrayList<Map<String, Object>>(totalSize);
                Map<String, Object> prop = new HashMap<String, Object>();
                
                prop.put("Number of Entries", String.valueOf(totalSize));
                prop.put("Last Refresh", m_LastRefreshTime);
                prop.put("Status", getStatus());
                prop.put("Total Usage",
                String.valueOf(m_transformCache.getTotalUsage()));
                prop.put("Total Cache Hit",
                String.valueOf(m_transformCache.getTotalCacheHit()));
                prop.put("Number of Currently Cached Entries",
                String.valueOf(m_transformCache.getActiveCacheSize()));
                // The summary is added to the list before the loop, and "Total Evictions" is put
                // into it afterwards. The mutation still shows because the list holds the same
                // map.
                m_propList.add(prop);
                
                //get the iterator to the cache
                Iterator<Map.Entry<String, TransformObjectWrapper>> iter = m_transformCache.getAllEntries();
                
                //add each entry
                while (iter.hasNext()) {
                    Map<String, Object> p = new HashMap<String, Object>();
                    Map.Entry<String, TransformObjectWrapper> entry = iter.next();
                    String key = entry.getKey();
                    TransformObjectWrapper transformWrapper = entry.getValue();
                    
                    p.put("filePath", key);
                    p.put("usage", Integer.toString(transformWrapper.numUsage()));
                    p.put("cacheHits", Integer.toString(transformWrapper.cacheHits()));
                    p.put("loadTime", formatTime(transformWrapper.getLoadTime()));
                    p.put("accessTime", formatTime(transformWrapper.getMostRecentAccessTime()));
                    // "inCache" is the inverse of isEvicted, so an entry can be listed while
                    // holding no transform.
                    p.put("inCache", String.valueOf(!(transformWrapper.isEvicted())));
                    p.put("numEviction", Integer.toString(transformWrapper.numEviction()));
                    m_propList.add(p);
                    
                    // This sums eviction counts across all entries for the summary.
                    totalNumEvictions = totalNumEvictions + transformWrapper.numEviction();
                } //end while
                
                prop.put("Total Evictions", String.valueOf(totalNumEvictions));
                return m_propList;
            }
            
            
            //right now, we dont have any aliases. Set it to empty string.
            public String getAlias() {
                return "";
            }
            
        };
    }
    
    
    public void clearCache() {
        // The refresh time is updated before the cache is cleared.
        m_LastRefreshTime = new Date();
        m_transformCache.clearCache();
    }
    
    
    public int getNumberInCache() {
        // This counts only active entries, which can be fewer than the cache's size().
        return m_transformCache.getActiveCacheSize();
    }
    
    
    /**
     * This method will perform the transforms given an array of xsl file names
     * and a string reprenting the xml document. The array is to chain different
     * transforms.
     *
     * @param xslFiles
     *                  xsl files to use for transform.
     * @param xmlStr
     *                  input xml document
     *
     * @return String the final transformed string.
     */
    public String transform(String[] xslFiles, String xmlStr)
    throws TransformException
    {
        // A null array is rejected. An empty array returns xmlStr unchanged.
        if (xslFiles == null) {
            throw new IllegalArgumentException(
            "list of xsl files must not be null");
        }
        
        String output = xmlStr;
        
        for (int i = 0; i < xslFiles.length; i++) {
            // Each output becomes the next input. A failure stops the chain and propagates.
            output = transform(xslFiles[i], output);
        }
        
        return output;
    }
    
    
    /**
     * This method will generate the transform based on the given xsl string and
     * put it into the transform cache under the given key.
     *
     * @param key
     *                  the cache key for the transform
     * @param xslString
     *                  reference to the xsl string
     *
     * @throws TransformCreateException
     */
    public void addTransformToCacheFromXslString(String key, String xslString)
    throws TransformCreateException
    {
        //if caching is enabled and the key is not in the cache
        if (m_cacheEnabled && !m_transformCache.isCached(key)) {
            // Nothing happens when caching is disabled or the key is already cached. No request is
            // counted in that case either.
            try {
                //set the request count for this key
                m_XsltComponentStatus.updateRequestStats(key);
                
                
                //create the Transform Object from xsl String
                long startTime = System.currentTimeMillis();
                // The key is passed to the factory along with the stylesheet text.
                TransformInterface transform = m_transformFactory.createTransformFromXslString(xslString, key);
                
                //cache the transform
                m_transformCache.cache(key, transform);
                
                // The elapsed time includes both compiling and storing in the cache.
                long delta = System.currentTimeMillis() - startTime;
                //increase global timing and request count
                m_XsltComponentStatus.updateTimingStats(key, delta);
                
            }
            catch (TransformCreateException e) {
                //failed to create transform
                m_XsltComponentStatus.updateErrorStats(key);
                throw e;
            }
        }
    }
    
    
    /**
     * This method will generate the transform for the given xsl file name.
     * Exception will be thrown if file not exist.
     *
     * @param xslFile
     *                  reference to the xsl file anme
     *
     * @throws TransformCreateException
     */
    
    public void addTransformToCache(String xslFile)
    throws TransformCreateException
    {
        // Nothing happens when caching is disabled or the file is already cached.
        if (m_cacheEnabled && !m_transformCache.isCached(xslFile)) {
            TransformInterface transform;
            try {
                m_XsltComponentStatus.updateRequestStats(xslFile);
                
                //time the transform
                long startTime = System.currentTimeMillis();
                // Compiling goes through getTransform, so it shares the per-file lock with
                // doTransform.
                transform = getTransform(xslFile);
                long delta = System.currentTimeMillis() - startTime;
                //increase global timing and request count
                m_XsltComponentStatus.updateTimingStats(xslFile, delta);
            }
            catch (TransformCreateException e) {
                //failed to create transform
                m_XsltComponentStatus.updateErrorStats(xslFile);
                throw e;
            }
            
            //lookup transform from cache
            TransformObjectWrapper transformWrapper =
            m_transformCache.get(xslFile);
            
            // The wrapper is updated only if no transform has been stored meanwhile, so an
            // existing one is kept.
            if (null == transformWrapper.getTransformObject()) {
                transformWrapper.setTransformObject(transform);
                m_transformCache.put(xslFile, transformWrapper);
            }
        }
    }
    
    
    /**
     * Sets the name of this TranformEngine. This will be used to register this
     * TransformEngine as a ComponentStatus as well as a name for calling
     * applications. Usually, this method will be called in the constructor of
     * the Tranform Engine extender classes.
     *
     * @param name reference to the engine name.
     */
    public void setTranformName(String name) {
        // A null name is ignored and nothing is registered. A name such as "Foo" yields "FooCache"
        // for the cache status and "FooTransformStats" for the stats. Each call registers both
        // objects again.
        if (null != name) {
            m_name = name + "Cache";
            Registration.registerComponent(m_componentStatus);
            
            //register the new m_XsltComponentStatus
            name = name.concat("TransformStats");
            m_XsltComponentStatus.setName(name);
            Registration.registerComponent(m_XsltComponentStatus);
        }
    }
    
    
    /**
     * This method toggles whether the transforms are to be cached.
     * <p/>
     * TRUE - caching enabled.
     * <p/>
     * FALSE - caching not enabled.
     *
     * @param value
     *                  reference to boolean to describe whether caching enabled.
     */
    public void setCacheEnable(boolean value) {
        // Turning caching off does not remove cached entries. It only stops later stores.
        m_cacheEnabled = value;
    }
    
    
    /**
     * This method is used to determine if the transform object is cached or
     * not.
     *
     * @param xslFileName
     *                  xsl file name
     *
     * @return true or false depending on if the transform object is in the
     *         cache
     */
    public boolean hasTransform(String xslFileName) {
        return m_transformCache.isCached(xslFileName);
    }
    
    
    /**
     * This method will remove a transform from the cache given an xslFileName.
     * No exception is thrown here incase of null or empty string. Cause no
     * damage here. To check if the template item is successfully delete, please
     * use isCached method.
     *
     * @param xslFileName
     *                  reference to xsl file name
     */
    public void deleteTransform(String xslFileName) {
        m_transformCache.remove(xslFileName);
    }
    
    
    /**
     * This method will return if transform is enabled. This query will help
     * determine if transforms should even be executed.
     *
     * @return m_cacheEnabled enabled or disabled.
     */
    public boolean isCacheEnabled() {
        return m_cacheEnabled;
    }
    
    
    /**
     * Convenience method to format the time values in the component stats.
     *
     * @return String long formatted according to the MM:dd HH:mm:ss.
     */
    private static String formatTime(long time) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
        // output has month, day and time but no year.
        return new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(new Date(time));
    }
    
    
    /**
     * This method will get the transformfactoryType, either Java or MSXML
     *
     * @return TransformFactoryType - java or msxml
     */
    public TransformFactoryTypeEnum getTransformType() {
        return m_transformFactory.getFactoryType();
    }
    
    
    /**
     * This method creates a XslTransformComponentStatus object (instance of
     * ComponentStatus class) given the ComponentStatus for a specific
     * TransformEngine, and associates it as a pair.
     *
     * @return XslTransformComponentStatus The relevant component status for xslt
     *         transforms
     */
    private XslTransformComponentStatus createXsltComponentStatus() {
        // This reads m_name at the moment of the call.
        XslTransformComponentStatus m_XsltComponentStatus =
        new XslTransformComponentStatus(m_name + "TransformStats");
        return m_XsltComponentStatus;
    }
    
    
}
