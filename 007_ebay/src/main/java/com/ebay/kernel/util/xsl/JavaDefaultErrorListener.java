package com.ebay.kernel.util.xsl;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * The ErrorListener given to the JAXP TransformerFactory and to every Transformer made by
 * the Java transforms, so that stylesheet problems go to the kernel log instead of
 * standard error.
 * <ul>
 * <li>Warnings are logged at WARN, and processing continues.</li>
 * <li>Recoverable errors are logged at ERROR, and processing continues as the processor
 * allows.</li>
 * <li>Fatal errors are rethrown, which ends the compile or the transform with a
 * TransformerException.</li>
 * </ul>
 * The listener keeps no state, so one instance is shared.
 */
public final class JavaDefaultErrorListener implements ErrorListener {

	private static final Logger s_logger = Logger.getInstance(JavaDefaultErrorListener.class);

	private static final JavaDefaultErrorListener s_instance = new JavaDefaultErrorListener();

	/**
	 * Private, so getInstance() hands out the only instance.
	 */
	private JavaDefaultErrorListener() {
	}

	/**
	 * @return the shared listener
	 */
	public static JavaDefaultErrorListener getInstance() {
		return s_instance;
	}

	public void warning(TransformerException exception) throws TransformerException {
		// getMessageAndLocation adds the stylesheet line and column when they are known.
		s_logger.log(LogLevel.WARN, "XSL warning: " + exception.getMessageAndLocation());
	}

	public void error(TransformerException exception) throws TransformerException {
		s_logger.log(LogLevel.ERROR, "XSL error: " + exception.getMessageAndLocation());
	}

	public void fatalError(TransformerException exception) throws TransformerException {
		// Not logged here: the thrown exception ends the compile or transform and reaches its
		// caller.
		throw exception;
	}
}
