package com.veltaZo.ePNMobile.base.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

/**
 * Growable byte buffer that devices and printers build their commands in and collect their replies
 * in. Text goes in and out in the platform charset. Framed reader commands end with an LRC byte and
 * start with a two-byte length: body, then addLRCForEMV(), then prependLength().
 */
public class SerialMessage {
	private byte[] myBytes;
	private int iLength;

	public SerialMessage() {
		myBytes = new byte[32];
		iLength = 0;
	}

	/**
	 * An empty message. Callers pass false; the flag does not change the bytes.
	 */
	public SerialMessage(boolean bUnused) {
		this();
	}

	public SerialMessage(byte[] bytes) {
		myBytes = Arrays.copyOf(bytes, Math.max(bytes.length, 32));
		iLength = bytes.length;
	}

	public SerialMessage(String text) {
		this(text.getBytes());
	}

	public SerialMessage(SerialMessage other) {
		this(other.getBytes());
	}

	public int length() {
		return iLength;
	}

	/** A copy of the bytes */
	public byte[] getBytes() {
		return Arrays.copyOf(myBytes, iLength);
	}

	public byte getByte(int index) {
		if (index < 0 || index >= iLength) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return myBytes[index];
	}

	public void setByte(int index, byte value) {
		if (index < 0 || index >= iLength) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		myBytes[index] = value;
	}

	/**
	 * len bytes from start. A range running past the end is filled with zeros.
	 */
	public byte[] getByteSubset(int start, int len) {
		return Arrays.copyOfRange(getBytes(), start, start + len);
	}

	public void appendByte(byte value) {
		ensureRoom(1);
		myBytes[iLength++] = value;
	}

	public void appendBytes(byte[] bytes) {
		appendBytes(bytes, 0);
	}

	/** Appends bytes from index start to the end of the array */
	public void appendBytes(byte[] bytes, int start) {
		int count = bytes.length - start;
		ensureRoom(count);
		System.arraycopy(bytes, start, myBytes, iLength, count);
		iLength += count;
	}

	public void appendString(String text) {
		appendBytes(text.getBytes());
	}

	/** Copies the other message's bytes; the two stay independent */
	public void appendMessage(SerialMessage other) {
		appendBytes(other.getBytes());
	}

	public void clearMessage() {
		iLength = 0;
	}

	/** Positions of every occurrence of the byte, in order */
	public Integer[] matches(byte value) {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < iLength; i++) {
			if (myBytes[i] == value) {
				positions.add(Integer.valueOf(i));
			}
		}
		return positions.toArray(new Integer[positions.size()]);
	}

	public int countChar(byte value) {
		return matches(value).length;
	}

	/** Upper-case hex, two digits per byte, no separators: {0x00, 0x1F} gives "001F" */
	public String toHexString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iLength; i++) {
			sb.append(String.format("%02X", myBytes[i] & 0xFF));
		}
		return sb.toString();
	}

	/** Same form as toHexString, over every byte of the message */
	public String toAllHexString() {
		return toHexString();
	}

	/**
	 * Reads the message's bytes as one unsigned big-endian number through their hex form:
	 * {0x00, 0x0A} gives 10. Used for the two-byte length at the front of a reader frame.
	 */
	public static Integer toUnsignedInt(SerialMessage m) {
		return Integer.valueOf(m.toAllHexString(), 16);
	}

	/** Appends the LRC: the XOR of every byte so far */
	public void addLRCForEMV() {
		byte lrc = 0;
		for (int i = 0; i < iLength; i++) {
			lrc ^= myBytes[i];
		}
		appendByte(lrc);
	}

	/** Puts the current length, as two big-endian bytes, in front of the message */
	public void prependLength() {
		byte[] body = getBytes();
		clearMessage();
		appendByte((byte) ((body.length >> 8) & 0xFF));
		appendByte((byte) (body.length & 0xFF));
		appendBytes(body);
	}

	public String toBase64() {
		return Base64.getEncoder().encodeToString(getBytes());
	}

	public static byte[] fromBase64(String text) {
		return Base64.getDecoder().decode(text);
	}

	@Override
	public String toString() {
		return new String(myBytes, 0, iLength);
	}

	private void ensureRoom(int count) {
		if (iLength + count > myBytes.length) {
			myBytes = Arrays.copyOf(myBytes, Math.max(myBytes.length * 2, iLength + count));
		}
	}
}
