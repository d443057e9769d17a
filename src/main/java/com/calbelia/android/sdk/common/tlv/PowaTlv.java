/*
 * Holds one tag-length-value item as raw tag bytes, a PowaTlvLength and raw value bytes. equals
 * and hashCode both use the tag content, the length's integer value and the data content, so equal
 * items hash alike.
 */
package com.calbelia.android.sdk.common.tlv;

import java.util.Arrays;

/**
 * Generic implementation of TLV
 */
public class PowaTlv {

    private final byte[] tag;
    private final PowaTlvLength len;
    private final byte[] data;

    /**
     * The arrays are kept as passed, not copied here, so changing them later changes this item's
     * equality and hash.
     */
    public PowaTlv(byte[] tag, PowaTlvLength len, byte[] data) {
        this.tag = tag;
        this.len = len;
        this.data = data;
    }

    public byte[] getTag() {
        return tag;
    }

    public PowaTlvLength getLen() {
        return len;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {

        if (o instanceof PowaTlv) {
            PowaTlv that = (PowaTlv) o;
            return Arrays.equals(tag, that.getTag()) && len.getValue() == that.getLen().getValue() && Arrays.equals(data, that.getData());

        }
        return false;
    }

    @Override
    public int hashCode() {
        int hashcode = 17;
        for (byte b : tag) {
            hashcode = hashcode * 31 + b;
        }
        hashcode = hashcode * 31 + len.getValue();
        for (byte b : data) {
            hashcode = hashcode * 31 + b;
        }
        return hashcode;
    }
}
