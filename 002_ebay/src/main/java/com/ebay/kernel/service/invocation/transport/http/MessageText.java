/*
 * Holds the one INVALID_PARAMETER template, filled with the rejected name and value in that order.
 */
package com.ebay.kernel.service.invocation.transport.http;

import com.ebay.kernel.message.BaseMessageText;

public class MessageText extends BaseMessageText implements MessageId
{
   private static final Object[][] m_Contents = { { MessageId.INVALID_PARAMETER, "Invalid parameter: name = {0}, value = {1}" }, };

   public Object[][] getContents()
   {
      return m_Contents;
   }
}
