package com.symevan.utils;

/**
 * Hex text helpers for the audio frames.
 */
public final class StringUtils
{
	/**
	 * Each hex digit becomes four binary digits, most significant first: "a5" gives "10100101".
	 * A character that is not a hex digit throws NumberFormatException.
	 */
	public static String convertHexToBinary(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length(); i++) {
			String bits = Integer.toBinaryString(Integer.parseInt(hex.substring(i, i + 1), 16));
			for (int pad = bits.length(); pad < 4; pad++) {
				sb.append('0');
			}
			sb.append(bits);
		}
		return sb.toString();
	}
}
