package brarolin.utils;

import brarolin.exception.TlvException;
import brarolin.iso7816emv.EmvTags;

import java.util.Arrays;

/**
 * BER-TLV reading
 */
public final class TlvUtil {

	/**
	 * Returns the value of the first item with this tag, looking inside constructed items (first
	 * tag byte has bit 0x20) depth first, or null when the tag is absent. 00 and FF bytes between
	 * items are padding. Throws TlvException when an item runs past the end of the data.
	 */
	public static byte[] getValue(final byte[] data, final EmvTags.Tag tag) {
		return getValue(data, 0, data.length, tag.getTagBytes());
	}

	private static byte[] getValue(final byte[] data, int pos, final int end, final byte[] tagBytes) {
		while (pos < end) {
			if (data[pos] == 0x00 || data[pos] == (byte) 0xFF) {
				pos++;
				continue;
			}
			// tag: when the low five bits are all set, more bytes follow up to one without bit 8
			int tagStart = pos;
			if ((data[pos++] & 0x1F) == 0x1F) {
				while (pos < end && (data[pos++] & 0x80) != 0) {
				}
			}
			int tagEnd = pos;
			if (pos >= end) {
				throw new TlvException("No length after tag at " + tagStart);
			}
			// length: short form, or 81/82/83 followed by that many length bytes
			int length = data[pos++] & 0xFF;
			if (length > 0x80) {
				int count = length & 0x7F;
				if (count > end - pos) {
					throw new TlvException("Length of tag at " + tagStart + " runs past the data");
				}
				length = 0;
				for (int i = 0; i < count; i++) {
					length = (length << 8) | (data[pos++] & 0xFF);
				}
			}
			if (length < 0 || length > end - pos) {
				throw new TlvException("Value of tag at " + tagStart + " runs past the data");
			}
			if (Arrays.equals(Arrays.copyOfRange(data, tagStart, tagEnd), tagBytes)) {
				return Arrays.copyOfRange(data, pos, pos + length);
			}
			if ((data[tagStart] & 0x20) != 0) {
				byte[] value = getValue(data, pos, pos + length, tagBytes);
				if (value != null) {
					return value;
				}
			}
			pos += length;
		}
		return null;
	}

	private TlvUtil() {
	}
}
