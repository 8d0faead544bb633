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
 * This class transforms an input XML document using a specified transformation
 * style sheet.
 */
public class BaseTransformEngine implements XslTransformEngine {
	private TransformFactory m_transformFactory = null;
	private XslTransformObjectCache m_transformCache = null;
	private Date m_LastRefreshTime = new Date();
	private String m_name;
	private boolean m_cacheEnabled = true;
	private ComponentStatus m_componentStatus = null;
	private XslTransformComponentStatus m_XsltComponentStatus = null;

	/**
	 * Shared by all engines: one lock object per XSL name, so concurrent compiles of the same file
	 * wait on each other while different files compile in parallel. Keys are weak, so an entry may
	 * be dropped once its name string is no longer referenced elsewhere.
	 */
	private static final WeakHashMap<String, Object> s_xslLockMap = new WeakHashMap<String, Object>();

	/**
	 * Month:day and time, with no year. SimpleDateFormat is not thread-safe, so formatTime builds
	 * a new one for each call.
	 */
	private static final String SIMPLE_DATE_FORMAT = "MM:dd HH:mm:ss";

	/**
	 * Check to see if a transform is currently in cache.
	 * 
	 * @param key
	 *            The unique key (in this case, file name) of the transform.
	 * @return Whether there is a cache-hit, meaning that the transform will be
	 *         in cache. A subsequent call to transform() with the key will not
	 *         throw an exception.
	 */
	@Override
	public boolean hasTransform(String key) {
		return m_transformCache.isCached(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteTransform(String key) {
		m_transformCache.remove(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addTransformToCacheFromXslString(String key, String xslString)
			throws TransformCreateException {
		// Nothing is compiled when caching is off or the key is already cached, so an existing
		// transform is never replaced here. A failure is counted in the error stats and rethrown.
		if (m_cacheEnabled && !m_transformCache.isCached(key)) {
			try {
				m_XsltComponentStatus.updateRequestStats(key);
				long startTime = System.currentTimeMillis();
				TransformInterface transform = m_transformFactory
						.createTransformFromXslString(xslString, key);
				m_transformCache.cache(key, transform);
				long delta = System.currentTimeMillis() - startTime;
				m_XsltComponentStatus.updateTimingStats(key, delta);
			} catch (TransformCreateException e) {
				m_XsltComponentStatus.updateErrorStats(key);
				throw e;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addTransformToCache(String xslFile)
			throws TransformCreateException {
		// Same rules as the string variant, but the compile goes through getTransform so it shares
		// the per-file lock with doTransform.
		if (m_cacheEnabled && !m_transformCache.isCached(xslFile)) {
			TransformInterface transform;
			try {
				m_XsltComponentStatus.updateRequestStats(xslFile);
				long startTime = System.currentTimeMillis();
				transform = getTransform(xslFile);
				long delta = System.currentTimeMillis() - startTime;
				m_XsltComponentStatus.updateTimingStats(xslFile, delta);
			} catch (TransformCreateException e) {
				m_XsltComponentStatus.updateErrorStats(xslFile);
				throw e;
			}

			// Another thread may have stored a transform while this one compiled. It is only set
			// if the wrapper is still empty, so the first stored object wins.
			TransformObjectWrapper transformWrapper = m_transformCache
					.get(xslFile);
			if (transformWrapper.getTransformObject() == null) {
				transformWrapper.setTransformObject(transform);
				m_transformCache.put(xslFile, transformWrapper);
			}
		}
	}

	/**
	 * Creates a transform engine that builds its transforms with the given
	 * factory.
	 */
	public BaseTransformEngine(TransformFactory transformFactory) {
		m_transformFactory = transformFactory;
		m_transformCache = new XslTransformObjectCache(
				XslTransformObjectCacheConfig.getInstance());
		// Both status objects are created here but registered only when setTranformName gets a
		// non-null name.
		m_componentStatus = createComponentStatus();
		// m_name is still null at this point; setTranformName replaces this stats name later.
		m_XsltComponentStatus = createXsltComponentStatus();
	}

	/**
	 * Create common cache component status used by all the transforms.
	 * 
	 * @return The cache component status
	 */
	private ComponentStatus createComponentStatus() {
		return new ComponentStatus() {
			public String getName() {
				return m_name;
			}

			public String getStatus() {
				return m_cacheEnabled ? "Enabled" : "Disabled";
			}

			@SuppressWarnings({ "deprecation" })
			public List<Map<String, Object>> getProperties() {
				// The first row is the summary and the rest hold one row per entry. "Total
				// Evictions" is put into the summary map after the loop; the map is already in the
				// list, so it still shows up.
				int totalNumEvictions = 0;
				int totalSize = m_transformCache.size();
				ArrayList<Map<String, Object>> propList = new ArrayList<Map<String, Object>>(
						totalSize);
				Map<String, Object> prop = new HashMap<String, Object>();
				prop.put("Number of Entries", String.valueOf(totalSize));
				prop.put("Last Refresh", m_LastRefreshTime);
				prop.put("Status", getStatus());
				prop.put("Total Usage",
						String.valueOf(m_transformCache.getTotalUsage()));
				prop.put("Total Cache Hit",
						String.valueOf(m_transformCache.getTotalCacheHit()));
				prop.put("Number of Currently Cached Entries", String
						.valueOf(m_transformCache.getActiveCacheSize()));
				propList.add(prop);

				Iterator<Map.Entry<String, TransformObjectWrapper>> iter = m_transformCache
						.getAllEntries();
				while (iter.hasNext()) {
					Map<String, Object> p = new HashMap<String, Object>();
					Map.Entry<String, TransformObjectWrapper> entry = iter.next();
					String key = entry.getKey();
					TransformObjectWrapper transformWrapper = entry.getValue();
					p.put("filePath", key);
					p.put("usage", Integer.toString(transformWrapper.numUsage()));
					p.put("cacheHits", Integer.toString(transformWrapper
							.cacheHits()));
					p.put("loadTime",
							BaseTransformEngine.formatTime(transformWrapper
									.getLoadTime()));
					p.put("accessTime",
							BaseTransformEngine.formatTime(transformWrapper
									.getMostRecentAccessTime()));
					p.put("inCache", String.valueOf(!transformWrapper
							.isEvicted()));
					p.put("numEviction", Integer.toString(transformWrapper
							.numEviction()));
					propList.add(p);
					totalNumEvictions += transformWrapper.numEviction();
				}
				prop.put("Total Evictions", String.valueOf(totalNumEvictions));
				return propList;
			}

			public String getAlias() {
				return "";
			}

		};
	}

	/**
	 * Reset the cache, and all usage stats
	 */
	public void clearCache() {
		// Recorded so the "Last Refresh" property shows when the stats were last reset.
		m_LastRefreshTime = new Date();
		m_transformCache.clearCache();
	}

	/**
	 * Get the number of active entries in cache (non-evicted, loaded).
	 * 
	 * @return the number cached entries
	 */
	public int getNumberInCache() {
		return m_transformCache.getActiveCacheSize();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String transform(String[] xslFiles, String xmlStr)
			throws TransformException {
		// An empty array returns xmlStr unchanged.
		if (xslFiles == null) {
			throw new IllegalArgumentException(
					"list of xsl files must not be null");
		}
		String output = xmlStr;
		// Each output feeds the next stylesheet in array order. The first failure stops the chain.
		for (int i = 0; i < xslFiles.length; i++) {
			output = transform(xslFiles[i], output);
		}

		return output;
	}

	/**
	 * Transform XML using a style sheet. This method allows the calling module
	 * to specify a style sheet used to perform the transformation.
	 * 
	 * @param xslFileName
	 *            the name of the xsl transform file, given as a URL or a
	 *            local file path.
	 * @param xmlDocument
	 *            the input xml document
	 * @return a string that represents the transformed xml document
	 * @throws TransformException
	 *             on an error creating or transforming the xml document.
	 */
	@Override
	public String transform(String xslFileName, String xmlDocument)
			throws TransformException {
		String outputString = null;
		try {
			outputString = doTransform(xslFileName, xmlDocument);
		} catch (TransformException e) {
			// The retry runs only after a failure. A null result means no retry was done, so the
			// original exception is thrown.
			outputString = retryTransform(xslFileName, xmlDocument);
			if (outputString == null) {
				throw e;
			}
		}
		return outputString;
	}

	/**
	 * Overridable hook to retry a failed transform. Returning null means no
	 * retry was done and the original exception is rethrown.
	 * 
	 * @param xslFileName
	 * @param xmlDocument
	 * @return the transform output, or null
	 * @throws TransformException
	 */
	protected String retryTransform(String xslFileName, String xmlDocument)
			throws TransformException {
		return null;
	}

	/**
	 * Transforms the input xml document using the specified style sheet.
	 * 
	 * @param xslFileName
	 *            the name of the xsl transform file, given as a URL or a
	 *            local file path.
	 * @param xmlDocument
	 *            the input xml document
	 * @return a string that represents the transformed xml document
	 * @throws TransformException
	 *             on an error creating or transforming the xml document.
	 */
	private String doTransform(String xslFileName, String xmlDocument)
			throws TransformException {
		// The transaction is named after the factory type and is always completed in the finally
		// block.
		CalTransaction xmlTransaction = CalTransactionFactory.create("XML");
		try {
			xmlTransaction.setName(m_transformFactory.getFactoryType()
					.getName());
			m_XsltComponentStatus.updateRequestStats(xslFileName);
			TransformObjectWrapper transformWrapper = m_transformCache
					.get(xslFileName);
			TransformInterface transform = transformWrapper
					.getTransformObject();
			// A cached object is used without taking any lock. Only a miss goes through
			// getTransform and its per-file lock.
			boolean unCached = (transform == null);
			if (unCached) {
				// for performance, we get a hold on the object monitor only if
				// the compile has not been done
				transform = getTransform(xslFileName);
			}
			// The timing covers the transform only; compile time is excluded.
			long startTime = System.currentTimeMillis();
			String outputString = transform.transform(xmlDocument);
			long delta = System.currentTimeMillis() - startTime;
			m_XsltComponentStatus.updateTimingStats(xslFileName, delta);
			if (unCached) {
				// With caching off, the wrapper is still put back but without the transform, so
				// the next call compiles again.
				if (m_cacheEnabled) {
					transformWrapper.setTransformObject(transform);
				}
				m_transformCache.put(xslFileName, transformWrapper);
			}

			xmlTransaction.addData("transformName",
					getShortTransformName(xslFileName));
			xmlTransaction.addData("inSize",
					Integer.toString(xmlDocument.length()));
			xmlTransaction.addData("outSize",
					Integer.toString(outputString.length()));
			xmlTransaction.setStatus("0");

			return outputString;
		} catch (TransformCreateException e) {
			handleTransformCreateException(xslFileName, e);
			CalEvent xslEvent = CalEventFactory.create("Error",
					"XSL_file_is_bad_or_not_specified.", "0", "");
			xslEvent.completed(getThrowableName(e));
			m_XsltComponentStatus.updateErrorStats(xslFileName);
			xmlTransaction.setStatus(e.getClass().getName());
			xmlTransaction.addData("exceptionMsg", e.getMessage());
			throw e;
		} catch (TransformException e) {
			m_XsltComponentStatus.updateErrorStats(xslFileName);
			handleTransformException(xslFileName, xmlDocument, xmlTransaction, e);
			throw e;
		} finally {
			xmlTransaction.completed();
		}
	}

	/**
	 * Overridable hook called when a transform could not be created; does
	 * nothing by default.
	 * 
	 * @param xslFileName
	 * @param e
	 */
	protected void handleTransformCreateException(String xslFileName,
			TransformCreateException e) {

	}

	/**
	 * Overridable hook called when a transform failed; does nothing by
	 * default.
	 * 
	 * @param xslFileName
	 * @param xmlDocument
	 * @param xmlTransaction
	 * @param e
	 * @throws TransformException
	 */
	protected void handleTransformException(String xslFileName,
			String xmlDocument, CalTransaction xmlTransaction,
			TransformException e) throws TransformException {

	}

	/**
	 * Returns the class name of the specified throwable, with the package
	 * exluded if the passed throwable is non-null; otherwise this method
	 * returns the string "log".
	 */
	protected String getThrowableName(Throwable e) {
		// Example: java.io.IOException gives "IOException"; a null throwable gives "log".
		if (e == null) {
			return "log";
		}
		String name = e.getClass().getName();
		int index = name.lastIndexOf('.');
		if (index >= 0) {
			return name.substring(index + 1);
		} else {
			return name;
		}
	}

	/**
	 * Return the last part of a (typically fully qualified file/entity) name.
	 */
	protected String getShortTransformName(String transformName) {
		if (transformName == null) {
			return "(null)";
		}
		if (transformName.length() == 0) {
			return "(empty)";
		}

		// Examples: "a/b/c.xsl" gives "c.xsl". "c.xsl" (no slash), "/c.xsl" (slash at index 0) and
		// "a/b/" (trailing slash) come back unchanged.
		int index = transformName.lastIndexOf('/');
		if (index <= 0) {
			return transformName;
		}
		index++;
		if (index >= transformName.length()) {
			return transformName;
		}
		String shortName = transformName.substring(index);
		return shortName;
	}

	private TransformInterface getTransform(String xslFileName)
			throws TransformCreateException {
		Object lock = null;
		// The map monitor is held only long enough to find or create the lock. The compile then
		// runs under the per-file lock, so one slow compile does not block other files.
		synchronized (s_xslLockMap) {
			lock = s_xslLockMap.get(xslFileName);
			if (lock == null) {
				lock = new Object();
				s_xslLockMap.put(xslFileName, lock);
			}
		}

		TransformInterface transform = null;
		synchronized (lock) {
			// here we check again if we need to compile because the map entry
			// might be null
			if (m_transformCache.get(xslFileName) != null
					&& m_transformCache.get(xslFileName).getTransformObject() != null) {
				return m_transformCache.get(xslFileName).getTransformObject();
			}
			// The compile has its own transaction. Its status is set to "0" only on success, but
			// it is completed either way.
			CalTransaction xmlTransaction = CalTransactionFactory
					.create("XSL_Compile");
			xmlTransaction.setName(getShortTransformName(xslFileName));
			try {
				transform = createTransformFromXslFile(xslFileName);
				xmlTransaction.setStatus("0");
			} finally {
				xmlTransaction.completed();
			}
			// The result is not stored here; callers put it in the cache.
			return transform;
		}
	}

	/**
	 * Creates the transformation.
	 * 
	 * @param xslFileName
	 * @return Java Transform implementation
	 * @throws TransformCreateException
	 */
	private TransformInterface createTransformFromXslFile(String xslFileName)
			throws TransformCreateException {
		// Null or empty names are rejected before any URL parsing.
		if (xslFileName == null || xslFileName.length() == 0) {
			throw new TransformCreateException(new Message(
					MessageId.TRANSFORM_NOT_LOADED, Args.with(xslFileName,
							"is null or empty")));
		}

		URL xslUrl = null;
		try {
			// try first as a URL, then as a local file
			try {
				// A string such as "file:/x.xsl" parses as a URL. A plain path such as "xsl/a.xsl"
				// throws MalformedURLException and is resolved as a file relative to the working
				// directory.
				xslUrl = new URL(xslFileName);
			} catch (MalformedURLException e1) {
				xslUrl = new File(xslFileName).toURL();
			}
		} catch (Exception e) {
			throw new TransformCreateException(new Message(
					MessageId.TRANSFORM_NOT_LOADED, Args.with(xslFileName, e
							.getMessage())), e);
		}

		return m_transformFactory.createTransformFromXslFile(xslUrl);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTranformName(String name) {
		// A null name is ignored and nothing is registered. Otherwise the components are
		// registered as "<name>Cache" and "<name>TransformStats".
		if (name != null) {
			m_name = name + "Cache";
			Registration.registerComponent(m_componentStatus);
			m_XsltComponentStatus.setName(name + "TransformStats");
			Registration.registerComponent(m_XsltComponentStatus);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCacheEnable(boolean value) {
		// Turning caching off stops new transforms from being stored; entries already cached are
		// still used.
		m_cacheEnabled = value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCacheEnabled() {
		return m_cacheEnabled;
	}

	private static String formatTime(long time) {
		return new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(new Date(time));
	}

	@Override
	public TransformFactoryTypeEnum getTransformType() {
		return m_transformFactory.getFactoryType();
	}
	
	private XslTransformComponentStatus createXsltComponentStatus() {
		return new XslTransformComponentStatus(m_name + "TransformStats");
	}
}
