package com.calbelia.android.sdk.common.tlv;

import com.calbelia.android.sdk.common.utils.ArrayUtils;

import java.util.Arrays;

/**
 * Utilities implementation for TLV
 */
public class TlvUtils {

	/**
	 * Returns the first TLV whose tag equals tagClass, or null when none matches or the data is
	 * malformed.
	 */
	public static PowaTlv getTlv(byte[] tagClass, byte[] data) {

		int offset = 0;
		int len = data.length;
		while (offset < len) {
			byte[] dataTag = new byte[]{data[offset]};
			// Low five bits all set mark a two-byte tag, which is compared as this byte plus the
			// next byte.
			if ((dataTag[0] & 0x1F) == 0x1F) {
				if (offset + 1 >= len) {
					return null;
				}
				dataTag = new byte[]{data[offset], data[offset + 1]};
				offset++;
			}
			PowaTlvLength powaTlvLength = PowaTlvLength.decodeLength(data, offset + 1);
			if (powaTlvLength == null || powaTlvLength.getValue() < 0) {
				return null;
			}
			offset = offset + 1 + powaTlvLength.getNumOfBytesToEncodedLength();
			// Checked before subArray, which would return an empty array instead of failing on a
			// short buffer.
			if (powaTlvLength.getValue() > len - offset) {
				return null;
			}
			if (Arrays.equals(tagClass, dataTag)) {
				byte[] tlvValue = ArrayUtils.subArray(data, offset, powaTlvLength.getValue());
				return new PowaTlv(dataTag, powaTlvLength, tlvValue);
			}
			offset += powaTlvLength.getValue();
		}
		return null;
	}
}
