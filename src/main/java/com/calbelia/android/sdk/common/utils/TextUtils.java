package com.calbelia.android.sdk.common.utils;

import java.io.UnsupportedEncodingException;

/**
 * Utility class for Text processing
 */
public final class TextUtils {

    /**
     * Encodes a text as Shift_JIS, falling back to the platform default charset if Shift_JIS is not supported.
     *
     * @param text unicodeText
     * @return encoded text
     */
    public static byte[] createShiftJIS(String text) {
        byte[] bytes;
        try {
            // Without Shift_JIS the bytes come from the platform charset and may differ between
            // devices.
            bytes = text.getBytes("Shift_JIS");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        return bytes;
    }
}
