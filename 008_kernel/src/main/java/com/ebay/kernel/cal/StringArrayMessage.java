package com.ebay.kernel.cal;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * A ICalMessage that is essentially a wrapper for an array of CharSequences.
 *
 * <p><strong>Note:</strong>
 * While using this class you must assume that there will be object
 * creation proprtional to the number of elements in the data.
 * Thus it is inappropriate in situations where permenant heap
 * fragmentation is a concern.
 * Additionally, the interface does not safegurad the array against
 * modification, thus behavior in put*() and size() is undefined when the
 * array is modified.   The expected sequence is:<pre>
    CharSequence[] data = new CharSequence[] { "in the mood ", "for 33!" };
    ICalMessage m = new StringArrayMessage(data);

    // send the message
</pre>
 *
 */
public class StringArrayMessage implements ICalMessage {

   /**
    * The array is kept as passed, not copied, so changes the caller makes later show up in both
    * putInBuffer methods.
    */
   final CharSequence[] m_items;
   final int m_length;
   
   public StringArrayMessage (CharSequence... items) {
      m_items = items;
      int len = 0;
      // A null element throws NullPointerException here. The size is fixed now, so later edits to
      // the array are not reflected in size().
      for (CharSequence item: items)
         len += item.length();
      m_length = len;
   }


   // @see ICalMessage#putInBuffer(ByteBuffer, CharsetEncoder)
   @Override
   public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder) {
      for (CharSequence item: m_items) {
         // Each element is encoded with endOfInput true, so any chars left over are not carried
         // into the next element.
         CoderResult result = encoder.encode(CharBuffer.wrap(item), buf, true);
         // On overflow the remaining elements are dropped. The buffer keeps whatever part of the
         // message fit.
         if(CoderResult.OVERFLOW.equals(result)) {
            break;
         }
      }
      encoder.flush(buf);
   }


   // @see ICalMessage#putInBuffer(StringBuilder)
   @Override
   public void putInBuffer(StringBuilder buf) {
      for (CharSequence item: m_items) {
         buf.append(item);
      }
   }


   @Override
   public String toString() {
      // size() counts chars, which gives the exact builder capacity for the joined text.
      StringBuilder buf = new StringBuilder(size());
      putInBuffer(buf);
      String str = buf.toString();
      return str;
   }

   // @see ICalMessage#messageType()
   @Override
   public String messageType() {
      return null;
   }

   // @see ICalMessage#messageClass()
   @Override
   public String messageClass() {
      return null;
   }

   // @see ICalMessage#size()
   @Override
   public int size() {
      return m_length;
   }
}
