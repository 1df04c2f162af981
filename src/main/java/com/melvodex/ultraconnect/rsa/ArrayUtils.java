package com.melvodex.ultraconnect.rsa;

import java.util.Arrays;

/**
 * Byte array helpers for the RSA exchange.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Bytes from startIndexInclusive up to endIndexExclusive; indexes are clamped to the array,
     * and an empty range gives an empty array (a null array gives null).
     */
    public static byte[] subarray(byte[] array, int startIndexInclusive, int endIndexExclusive) {
        if (array == null) {
            return null;
        }
        int start = Math.max(0, startIndexInclusive);
        int end = Math.min(array.length, endIndexExclusive);
        return end <= start ? new byte[0] : Arrays.copyOfRange(array, start, end);
    }
}
