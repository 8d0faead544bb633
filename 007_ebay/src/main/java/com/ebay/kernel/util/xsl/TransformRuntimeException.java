package com.ebay.kernel.util.xsl;

import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.message.Message;

/**
 * Unchecked exception for a transform that cannot be run at all, such as a compiled
 * stylesheet from which no Transformer can be made. Retrying the same transform would
 * fail again, so it is not reported as a TransformException.
 */
public class TransformRuntimeException extends BaseRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the localized message, with an id from MessageId
	 */
	public TransformRuntimeException(Message message) {
		// Unchecked, so callers need no throws clause; the text comes from the Message and its
		// MessageId.
		super(message);
	}
}
