package com.ebay.kernel.util.xsl;

/**
 * An XSL transform engine: applies XSL stylesheets, named by file path or URL, to XML
 * documents, keeping the compiled stylesheets in a cache.
 *
 * @see BaseTransformEngine
 */
public interface XslTransformEngine {

	/**
	 * @param xslFile the file path or URL of the xsl (or the key of an xsl string)
	 * @return true if the compiled transform is currently in the cache
	 */
	boolean hasTransform(String xslFile);

	/**
	 * Takes the compiled transform out of the cache; the next use compiles it again.
	 */
	void deleteTransform(String xslFile);

	/**
	 * Compiles the xsl text and caches it under the given key.
	 *
	 * @param xslFile the key; also the system id against which relative includes resolve
	 * @param xslString the xsl text
	 * @throws TransformCreateException if the xsl cannot be compiled
	 */
	void addTransformToCacheFromXslString(String xslFile, String xslString) throws TransformCreateException;

	/**
	 * Compiles the xsl file and caches it.
	 *
	 * @throws TransformCreateException if the xsl cannot be loaded or compiled
	 */
	void addTransformToCache(String xslFile) throws TransformCreateException;

	/**
	 * Empties the cache and resets its usage statistics.
	 */
	void clearCache();

	/**
	 * @return the number of compiled transforms currently held in the cache
	 */
	int getNumberInCache();

	/**
	 * Applies the xsl files one after the other, each to the output of the one before.
	 *
	 * @return the output of the last transform
	 * @throws TransformException if any transform fails
	 */
	String transform(String xslFiles[], String xmlStr) throws TransformException;

	/**
	 * Applies the xsl, compiling and caching it on first use.
	 *
	 * @return the transformed document
	 * @throws TransformException if the xsl cannot be compiled or the transform fails
	 */
	String transform(String xslFileName, String xmlDocument) throws TransformException;

	/**
	 * Names the engine, and registers its cache and statistics status pages under that name.
	 */
	void setTranformName(String name);

	/**
	 * Turns the storing of newly compiled transforms on or off.
	 */
	void setCacheEnable(boolean value);

	/**
	 * True while newly compiled transforms are stored in the cache, as set by
	 * setCacheEnable(boolean).
	 */
	boolean isCacheEnabled();

	/**
	 * @return the type of the factory that compiles the transforms
	 */
	TransformFactoryTypeEnum getTransformType();
}
