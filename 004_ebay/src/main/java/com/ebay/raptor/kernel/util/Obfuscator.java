package com.ebay.raptor.kernel.util;

/**
 * Simple symmetric XOR obfuscation of text. This hides values from casual
 * readers only; it is NOT intended to prevent reverse-engineering in any way.
 */
public final class Obfuscator {
    
    /**
     * Keys applied in turn by character position: character 0 uses the first, character 4 uses the
     * first again.
     */
    private static int[] s_xors = {0x01, 0x02, 0x03, 0x04};

    private Obfuscator() { }

    /**
     * Encrypt and/or decrypt the input. The transformation is symmetric, so
     * applying it twice returns the original text.
     * 
     * @param text the text to encrypt/decrypt
     * @return transformed text.
     */
    public static String encrypt(final String text) {
        // A null text throws NullPointerException here.
        final char[] chars = text.toCharArray();
        
        for (int i = 0; i < chars.length; i++) {
            final int target = (int) chars[i];
            // Each char is XORed with a key below 4, so it stays a valid char, and applying the
            // same key twice restores it.
            final int value = target ^ s_xors[i % 4];
            chars[i] = (char) value;
        }
        
        return new String(chars);
    }
    
    /**
     * Decrypt the input.
     * 
     * @param text text to decrypt.
     * @return decrypted text.
     * @see #encrypt(String)
     */
    public static String decrypt(String text) { return encrypt(text); }
}
