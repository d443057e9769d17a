/*
 * Static helpers for converting between bytes, strings and two-character hex text. getHexFromByte,
 * getByteFromHex, getStringFromHex and getHexFromString build on the digit mappers getHexDigit and
 * getIntegerFromHexDigit. getHexBytesFromByte and getHexFromStringLarge build on getHexByte
 * instead. hexToString parses with Integer.parseInt and decodes as UTF-8. String-to-byte steps
 * without a named charset use the platform default.
 */
package com.veltaZo.ePNMobile.base.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class HexString {

    public static String getHexFromByte(byte b) {
        String highNibble,  lowNibble;
        // The mask keeps the high nibble as 0..240, so a negative byte is fine: (byte)-1 gives
        // 240/16=15 and 15, i.e. "FF".
        highNibble=getHexDigit((b &0xF0)/16);
        lowNibble=getHexDigit(b & 0x0F);
        return highNibble + lowNibble;
    }

    public static byte getByteFromHex(String hex) {
        int nibble1,nibble2;
        // Only the first two characters are read, and either letter case is accepted.
        nibble1=getIntegerFromHexDigit(hex.substring(0,1));
        nibble2=getIntegerFromHexDigit(hex.substring(1,2));
        return (byte)(((nibble1 & 0x0F)*16)|(nibble2 & 0x0F));
    }

     public static  String getStringFromHex(final String hexStr){
        int hexLength=hexStr.length();
        // Expects an even length; each pair of characters becomes one byte, written in order.
        int nBytes=hexLength/2;
        byte[] barray=new byte[nBytes];
        int i=0,ix=0;
        while(i<hexLength){
            // One byte
            barray[ix]=getByteFromHex(hexStr.substring(i,i+2));
            i+=2;
            ix+=1;
        }
        // Bytes are turned into text with the platform default charset, mirroring getBytes in
        // getHexFromString.
        return new String(barray);
    }

    public static String getHexFromString(final String msg){
        byte[] bmsg=msg.getBytes();
        StringBuilder sb=new StringBuilder(bmsg.length);
        for(byte b:bmsg) sb.append(getHexFromByte(b));
        return sb.toString();
    }

	public static String hexToString(String hex) {
		ByteBuffer buff = ByteBuffer.allocate(hex.length() / 2);
		for (int i = 0; i < hex.length(); i += 2) {
			// A "00" pair ends the text, so in "414200FF" only the first two pairs are decoded.
			if (hex.substring(i, i + 2).equalsIgnoreCase("00")) {
				break;
			}
			buff.put((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		// Flip limits decoding to the bytes actually put, since the buffer was sized for the whole
		// input.
		buff.flip();
		Charset cs = Charset.forName("UTF-8");
		CharBuffer cb = cs.decode(buff);
		return cb.toString();
	}

	public static byte getHexByte(int hexBit) {
		switch (hexBit) {
            case 0:
                return 48;
            case 1:
                return 49;
            case 2:
                return 50;
            case 3:
                return 51;
            case 4:
                return 52;
            case 5:
                return 53;
            case 6:
                return 54;
            case 7:
                return 55;
            case 8:
                return 56;
            case 9:
                return 57;
            case 10: return 65;
            case 11: return 66;
            case 12: return 67;
            case 13: return 68;
            case 14: return 69;
            case 15: return 70;
            // Values outside 0..15 fall back to the same byte as 0.
            default: return 48;
        }
	}

	public static String getHexDigit(int hexBit) {
		switch (hexBit) {
		case 0:
			return "0";
		case 1:
			return "1";
		case 2:
			return "2";
		case 3:
			return "3";
		case 4:
			return "4";
		case 5:
			return "5";
		case 6:
			return "6";
		case 7:
			return "7";
		case 8:
			return "8";
		case 9:
			return "9";
		case 10:
			return "A";
		case 11:
			return "B";
		case 12:
			return "C";
		case 13:
			return "D";
		case 14:
			return "E";
		case 15:
			return "F";
		default:
			// Values outside 0..15 fall back to "0".
			return "0";
		}
	}

    public static int getIntegerFromHexDigit(String hexDigit){
        String digit=hexDigit.toUpperCase();
        if(digit.equals("0")) return 0;
        if(digit.equals("1")) return 1;
        if(digit.equals("2")) return 2;
        if(digit.equals("3")) return 3;
        if(digit.equals("4")) return 4;
        if(digit.equals("5")) return 5;
        if(digit.equals("6")) return 6;
        if(digit.equals("7")) return 7;
        if(digit.equals("8")) return 8;
        if(digit.equals("9")) return 9;
        if(digit.equals("A")) return 10;
        if(digit.equals("B")) return 11;
        if(digit.equals("C")) return 12;
        if(digit.equals("D")) return 13;
        if(digit.equals("E")) return 14;
        if(digit.equals("F")) return 15;
        // Any unrecognised character reads as 0 rather than failing.
        return 0;
    }

	/** Returns the low nibble digit at index 0 and the high nibble digit at index 1 */
	public static byte[] getHexBytesFromByte(byte b) {
		byte[] rv = new byte[2];
		int highNibble, lowNibble;
		highNibble = (b & 0xF0) / 16;
		lowNibble = b & 0x0F;
		rv[1] = getHexByte(highNibble);
		rv[0] = getHexByte(lowNibble);
		return rv;
	}

	public static String getHexFromStringLarge(String msg) {
		byte[] bmsg = msg.getBytes();
		int slen = bmsg.length;
		// Two output bytes per input byte.
		byte[] barrayHex = new byte[slen * 2];
		int ix = 0;
		byte[] bhArr;
		for (int i = 0; i < slen; i++) {
			bhArr = getHexBytesFromByte(bmsg[i]);
			// Index 1 is written first, so each high nibble precedes its low nibble, the same
			// order as getHexFromString.
			barrayHex[ix++] = bhArr[1];
			barrayHex[ix++] = bhArr[0];
		}
		return new String(barrayHex);
	}
}
