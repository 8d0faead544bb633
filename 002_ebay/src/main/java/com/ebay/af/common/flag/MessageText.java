/*
 * Supplies the flag catalog's message table: getContents returns rows pairing each MessageId key
 * with its text pattern, which holds {0} and {1} placeholders.
 */
package com.ebay.af.common.flag;

import com.ebay.kernel.message.BaseMessageText;

/**
 * Message text definitions for the flag message catalog.
 */
public class MessageText extends BaseMessageText {

	public Object[][] getContents() { return m_Contents; }

	static private final Object[][] m_Contents =  { 

			{ MessageId.NO_FLAG_DATA_FIELD,
				"{0} field mapping in this method of this impl class or its overwitten sub impl class is not provided for the logical dataId in flag mask: {1}" },

	};
}
