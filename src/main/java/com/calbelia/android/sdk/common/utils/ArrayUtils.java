/*
 * Static helpers that join arrays end to end and copy a range out of a byte array.
 */
package com.calbelia.android.sdk.common.utils;

import java.util.Arrays;

/**
 * Utility class for Array processing.
 */
public final class ArrayUtils {

    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static byte[] concatAll(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        // The copy has the full length with a zeroed tail, which the loop fills in argument order;
        // for example {1,2}, {3}, {} gives {1,2,3}.
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static byte[] subArray(byte[] array, int start, int length) {
        // Out-of-range requests return an empty array rather than throwing. Comparing against
        // array.length - start avoids the int overflow that start + length could cause. Example:
        // an array of 5 with start 3 and length 3 is rejected, since 3 > 2.
        if (start < 0 || length < 0 || start > array.length || length > array.length - start)
            return new byte[0];
        byte[] byteArray = new byte[length];
        for (int i = 0; i < length; i++) {
            byteArray[i] = array[start + i];
        }
        return byteArray;
    }

}
