package com.veltaZo.ePNMobile.base.util;

/**
 * Luhn (mod 10) check-digit validation and calculation for card numbers.
 */
public class Mod10 {

    public static boolean validate(String cardnumber) {
        // Null input, or input under 13 characters, is rejected before any digit is read.
        if (cardnumber == null || (cardnumber.length() < 13) || !cardnumber.matches("\\d+")) {
            return false;
        }
        else {
            // The check digit is recomputed from every character but the last, then compared with
            // the last character.
            String checksum = calculate(cardnumber.substring(0, cardnumber.length() - 1));
            return (checksum.length() == 1) && cardnumber.endsWith(checksum);
        }
    }

    /**
     * Validate the (partial) card number, e.g. prefix.
     * @param cardnumber    (partial) card number
     * @param maxLength     expected pan length
     * @return true if the zero-padded number passes the check
     */
    public static boolean validate(String cardnumber, int maxLength) {
        // Empty input counts as 0. The value is zero-padded on the left to maxLength, e.g. "4111"
        // with 16 gives "0000000000004111"; leading zeros do not change the Luhn sum. Non-digits
        // or more than 19 digits make Long.parseLong throw NumberFormatException.
        String pan = (cardnumber.length() == 0) ? "0" : cardnumber;
        return validate(String.format("%0" + maxLength + "d", Long.parseLong(pan)));
    }

    public static String calculate(String cardnumber) {

        if (cardnumber.matches("\\D")) {
            return null;
        }
        else {
            char[] cs = cardnumber.toCharArray();
            int sum = 0;
            int n;
            // Doubling starts at the rightmost digit because that digit sits just left of the
            // check digit still to be appended.
            boolean dbl = true;

            for (int i = cs.length - 1; i >= 0; i--) {
                n = Character.digit(cs[i], 10);
                if (dbl) {
                    n *= 2;
                    dbl = false;
                }
                else {
                    dbl = true;
                }
                // Subtracting 9 equals adding the two digits of the doubled value: 16 gives 7.
                if (n >= 10) {
                    n -= 9;
                }
                sum += n;
            }
            int modulus = (sum % 10);
            // Example: "7992739871" sums to 67, so the result is "3". The result is always a
            // single digit.
            return (modulus > 0) ? String.valueOf(10 - modulus) : "0";
        }
    }

    /**
     * Calculate checksum for complete card number.
     * @param cardnumber    (partial) card number
     * @param maxLength     expected pan length
     * @return the check digit
     */
    public static String calculate(String cardnumber, int maxLength) {
        return calculate(String.format("%0" + maxLength + "d", Long.parseLong(cardnumber)));
    }
}
