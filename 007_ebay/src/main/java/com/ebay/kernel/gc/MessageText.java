package com.ebay.kernel.gc;

import com.ebay.kernel.message.BaseMessageText;

/**
 * Provides a Message Text for each MessageId in {@link com.ebay.kernel.gc.MessageId}
 */
public class MessageText extends BaseMessageText {

    /**
     * Each row pairs a MessageId with its text. {0} is replaced by the first argument of the
     * Message.
     */
    private static final Object[][] m_Contents = {
       {MessageId.GC_BEGIN, "{0}: GcTime changed, garbage collection begins."}
      ,{MessageId.GC_END, "{0}: garbage collection done."}
    };

    /**
    * Provides the MessageId/MessageText key/value pairs.
    */
    @Override
    public Object[][] getContents() {
        return m_Contents;
    }
}
