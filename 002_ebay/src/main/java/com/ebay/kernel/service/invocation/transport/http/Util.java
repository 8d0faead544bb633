package com.ebay.kernel.service.invocation.transport.http;

/**
 * Helpers of the HTTP transport.
 */
public final class Util
{
   /** Characters that make a header parameter value need quoting (RFC 2616 separators). */
   private static final String SEPARATORS = "()<>@,;:\\\"/[]?={} \t";

   private Util()
   {
   }

   /**
    * @return the first newSize bytes of src, in an array of exactly that size (src itself when
    * it already has that size)
    */
   public static byte[] resizeArray(byte[] src, int newSize)
   {
      // Returns src itself, not a copy, so a caller that changes the result also changes src.
      if (src.length == newSize)
      {
         return src;
      }
      byte[] result = new byte[newSize];
      // When growing, the added bytes stay zero; e.g. 3 bytes resized to 5 end with two zero
      // bytes.
      System.arraycopy(src, 0, result, 0, Math.min(src.length, newSize));
      return result;
   }

   /**
    * @return true when the value is empty or holds a separator or control character, so it must
    * be sent as a quoted string
    */
   public static boolean needsQuoting(String value)
   {
      // An empty token is not allowed, so an empty value goes out as a quoted empty string.
      if (value.length() == 0)
      {
         return true;
      }
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         // Below 32 are the control characters; 127 and above covers DEL and every non-ASCII
         // character.
         if (c < 32 || c >= 127 || SEPARATORS.indexOf(c) >= 0)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Escapes with a backslash every character of the value that is in specials.
    *
    * @param specials the characters to escape, e.g. "\\\"" for backslash and double quote
    */
   public static String quoteString(String value, String specials)
   {
      StringBuilder sb = null;
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         if (specials.indexOf(c) >= 0)
         {
            if (sb == null)
            {
               // The builder is made only at the first special character, so a value without one
               // comes back as the same object. The 8 leaves room for a few backslashes.
               sb = new StringBuilder(value.length() + 8);
               sb.append(value, 0, i);
            }
            sb.append('\\');
         }
         if (sb != null)
         {
            sb.append(c);
         }
      }
      return sb == null ? value : sb.toString();
   }
}
