package com.ebay.kernel.gc;

import com.ebay.kernel.message.BaseMessageId;

/**
 * Message IDs used by the garbage collection trigger. The texts are in
 * {@link MessageText}.
 */
public interface MessageId extends BaseMessageId
{
    /**
     * Each ID is the package name plus a dot plus a short name, e.g. "com.ebay.kernel.gc.GcBegin".
     */
    String PACKAGE = MessageId.class.getPackage().getName() + ".";
    String GC_BEGIN = PACKAGE + "GcBegin";
    String GC_END = PACKAGE + "GcEnd";
}
