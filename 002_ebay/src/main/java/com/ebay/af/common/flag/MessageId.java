package com.ebay.af.common.flag;

import com.ebay.kernel.message.BaseMessageId;

/**
 * Message identifier constants for the flag message catalog.
 */
public interface MessageId extends BaseMessageId {
	/**
	 * Each ID is the package name plus a dot, e.g. "com.ebay.af.common.flag.NO_FLAG_DATA_FIELD".
	 */
	public static final String PACKAGE = MessageId.class.getPackage().getName() + ".";

	/** message of {0} field mapping in this method of this impl class or its overwitten sub impl class is not provided for the logical dataId in flag mask: {1} */
	public static final String NO_FLAG_DATA_FIELD = PACKAGE +"NO_FLAG_DATA_FIELD";
}
