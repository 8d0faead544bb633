package com.ebay.kernel.service.invocation.transport.http;

/**
 * A name and its value, e.g. an HTTP header or a request parameter. The value may be null.
 */
public final class NVPair
{
   private final String m_name;
   private final String m_value;

   /**
    * Neither argument is checked, so the name may be null as well as the value.
    */
   public NVPair(String name, String value)
   {
      m_name = name;
      m_value = value;
   }

   public String getName()
   {
      return m_name;
   }

   public String getValue()
   {
      return m_value;
   }

   /**
    * A null value prints as "null", e.g. "Accept: null".
    */
   public String toString()
   {
      return m_name + ": " + m_value;
   }
}
