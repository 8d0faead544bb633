package com.ebay.kernel.calwrapper;

import com.ebay.kernel.cal.ICalMessage;

/**
 * Cal writeMessage listener.
 *
 */
public interface CalWriteMsgListener {

    /**
     * When writing Cal message happen, this will handle the notification.
     * @param message
     *               Cal Message.
     */
    public void notifyMessage(ICalMessage message);
}
