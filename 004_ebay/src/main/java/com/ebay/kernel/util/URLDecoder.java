package com.ebay.kernel.util;

import java.io.UnsupportedEncodingException;

public class URLDecoder { 
    /**
     * The platform encoding, used when no encoding is given.
     */
    static String defaultEncoding = "8859_1";

    static {
        // initialize the default encoding
        String platformEncoding = System.getProperty("file.encoding");
        // If file.encoding is missing or is Cp1252, 8859_1 is kept.
        if ((platformEncoding != null) && 
            !platformEncoding.equalsIgnoreCase("Cp1252")) {
            defaultEncoding = platformEncoding;
        }
    }
    /**
     * Decode a <code>content-type: application/x-www-form-urlencoded</code>
	 * string using the platform default encoding.
	 * Platform default encoding is retrieved using the System property 
	 * <code>file.encoding</code>. 
	 *
	 * @param	s  Encoded string.
	 * @return Decoded string
     */
    public static String decode(String s) { 
		// A null encoding returns the byte-level decoding with no re-decoding step.
		return decode(s, null);
	}
	
	/** 
	 * This implementation avoids synchronization overhead since it 
	 * uses StringBuilder and can't move on without completing the 
	 * decoding of the string. 
	 *
	 * @param   s		Encoded string.
	 * @param	offset	offset into s to start decoding from
	 * @param 	len		length of s to decode
	 * @return Decoded string 
	 */
	public static String decode(UnsynchronizedStringBuffer s, int offset, int len) {
		return decode(s, offset, len, null);
	}
	
    /** 
	 * Decode a <code>content-type: application/x-www-form-urlencoded</code>
	 * string using the specified encoding 
	 *
	 * @param	s  Encoded string.
	 * @param	encoding	 Encoding scheme name.
	 * @return Decoded string
	 */
	public static String decode(String s, String encoding) {
		if (s == null) {
			return null;
		}
		int length = s.length(); 
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {  
			char c = s.charAt(i);
			switch(c) {
			case '+':
				sb.append(' ');
				break;
			case '%':
				try {
					// Past the end, charAt throws StringIndexOutOfBoundsException, caught below,
					// so a trailing "%" or "%4" is kept literally. "%41" gives "A".
					int b1 = Character.digit(s.charAt(i + 1), 16);
					int b2 = Character.digit(s.charAt(i + 2), 16);
					// This break leaves the switch before i += 2, so only '%' is emitted and the
					// next chars are read again as ordinary text, e.g. "%zz" stays "%zz".
					if (b1 == -1 || b2 == -1) {
						sb.append('%');
						break;
					}					
					// convert hex digits to single char
					sb.append((char)((b1 << 4) | b2));
					// Skips the two hex digits just consumed.
					i += 2;							
				} catch (IndexOutOfBoundsException e) {
					sb.append('%');
				}
				break;
			default:
				sb.append(c);
				break;
			}			
		}
		String result=sb.toString();
        
		// Each %XX became one char in 0..255. The re-decode below turns those chars back into
		// the original bytes through 8859_1, which maps 0..255 one to one, then decodes them with
		// the requested encoding (the platform one when none is given).
		if (encoding==null) {
			encoding = defaultEncoding;
		}
		if (encoding.equals("8859_1")) {
			return result;
		}

		// An unsupported encoding keeps the byte-level result.
		try {
			// re-decode the bytes with the requested encoding
			result = new String(result.getBytes("8859_1"), encoding);
		} catch (UnsupportedEncodingException e) {
		}
		return result;
    }
        
	/** 
	 * This implementation avoids synchronization overhead since it 
	 * uses StringBuilder and can't move on without completing the 
	 * decoding of the string. 
	 *
	 * @param   str		Encoded string.
	 * @param	offset	offset into s to start decoding from
	 * @param 	len		length of s to decode
     * @param encoding encoding scheme name.
	 * @return Decoded string 
	 */
	public static String decode(UnsynchronizedStringBuffer str, int offset, int len, String encoding) {
		if (str==null)
			return null;
		
		// len becomes the exclusive end index: offset 3 and len 5 decode indexes 3 to 7.
		len += offset;
        StringBuilder sb = new StringBuilder(len);
        for (int i = offset; i < len; i++) {  
            char c = str.charAt(i);
            switch(c) {
            case '+':
                sb.append(' ');
                break;
            case '%':
            	try {
            		int b1 = Character.digit(str.charAt(i + 1), 16);
            	    int b2 = Character.digit(str.charAt(i + 2), 16);
            	    if (b1 == -1 || b2 == -1) {
            	    	sb.append('%');
            	    	break;
            	    }
            		// convert hex digits to single char
            		sb.append((char)((b1 << 4) | b2));
            		i += 2;				
            	} catch (IndexOutOfBoundsException e) {
            		sb.append('%');
            	}
            	break;
            default:
                sb.append(c);
                break;
            }			
        }
		String result=sb.toString();
		// decode the sb
		if (encoding==null) {
			encoding = defaultEncoding;
		}
		if (encoding.equals("8859_1")) {
			return result;
		}	
		try {
			result = new String(result.getBytes("8859_1"), encoding);
		} catch (UnsupportedEncodingException e) {
		}
		return result;
    }

}
