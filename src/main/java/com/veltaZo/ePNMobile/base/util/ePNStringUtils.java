/*
 * Static helpers for strings: null and "null" checks, stream reading, digit filtering, money
 * parsing and formatting, card-number grouping, hex conversion, CSV splitting and receipt JSON
 * extraction. Money text goes through parsePennies, which turns it into a whole count of cents.
 * parseDollars puts a decimal point into that count, and the formatPercentDisplay and
 * formatDollarDisplay families build on parseDollars, adding thousands commas and a dollar sign.
 * The paddingZeros flag decides whether the input digits are already cents (true, used by the
 * whole-number overloads) or dollars whose missing decimals are filled with zeros (false). The
 * class holds no state, so calls can come in any order.
 */
package com.veltaZo.ePNMobile.base.util;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ePNStringUtils {

    /**
     * Treats null, empty and the literal text "null" in any letter case as missing; isEmptyORNull
     * applies the same test.
     */
    public static boolean nullOrVoid(String in)
    {
        return (in == null || in.isEmpty() || in.equalsIgnoreCase("null"));
    }

    /**
     * Reads the stream line by line in the platform default charset and ends each line with '\n',
     * so "\r\n" endings become "\n" and a final newline is added even when the input lacks one.
     * The stream is closed in the finally block; if reading fails, the error is logged and the
     * text read so far is returned.
     */
    public static String convertStreamToString(java.io.InputStream is)
    {
        java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(is));

        StringBuilder sb = new StringBuilder();

        String line = null;

        Logger theLogger = Logger.getLogger();

        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append('\n');
            }
        }
        catch (java.io.IOException e0)
        {
            theLogger.logException("convertStreamToString 001", e0);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (java.io.IOException e1)
            {
                theLogger.logException("convertStreamToString 002", e1);
            }
        }

        return sb.toString();
    }

    /**
     * Keeps only ASCII digits in their order, so "(555) 123-4567" gives "5551234567"; letters,
     * signs and all other characters are dropped.
     */
    public static String onlyNumbers(CharSequence text)
    {
        StringBuilder out=new StringBuilder();

        for (int i=0;i<text.length();i++)
        {
            switch (text.charAt(i))
            {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    out.append(text.charAt(i));
                    break;
                default:
                    break;
            }
        }
        return out.toString();
    }

    /**
     * Returns parseDollars unchanged; no percent sign is added.
     */
    public static String formatPercentDisplay(CharSequence amt, boolean paddingZeros)
    {
        return new StringBuffer(parseDollars(amt, paddingZeros)).toString();
    }

    public static String formatPercentDisplay(CharSequence amt)
    {
        return formatPercentDisplay(amt, false);
    }

    public static String formatPercentDisplay(long amt)
    {
        return formatPercentDisplay(String.valueOf(amt), true);
    }

    /**
     * Commas go in leftwards from the decimal point. For "1234567.89" the point is at index 7, so
     * n=4 gives "1234,567.89", n=1 gives "1,234,567.89", and n=-2 stops the loop; "$" is prefixed
     * last. parseDollars always places a point, so indexOf does not return -1 here.
     */
    public static String formatDollarDisplay(CharSequence amt, boolean paddingZeros)
    {
        StringBuffer dollars=new StringBuffer(parseDollars(amt, paddingZeros));
        int n=dollars.indexOf(".")-3;

        while (n>0)
        {
            dollars.insert(n, ',');
            n-=3;

        }
        dollars.insert(0, '$');
        return dollars.toString();
    }

    /**
     * Same comma grouping as formatDollarDisplay, without the dollar sign.
     */
    public static String formatDollarDisplay2(CharSequence amt, boolean paddingZeros)
    {
        StringBuffer dollars=new StringBuffer(parseDollars(amt, paddingZeros));
        int n=dollars.indexOf(".")-3;

        while (n>0)
        {
            dollars.insert(n, ',');
            n-=3;
        }
        return dollars.toString();
    }

    public static String formatDollarDisplay2(long amt)
    {
        return formatDollarDisplay2(String.valueOf(amt), true);
    }

    public static String formatDollarDisplay(CharSequence amt)
    {
        return formatDollarDisplay(amt, false);
    }

    /**
     * Whole-number overloads pass paddingZeros=true, so the number is read as cents: 123456 gives
     * "$1,234.56".
     */
    public static String formatDollarDisplay(long amt)
    {
        return formatDollarDisplay(String.valueOf(amt), true);
    }

    public static String formatDollarDisplay(int amt)
    {
        return formatDollarDisplay(String.valueOf(amt), true);
    }

    /**
     * Floating-point overloads pass paddingZeros=false, so the value is read as dollars: 12.5
     * becomes "12.5", then 1250 cents, then "$12.50".
     */
    public static String formatDollarDisplay(float amt)
    {
        return formatDollarDisplay(String.valueOf(amt), false);
    }

    public static String formatDollarDisplay(double amt)
    {
        return formatDollarDisplay(String.valueOf(amt));
    }

    /**
     * Left-pads the cent count to at least three digits so a point can sit before the last two: 5
     * becomes "005" and then "0.05", while 1235 becomes "12.35".
     */
    public static String parseDollars(CharSequence amt, boolean paddingZeros)
    {
        long pennies=parsePennies(amt, paddingZeros);

        StringBuffer dollars=new StringBuffer(String.valueOf(pennies));
        while (dollars.length() < 3) dollars.insert(0, '0');
        dollars.insert(dollars.length()-2, '.');
        return dollars.toString();
    }

    /**
     * Same as parseDollars, but the point goes before the last three digits: 1235 gives "1.235",
     * and 5 gives "005" and then ".005" with no leading zero.
     */
    public static String parseTaxDollars(CharSequence amt, boolean paddingZeros)
    {
        long pennies=parsePennies(amt, paddingZeros);

        StringBuffer dollars=new StringBuffer(String.valueOf(pennies));
        while (dollars.length() < 3) dollars.insert(0, '0');
        dollars.insert(dollars.length()-3, '.');
        return dollars.toString();
    }

    public static String parseDollars(CharSequence amt)
    {
        return parseDollars(amt, false);
    }

    public static String parseDollars(long amt)
    {
        return parseDollars(String.valueOf(amt), true);
    }

    public static String parseDollars(int amt)
    {
        return parseDollars(String.valueOf(amt), true);
    }

    public static String parseDollars(float amt)
    {
        return parseDollars(String.valueOf(amt), false);
    }

    /**
     * Keeps digits before the first '.' and up to two after it; the third decimal digit is
     * remembered for rounding and later digits are dropped. Other characters, including '-', ','
     * and '$', are ignored, so the result is not negative. With paddingZeros=false, "12.345" keeps
     * "1234" with 5 as the rounding digit and returns 1235, "12.5" pads one zero to 1250, and "12"
     * pads two to 1200. With paddingZeros=true nothing is padded, so "12.5" gives 125. Kept digits
     * beyond the long range make Long.parseLong throw NumberFormatException.
     */
    public static long parsePennies(CharSequence amt, boolean paddingZeros)
    {
        StringBuffer ret=new StringBuffer();
        int decimalCount=-1;//counts digits after the first '.'; any further '.' is ignored

        int round=0;

        for (int i=0;i<amt.length();i++)
        {
            switch (amt.charAt(i))
            {
                case '.':
                    if (decimalCount==-1) decimalCount++;
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    if (decimalCount > -1)
                    {
                        decimalCount++;
                    }
                    // Only the third decimal digit sets round; at decimalCount 3 the continue also
                    // skips appending that digit.
                    if (decimalCount==3) round=Integer.parseInt(String.valueOf(amt.charAt(i)));
                    if (decimalCount>2) continue;
                    ret.append(amt.charAt(i));
                    break;
                default:
                    break;
            }
        }

        if (!paddingZeros)
        {
            // decimalCount is -1 when there is no point and 0 when a point has no decimals; both
            // cases need two zeros to turn dollars into cents.
            if (decimalCount<=0) ret.append("00");
            if (decimalCount==1) ret.append('0');
        }

        //input without digits (e.g. ".") gives zero
        if (ret.length()==0) ret.append('0');

        long m=Long.parseLong(ret.toString());
        if (round >= 5) m++;//round half up on the third decimal digit
        return m;
    }

    public static long parsePennies(CharSequence amt)
    {
        return parsePennies(amt,false);
    }

    /**
     * Converts dollar text or numbers to a cent string with zero padding on, so 12 gives "1200"
     * and 12.5f gives "1250".
     */
    public static String dollarsToPennies(CharSequence amt)
    {
        return String.valueOf(parsePennies(amt, false));
    }

    public static String dollarsToPennies(int amt)
    {
        return dollarsToPennies(String.valueOf(amt));
    }

    public static String dollarsToPennies(long amt)
    {
        return dollarsToPennies(String.valueOf(amt));
    }

    public static String dollarsToPennies(float amt)
    {
        return dollarsToPennies(String.valueOf(amt));
    }

    /**
     * Groups a card number with spaces and keeps every character of PAN: the first four, a space,
     * then n = length-8 characters (capped at PAN.length()-5) with spaces after set loop indices,
     * then the rest. For "1234567812345678" with length 16, n=8 and spaces follow indices 3 and 7,
     * giving "1234 5678 1234 5678"; length 15 groups the digits 4-6-5. PANs shorter than five
     * characters come back as they are.
     */
    public static String maskPAN(String PAN,  int length)
    {
        if (PAN.length() < 5) return PAN;
        StringBuilder maskedPAN = new StringBuilder(PAN.substring(0, 4));// First 4 digits.
        maskedPAN.append(" ");
        int n = length - 8;
        if (((PAN.length()-5)) < n)
        {
            n = PAN.length() - 5;
        }

        for(int i = 0; i < n; i++)
        {
            maskedPAN.append(PAN.charAt(4 + i));
            if(length == 16)
            {
                if (i == 3 || i == 7)
                {
                    maskedPAN.append(' ');
                }
            }
            else if(length == 15)
            {
                if (i == 5 || i == 9)
                {
                    maskedPAN.append(" ");
                }
            }
            else if(length == 19)
            {
                if (i == 3 || i == 7 || i == 11)
                {
                    maskedPAN.append(' ');
                }
            }
        }
        maskedPAN.append(PAN.substring(4 + n));
        return maskedPAN.toString();
    }

    /**
     * Whole-string match against Android's built-in pattern, so a valid address inside other text
     * returns false; validatePhoneNumber matches the same way.
     */
    public static boolean validateEmail(String email)
    {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean validatePhoneNumber(String phoneNo)
    {
        return android.util.Patterns.PHONE.matcher(phoneNo).matches();
    }

    /**
     * Each byte is masked with 0xFF so negative bytes map to 0..255, then written as two lowercase
     * hex digits with single digits padded by '0': {0x0A, -1} gives "0aff".
     */
    public static String toHexString(byte[] bytes) {

        StringBuilder byteHex = new StringBuilder();
        String result ="";

        for(byte m: bytes)
        {
            byteHex.replace(0, byteHex.length(), Integer.toHexString(m & 0xFF));
            if(byteHex.length() == 1)
            {
                byteHex.insert(0, "0");
            }
            result = result.concat(byteHex.toString());
        }
        return result;
    }

    /**
     * Spaces are removed first, then each pair of hex digits becomes one char, so the input must
     * hold an even number of digits or substring throws. trim() then strips leading and trailing
     * characters at or below ' ', including decoded control bytes such as 0x00.
     */
    public static String fromHexString(String in)
    {
        in = in.replace(" ", "");
        StringBuffer out=new StringBuffer();

        for (int i=0;i<in.length();i+=2)
        {
            int m=Integer.parseInt(in.substring(i, i+2), 16);
            out.append((char)m);
        }
        return out.toString().trim();
    }

    public static String toDollarString(Double moneyDouble)
    {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        return format.format(moneyDouble);
    }

    /**
     * The regex splits only on commas followed by an even number of quotes up to the end of the
     * line, meaning commas outside quoted fields, and all quotes are then removed: a,"b,c",d gives
     * a, b,c and d. Pattern.split drops trailing empty fields.
     */
    public static String[] parseCSV(String sLine)
    {
        String patternSplitCommas=",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))";
        Pattern p=Pattern.compile(patternSplitCommas);
        String[] result=p.split(sLine);

        String[] ret=new String[result.length];
        for (int k=0;k<result.length;k++)
        {
            ret[k] = result[k].replace("\"", "");
        }
        return ret;
    }

    public static boolean isEmptyORNull(String str){

        if(str == null || str.isEmpty() || str.equalsIgnoreCase("null")){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Expects {"receipt": {"formats": {...}, "lines": [...]}} and returns the lines array at index
     * 0 and the formats object at index 1. Both are read before either is added, so a missing key
     * leaves the list empty rather than half filled.
     */
    public static List<Object> parseReceipt(String strReceipt) {

        List<Object> receiptLineFormats = new ArrayList<Object>();

        try {

            JSONObject receiptObj = new JSONObject(strReceipt);
            if (receiptObj != null) {
                JSONObject receiptJson = receiptObj.getJSONObject("receipt");
                JSONObject receiptLineFormatJob = receiptJson.getJSONObject("formats");
                JSONArray receiptLineArr = receiptJson.getJSONArray("lines");

                receiptLineFormats.add(receiptLineArr);
                receiptLineFormats.add(receiptLineFormatJob);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return receiptLineFormats;
    }

    /**
     * Long.parseLong with radix 16 decides the result, so the empty string and values beyond the
     * long range give false even when every character is a hex digit, and a leading '+' or '-' is
     * accepted.
     */
    public static boolean isHexString(String hexStr){

        boolean isHex = true;
        try{
            Long.parseLong(hexStr,16);
        }catch(NumberFormatException ex){
            Logger._loggerInstance.logException("isHexString exception", ex);
            isHex = false;
        }

        return isHex;
    }

    /**
     * Two hex characters make one byte, high nibble first: "0aff" gives {0x0A, (byte) 0xFF}. The
     * string length must be even, or charAt(i+1) throws on the last character.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Returns only the "lines" array of the receipt, or null when the JSON is invalid or either
     * key is missing.
     */
    public static JSONArray getReceiptFormatFromJSON(String strReceipt) {

        JSONArray receiptLineArr=null;

        try {

            JSONObject receiptObj = new JSONObject(strReceipt);
            if (receiptObj != null) {
                JSONObject receiptJson = receiptObj.getJSONObject("receipt");
                receiptLineArr = receiptJson.getJSONArray("lines");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return receiptLineArr;
    }

}
