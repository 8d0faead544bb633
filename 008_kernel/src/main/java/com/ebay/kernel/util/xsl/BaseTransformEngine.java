/*
 * Runs XSLT transforms over XML strings. Each stylesheet is compiled through the injected factory
 * and the compiled objects are cached by stylesheet name. A request looks up the cache wrapper,
 * compiles on a miss under a per-name lock shared by all engines, runs the transform, and stores
 * the compiled object back when caching is enabled. Requests, timings and failures are recorded in
 * CAL transactions and in a per-file statistics component, while a second component reports cache
 * contents. Subclasses can add retry and exception handling through protected hooks.
 */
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
import java.util.Map.Entry;
import java.util.WeakHashMap;

/**
 * Base XSL transform engine that caches compiled transforms
 */
public class BaseTransformEngine implements XslTransformEngine {

	private TransformFactory m_transformFactory = null;
    private XslTransformObjectCache m_transformCache = null;
    /**
     * Reset by clearCache and reported as "Last Refresh" in the status properties.
     */
    private Date m_LastRefreshTime = new Date();

    /**
     * Set only by setTranformName, with "Cache" appended; it stays null until then.
     */
    private String m_name;
    /**
     * When false, both addTransform methods do nothing, and doTransform compiles on every miss
     * without keeping the compiled object in the wrapper.
     */
    private boolean m_cacheEnabled = true;
    private ComponentStatus m_componentStatus = null;
    
	/**
	 * Holds per-file request, timing and error counts; setTranformName renames and registers it.
	 */
	private XslTransformComponentStatus m_XsltComponentStatus = null;
    


	// Create a a lock map. It will be used to lock the transforms
    // being created, to make sure that the xslt object is only
    // created once when the file does not exist in cache.
    // Reference the lock by key's weak reference to ensure that
    // we don't leak memory. So that the garbage keys can be collected.
    private static final WeakHashMap<String, Object> s_xslLockMap = 
        new WeakHashMap<String, Object>();


	
    // format type of the date printed in custom component
    private static final String SIMPLE_DATE_FORMAT = "MM:dd HH:mm:ss";    

    
	/*
     * (non-Javadoc)
     * @see com.ebay.kernel.util.xsl.XslTransformEngine#hasTransform(java.lang.String)
     */
    public boolean hasTransform(String xslFile)
    {
    	// Answers from the cache alone; it never compiles and ignores the cache-enabled flag.
    	return m_transformCache.isCached(xslFile);
    }
    


    /*
     * (non-Javadoc)
     * @see com.ebay.kernel.util.xsl.XslTransformEngine#deleteTransform(java.lang.String)
     */
    public void deleteTransform(String xslFile) {
    	m_transformCache.remove(xslFile);
    }

    
    
	/*
     * (non-Javadoc)
     * @see com.ebay.kernel.util.xsl.XslTransformEngine#addTransformToCacheFromXslString(java.lang.String, java.lang.String)
     */
    public void addTransformToCacheFromXslString(String xslFile, String xslString)
            throws TransformCreateException {

    	// Skipped when caching is off or the name is already cached, so existing entries are not
    	// replaced by new XSL text.
    	if (m_cacheEnabled && !m_transformCache.isCached(xslFile)) {
    		try {
				m_XsltComponentStatus.updateRequestStats(xslFile);
    			// The measured time covers both compiling and caching.
    			long startTime = System.currentTimeMillis();
    			TransformInterface transform = m_transformFactory.createTransformFromXslString(xslString, xslFile);
    			m_transformCache.cache(xslFile, transform);
    			 long delta = System.currentTimeMillis() - startTime;
    			 m_XsltComponentStatus.updateTimingStats(xslFile, delta); 			
    		}
    		catch (TransformCreateException tce) {
    			// The failure is counted, then rethrown unchanged to the caller.
    			m_XsltComponentStatus.updateErrorStats(xslFile); 
    			throw tce;
    		}
    	}
    }
    
    /*
     * (non-Javadoc)
     * @see com.ebay.kernel.util.xsl.XslTransformEngine#addTransformToCache(java.lang.String)
     */
    public void addTransformToCache(String xslFile) throws TransformCreateException {

        if(m_cacheEnabled && !m_transformCache.isCached(xslFile)) {
			TransformInterface transform = null;        	
        	try {
        		m_XsltComponentStatus.updateRequestStats(xslFile);
    			 long startTime = System.currentTimeMillis();
    			 // getTransform compiles under the per-name lock, or returns an object another
    			 // caller already stored.
    			 transform = getTransform(xslFile);    			 
    			 long delta = System.currentTimeMillis() - startTime;
    			 m_XsltComponentStatus.updateTimingStats(xslFile, delta); 
    		}    		
    		catch (TransformCreateException tce)
    		{
    			m_XsltComponentStatus.updateErrorStats(xslFile); 
    			throw tce;
    		}
	
			// getTransform caches nothing itself, so the compiled object is attached to the
			// wrapper here; a wrapper that already holds an object keeps it.
			TransformObjectWrapper transformWrapper = m_transformCache
					.get(xslFile);
			if (transformWrapper.getTransformObject() == null) {
				transformWrapper.setTransformObject(transform);
				m_transformCache.put(xslFile, transformWrapper);
			}
		}
	}



    /**
     * @param transformFactory
     */
    public BaseTransformEngine(TransformFactory transformFactory) {
        m_transformFactory = transformFactory;
        m_transformCache = new XslTransformObjectCache(
                XslTransformObjectCacheConfig.getInstance());

		// Both status components are built now but registered only when setTranformName supplies a
		// name.
		m_componentStatus = createComponentStatus(); 
         m_XsltComponentStatus = createXsltComponentStatus();	
    }

    private ComponentStatus createComponentStatus() {
        return new ComponentStatus() {
            public String getName() {
                return m_name;
            }

            public String getStatus() {
                if (m_cacheEnabled){
                	return "Enabled";
                }else {
                	return "Disabled";
               	}

            }

            public List<Map<String, Object>> getProperties() {
				// The summary map goes first and each cache entry adds one more, so the list holds
				// the entry count plus one maps.
				long numberCached = m_transformCache.size();				
				int  totalNumEvictions = 0;
				// store all information in a list, first entry is information goes to top level.
				// so there will be size + 1 entries
				ArrayList<Map<String, Object>> m_propList = new ArrayList<Map<String, Object>>((int)numberCached);                
                Map<String, Object> prop = new HashMap<String, Object>(); 
                prop.put("Number of Entries", String.valueOf(numberCached));
                prop.put("Last Refresh", m_LastRefreshTime);
                prop.put("Status", getStatus());
				prop.put("Total Usage", String.valueOf(m_transformCache.getTotalUsage()));      
				prop.put("Total Cache Hit", String.valueOf(m_transformCache.getTotalCacheHit()));      
				prop.put("Number of Currently Cached Entries", String.valueOf(m_transformCache.getActiveCacheSize()));      
			
				m_propList.add(prop);

                // Entries whose wrapper reports eviction are still listed, with inCache set to
                // "false".
                Iterator<Entry<String, TransformObjectWrapper>> iter = m_transformCache.getAllEntries();
                while (iter.hasNext()){
                	Map<String, Object> p = new HashMap<String, Object>();
					
					Entry<String, TransformObjectWrapper> entry = iter.next();
					String key = entry.getKey();
					TransformObjectWrapper transformWrapper= entry.getValue();
					p.put("filePath", key);
  					p.put("usage", Integer.toString(transformWrapper.numUsage()));
                    p.put("cacheHits", Integer.toString(transformWrapper.cacheHits()));      
                    p.put("loadTime", formatTime(transformWrapper.getLoadTime()));
                    p.put("accessTime", formatTime(transformWrapper.getMostRecentAccessTime()));
                    p.put("inCache", String.valueOf(!transformWrapper.isEvicted()));      
                    p.put("numEviction", Integer.toString(transformWrapper.numEviction()));
					m_propList.add(p);
					totalNumEvictions += transformWrapper.numEviction();
            	}
            	// Added to the summary map after the loop; that map is already first in the list,
            	// so the total still appears there.
            	prop.put("Total Evictions", String.valueOf(totalNumEvictions));      	
            	return m_propList; 
            	}

	
            public String getAlias() {
                return "";
            }
        };
    }
    
	/*
     * (non-Javadoc)
     * @see com.ebay.kernel.util.xsl.XslTransformEngine#clearCache()
     */
    public void clearCache() {
        // The refresh time is stamped before the cache is cleared.
        m_LastRefreshTime = new Date();
        m_transformCache.clearCache();
    }
    
    /*
     * (non-Javadoc)
     * @see com.ebay.kernel.util.xsl.XslTransformEngine#getNumberInCache()
     */
	public int getNumberInCache() {
		// Counts active entries, which can differ from size(), shown as "Number of Entries" in the
		// status properties.
		return m_transformCache.getActiveCacheSize();
	}
    
    /*
     * (non-Javadoc)
     * @see com.ebay.kernel.util.xsl.XslTransformEngine#transform(java.lang.String[], java.lang.String)
     */
    public String transform(String xslFiles[], String xmlStr) throws TransformException {
        if(xslFiles == null) {
            throw new IllegalArgumentException("list of xsl files must not be null");
        }

        // Stylesheets are chained: {"a.xsl", "b.xsl"} applies b.xsl to the output of a.xsl. An
        // empty array returns xmlStr unchanged.
        String output = xmlStr;

        for(int i = 0; i < xslFiles.length; i++) {
            output = transform(xslFiles[i], output);
        }

        return output;
    }


    /*
     * (non-Javadoc)
     * @see com.ebay.kernel.util.xsl.XslTransformEngine#transform(java.lang.String, java.lang.String)
     */
    public String transform(String xslFileName, String xmlDocument)
            throws TransformException {
        
        String outputString = null;
        try {
            // perform the transformation
            outputString = doTransform(xslFileName, xmlDocument);
        } catch (TransformException e) {
            // give subclasses a chance to retry; rethrow if they don't
            outputString = retryTransform(xslFileName, xmlDocument);
            // The default retryTransform returns null, so unless a subclass supplies a result, the
            // original exception propagates.
            if(null == outputString) {
                throw e;
            }
        }

        return outputString;
    }

    /**
     * Subclass hook: a non-null return is used in place of the failed result, and the hook may
     * throw instead.
     */
    protected String retryTransform(String xslFileName, String xmlDocument)
            throws TransformException {
        // no retry
        return null;
    }

    private String doTransform(String xslFileName, String xmlDocument)
            throws TransformException {
        CalTransaction xmlTransaction = CalTransactionFactory
                .create("XML");
        try {
            xmlTransaction.setName(m_transformFactory.getFactoryType().getName());
			// A request is counted before the lookup, so failed and compiling requests are
			// included.
			m_XsltComponentStatus.updateRequestStats(xslFileName);
            
            TransformObjectWrapper transformWrapper= m_transformCache.get(xslFileName);
            TransformInterface transform = transformWrapper.getTransformObject();
            
            // A wrapper without a compiled object makes this request compile one.
            boolean unCached = (transform == null);
            // transform object not loaded.
            if(unCached) {
                transform = getTransform(xslFileName);
            }

			// Only the transform call is timed; compile time on a miss is excluded.
			long startTime = System.currentTimeMillis();
            String outputString = transform.transform(xmlDocument);
			long delta = System.currentTimeMillis() - startTime;
			m_XsltComponentStatus.updateTimingStats(xslFileName, delta);
   
            // this runs outside of any synchronization lock block
            if (unCached) {
                // With caching disabled the wrapper stays empty, so the next request compiles
                // again; the wrapper is put back either way.
                if(m_cacheEnabled){
                    transformWrapper.setTransformObject(transform);
                 }
               m_transformCache.put(xslFileName, transformWrapper);
            }

            // save some data on the Cal transaction
            xmlTransaction.addData("transformName", getShortTransformName(xslFileName));
            // Sizes are string lengths in characters.
            xmlTransaction.addData("inSize", Integer.toString(xmlDocument.length()));
            xmlTransaction.addData("outSize", Integer.toString(outputString.length()));

            // "0" marks success; failure paths set the exception's class name instead.
            xmlTransaction.setStatus("0");
            return outputString;
        }
        catch (TransformCreateException e) {
        	// log a CAL error event, then rethrow
        	handleTransformCreateException(xslFileName, e);
        	// Each compile failure also logs a CAL error event, completed with the short exception
        	// name from getThrowableName.
        	CalEvent xslEvent = CalEventFactory.create("Error",
        			"XSL_file_is_bad_or_not_specified.", "0", "");
        	xslEvent.completed(getThrowableName(e));
			m_XsltComponentStatus.updateErrorStats(xslFileName);
        	xmlTransaction.setStatus(e.getClass().getName());
        	xmlTransaction.addData("exceptionMsg", e.getMessage());
        	// Rethrown after the hook and logging, so transform can still try retryTransform.
        	throw e;
        }
        catch (TransformException e) {
        	// Transform failures are counted too. The hook then may post-process or throw its own
        	// exception before the original is rethrown.
        	m_XsltComponentStatus.updateErrorStats(xslFileName);
            // any application specific post-processing of the exception...
            handleTransformException(xslFileName, xmlDocument, xmlTransaction, e);
            throw e;
        }
        finally {
            // Completes the CAL transaction on every path, whether it succeeded or threw.
            xmlTransaction.completed();
        }
    }

    /**
     * Hook for subclasses to process a TransformCreateException.
     * @param xslFileName
     * @param e
     */
    protected void handleTransformCreateException(String xslFileName,
			TransformCreateException e) {
	}

    /**
     * Hook for subclasses to process a TransformException.
     * @param xslFileName
     * @param xmlDocument
     * @param xmlTransaction
     * @param e
     * @throws TransformException
     */
    protected void handleTransformException(String xslFileName, String xmlDocument, CalTransaction xmlTransaction, TransformException e)
            throws TransformException
    {
    }

    protected String getThrowableName(Throwable e) {
        // A null throwable gives "log". Otherwise the package prefix is cut, so
        // "com.ebay.kernel.util.xsl.TransformCreateException" gives "TransformCreateException". A
        // name without a dot comes back whole.
        if(e == null) {
            return "log";
        }
        else {
            String name = e.getClass().getName();
            int index = name.lastIndexOf('.');
            if(index >= 0) {
                return name.substring(index + 1);
            }
            else {
                return name;
            }
        }
    }

    protected String getShortTransformName(String transformName) {
        // not likely to ever be the case, but just in case...
        if(null == transformName) {
            return "(null)";
        }
        else if(0 == transformName.length()) {
            return "(empty)";
        }

        int index = transformName.lastIndexOf('/');

        // we must have found a '/', and it may not be at the very end
        if(index <= 0) {
            return transformName;
        }

        ++index; // advance the index beyond the final '/' character
        // A trailing slash leaves nothing after it: for "dir/" the index becomes 4, equal to the
        // length, so the whole name is returned.
        if(index >= transformName.length()) {
            return transformName;
        }

        // For example, "file:/x/y/foo.xsl" gives "foo.xsl".
        String shortName = transformName.substring(index);
        return shortName;
    }

    private TransformInterface getTransform(String xslFileName) throws TransformCreateException {

        // Fetch the per-file lock from the xsl lock map,
        // so that only one thread compiles a given xsl file.
        Object lock = null;
        // The map is static, so all engines share one lock object per file name. Access to the map
        // itself is synchronized because WeakHashMap is not thread-safe.
        synchronized (s_xslLockMap) {
            lock = s_xslLockMap.get(xslFileName);
            if (lock == null) {
                lock = new Object();
                s_xslLockMap.put(xslFileName, lock);
            }
        }

        TransformInterface transform = null;
        // Threads compiling the same name wait here, while different names compile in parallel.
        synchronized(lock) {
            // Check the cache again when we get here
            // so that the transform is not compiled twice.
            if(m_transformCache.get(xslFileName) != null
                    && m_transformCache.get(xslFileName).getTransformObject() != null) {
                return m_transformCache.get(xslFileName).getTransformObject();
            }

            CalTransaction xmlTransaction = CalTransactionFactory
                    .create("XSL_Compile");
            xmlTransaction.setName(getShortTransformName(xslFileName));
            try {
                transform = createTransformFromXslFile(xslFileName);
                // "0" is set only when compiling returns. On an exception, the finally block
                // completes the transaction without it and the exception reaches the caller.
                xmlTransaction.setStatus("0");
            } finally {
                xmlTransaction.completed();
            }
        }

        // Nothing is cached here; callers attach the returned object to the cache wrapper.
        return transform;
    }
    
    private TransformInterface createTransformFromXslFile(String xslFileName) throws TransformCreateException {
        // Null or empty names are rejected with a TRANSFORM_NOT_LOADED message before any URL
        // parsing.
        if(xslFileName == null || xslFileName.length() == 0) {
            throw new TransformCreateException(new Message(MessageId.TRANSFORM_NOT_LOADED, 
                                                       Args.with(xslFileName, 
                                                                        "is null or empty")));
        }
        
    	URL xslUrl = null;
        try {
    		try {
    			// Names with a protocol, such as "file:/tmp/a.xsl", parse as URLs. A plain path
    			// like "/tmp/a.xsl" throws MalformedURLException and is turned into a file URL
    			// instead.
    			xslUrl = new URL(xslFileName);
    		}
    		catch (MalformedURLException e) {
				// assume it is a file
				xslUrl = new File(xslFileName).toURL();	    
			}
		} catch (Exception e) {
            // Any failure while building the URL, including the file conversion, becomes a
            // TransformCreateException carrying the name and its cause.
            throw new TransformCreateException(new Message(MessageId.TRANSFORM_NOT_LOADED, 
					Args.with(xslFileName, e.getMessage())), e);
		}
    	
		return m_transformFactory.createTransformFromXslFile(xslUrl);
	}

	/**
     * Set the transform name
     * @param name
     */
	public void setTranformName(String name) {

		// A null name is ignored and leaves both components unregistered. Each non-null call
		// registers them again, so "Search" gives "SearchCache" and "SearchTransformStats".
		if (name != null) {
			m_name = name + "Cache";
			Registration.registerComponent(m_componentStatus);
			m_XsltComponentStatus.setName(name+"TransformStats");			
     		Registration.registerComponent(m_XsltComponentStatus);						
		}
    	
	}
    


	/* (non-Javadoc)
	 * @see com.ebay.kernel.util.xsl.XslTransformEngine#setCacheEnable(boolean)
	 */
	public void  setCacheEnable(boolean value) {
		// Affects later calls only; compiled objects already stored in wrappers remain.
		m_cacheEnabled = value;
	}	

	/* (non-Javadoc)
	 * @see com.ebay.kernel.util.xsl.XslTransformEngine#isCacheEnabled()
	 */
	public boolean  isCacheEnabled() {
		return  m_cacheEnabled; 
	}	
	

    private static  String formatTime(long time) {
		 // A new formatter per call, because SimpleDateFormat instances are not safe to share
		 // between threads. The pattern gives month:day hours:minutes:seconds, with no year.
		 SimpleDateFormat df = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
    	return	df.format(new Date(time));
  		 		
    }    

    
	/* (non-Javadoc)
	 * @see com.ebay.kernel.util.xsl.XslTransformEngine#getTransformType()
	 */
	public TransformFactoryTypeEnum getTransformType() {
		return m_transformFactory.getFactoryType();
	}
    
	private XslTransformComponentStatus createXsltComponentStatus() {
		// m_name is still null when the constructor calls this, so string concatenation gives
		// "nullTransformStats" until setTranformName sets the real name.
		return new XslTransformComponentStatus(m_name+"TransformStats");
	}	
  
    

}
