package com.veltaZo.ePNMobile.base.util;

import java.math.BigDecimal;
import java.math.BigInteger;

public class BCDUtils {

	/**
	 * Packs the integer part of n as BCD, two digits per byte, most significant byte first.
	 * Example: 12345 becomes {0x01, 0x23, 0x45}. Zero or negative n gives an empty array, and
	 * fraction digits are dropped by byteValue.
	 */
	public static byte[] BigDecToBCDArray(BigDecimal n){
		
		int nDigits ;
		int nBytes ;
        int nEven;
        byte d;
        byte[] B;
        
        BigInteger bi =n.toBigInteger();
        // Start counting digits from zero
        nDigits = 0; 
        // Count how many digits we have
        while (bi.compareTo(BigInteger.ZERO)>0) {
                bi = bi.divide(BigInteger.TEN);
                nDigits++;
        }
      
        nEven = nDigits %2;
        // Do we have an even number of digits?
       
        if (nEven == 0) {
                // Yes, this is what we want - two digits per byte
                nBytes = nDigits / 2;
        }else{
                // Nope, add an extra digit to the left or the integer part
                // In other words, one byte for just one digit.
                nBytes = (nDigits + 1) / 2;
        }
        		B = new byte[nBytes];
        		
                BigDecimal o = n;
              
                for(int i=0; i<nDigits; i++){
                	d= o.remainder(BigDecimal.TEN).byteValue();
                		// With an odd digit count, the last (most significant) digit sits alone in
                		// the low nibble, leaving a zero high nibble.
                		if( i==nDigits-1 && nEven!=0 ){
                			//first digit with a 1-zero on the left
                			B[i/2]=d;
                		}else{
                			// Even positions fill the low nibble and odd positions the high
                			// nibble. Digits arrive least significant first, so the bytes are
                			// reversed afterwards.
                			if( i%2 == 0 ){
                				B[i/2]=d;
                			}else{
                				B[i/2] |= d << 4;  
                			}
                		}
              
                        o = o.divide(BigDecimal.TEN);
                }
			/*
				 Reversing the elements in the array.
			*/
			byte temp;
                for(int j=0;j<nBytes/2;j++){
                	temp=B[j];
                	B[j]=B[nBytes-j-1];
                	B[nBytes-j-1]=temp;
                }
                return B;	
        }

	/*
	 * Convert BCD format to String
	 * 
	 * @param b, BCD value in 8 bits
	 * @return String
	 */
	public static String BCDtoString(byte b){
		
		StringBuffer s =  new StringBuffer();
		byte high;
		byte low;
 
         high = (byte)(b & 0xf0);       //  AND 11110000
         // The byte is promoted to int with sign extension before the shift, so the mask below is
         // needed. For example, 0x93 would otherwise give -7 instead of 9.
         high >>>= (byte) 4;            //  right shift 4
         high = (byte) (high & 0x0f);   // AND 00001111
         low = (byte)(b & 0x0f);        // AND 00001111
        
         // Each nibble is appended as its decimal value, so nibbles above 9 give two characters.
         // For example, 0xAB gives "1011".
         s.append(high).append(low);
         
         return s.toString();
	}
	
	
	/*
	 * Convert BCD byte array  to String
	 * 
	 * @param b[], BCD array
	 * @return String
	 */
	 public static String BCDtoString(byte[] b){
	        StringBuffer s = new StringBuffer();

	        
	        for(int i = 0; i<b.length; i++){
	        	s.append(BCDtoString( b[i] ));
	        }
	        return (s.toString());
	    }
	 
	 
	 /**
	  * Left-pads with zero bytes to len. Example: {0x12} with len 3 gives {0x00, 0x00, 0x12}. At
	  * equal length the same array is returned, and a longer input throws.
	  */
	 public static  byte[] padBytes( byte[] b, int len ){
		 byte[] r = null;
		 int origLen = b.length;
		 r = new byte[len];
		 if (origLen < len){
			 for(int i=0; i < len - origLen; i++)
				 r[i] = 0x00;
			 for(int i= len-origLen; i < len; i++)
				 r[i] = b[i-(len-origLen)];
		 }else if (origLen > len){
			 throw new UnsupportedOperationException();
		 }else{
			 r = b;
		 }
		 return r;
	 }

}
