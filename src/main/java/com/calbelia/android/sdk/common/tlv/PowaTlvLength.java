/*
 * Wraps a TLV length and parses one from a byte buffer: decodeLength reads the length field at an
 * offset, and getNumOfBytesToEncodedLength gives the field size a value implies.
 */
package com.calbelia.android.sdk.common.tlv;

import com.calbelia.android.sdk.common.utils.ArrayUtils;

import java.math.BigInteger;

/**
 * PowaTlv length class and constraints
 */
public class PowaTlvLength {

    public static final int MAX_SIZE_BYTES = 3;
    private final int value;

    public PowaTlvLength(int value) {
        this.value = value;
    }

    public static PowaTlvLength decodeLength(byte[] resp, int offset) {

        if (offset >= resp.length) {
            return null;
        }

        // -127 means the next byte, read unsigned, is the length; -126 means the next two bytes,
        // read as an unsigned big-endian number, are the length (for example -126, 0x01, 0x2C
        // gives 300); an offset past the end or too few bytes gives null.
        if (resp[offset] == -127) {
            if (offset + 1 >= resp.length) {
                return null;
            }
            int val = 0xFF & resp[offset + 1];
            return new PowaTlvLength(val);
        } else if (resp[offset] == -126) {
            if (offset + 2 >= resp.length) {
                return null;
            }
            byte[] array = ArrayUtils.subArray(resp, offset + 1, 2);
            int val = new BigInteger(1, array).intValue();
            return new PowaTlvLength(val);
        } else {
            // Any other byte is the length as a signed value, so negative bytes other than the two
            // markers give negative lengths.
            return new PowaTlvLength(resp[offset]);
        }

    }

    public int getNumOfBytesToEncodedLength() {

        if (value < 0x80) { // 0x80 = 1000 0000
            return 1;
        } else if (value <= 0xFF) { // 0xFF = 1111 1111
            return 2;
        } else {
            return 3;
        }
    }

    public int getValue() {
        return value;
    }

}
