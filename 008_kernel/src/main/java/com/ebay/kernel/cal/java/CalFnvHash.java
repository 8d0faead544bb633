package com.ebay.kernel.cal.java;

/**
 * FNV-1 hash, 32 bit, used to give SQL statements their CAL id.
 */
public final class CalFnvHash {

    private static final long FNV_32_OFFSET_BASIS = 0x811C9DC5L;
    private static final long FNV_32_PRIME = 0x01000193L;
    private static final long MASK_32 = 0xFFFFFFFFL;

    private CalFnvHash() {
    }

    /**
     * @param bytes the bytes to hash
     * @return the 32 bit FNV-1 hash as a non-negative long (0 .. 2^32-1)
     */
    public static long fnv32HashCode(byte[] bytes) {
        // An empty array hashes to the offset basis 0x811C9DC5.
        long hash = FNV_32_OFFSET_BASIS;
        for (int i = 0; i < bytes.length; i++) {
            // Multiply then XOR is FNV-1. The product stays below 2^57, so the long cannot
            // overflow.
            hash = (hash * FNV_32_PRIME) & MASK_32;
            hash ^= (bytes[i] & 0xFF);
        }
        return hash;
    }
}
