package com.ebay.kernel.collection;

import com.ebay.kernel.message.BaseMessageId;

/** Message ids used by the collection package.
 */

public interface MessageId
	extends BaseMessageId
{
	/** The class/package prefix for all ids. */
	public final static String PACKAGE = MessageId.class.getPackage().getName()+".";

	/** Collection specific resource bundle error: reflected method failed. */
	public final static String REFLECTED_METHOD_FAILED = PACKAGE + "ReflectedMethodFailed";
}
