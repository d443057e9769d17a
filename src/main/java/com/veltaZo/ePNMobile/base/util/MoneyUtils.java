package com.veltaZo.ePNMobile.base.util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * All fields are static and shared. sMoney, dMoney, sPercent and sNormal are overwritten by every
 * call, so they hold only the most recent result.
 */
public class MoneyUtils
{
    public static String sMoney;
    public static double dMoney;

    public static String sPercent;
    public static double dPercent;

    public static String sNormal;
    public static String sZeroMoney = "$0.00";
    public static String sZeroTaxPercent = "0.00%";

    //Formats Currency to the US Dollar $00.00
    public static NumberFormat mFormat = NumberFormat.getCurrencyInstance(Locale.US);

    //Formats Percentages in the US locale
    public static NumberFormat pFormat = NumberFormat.getPercentInstance(Locale.US);

    public static BigDecimal bdOneHundred = new BigDecimal(100);


    /**
     * Rounds twice: first to 3 places half-up, then to the 2 currency digits of the US formatter.
     * Example: 1234.5678 gives 1234.568, then "$1,234.57", then 1234.57.
     */
    public static BigDecimal formatForBCD(BigDecimal bd){
        BigDecimal rounded = setRounding(bd);
        return new BigDecimal(bDStringCleaner(mFormat.format(rounded)));
    }



    // Sets the scale of the BigDecimal to 3 decimal places, rounding half up
    public static BigDecimal setRounding(BigDecimal bd){
        return bd.setScale(3, BigDecimal.ROUND_HALF_UP);
    }
    /**
     * Example: 2.005 gives 2.01.
     */
    public static BigDecimal setCashRounding(BigDecimal bd){
        return bd.setScale(2, BigDecimal.ROUND_HALF_UP);
    }


    // Rounds the given decimal and stores its value in dMoney
    public static BigDecimal bDToMoneyString(BigDecimal bd){
        BigDecimal rounded = setRounding(bd);
        dMoney = rounded.doubleValue();
        return rounded;
    }

    // Creates a money string without symbols from a given decimal
    public static String bDtoString(BigDecimal bd){
        BigDecimal rounded = setRounding(bd);
        dMoney = rounded.doubleValue();
        sMoney = mFormat.format(rounded);
        sMoney = bDStringCleaner(sMoney);
        return sMoney;
    }

    // Creates a money string from a given decimal
    public static String bDtoDollarString(BigDecimal bd){
        BigDecimal rounded = setRounding(bd);
        dMoney = rounded.doubleValue();
        sMoney = mFormat.format(rounded);
        return sMoney;
    }


    /**
     * Does not scale by 100: 8.75 gives "8.750%".
     */
    public static String bdToPercString(BigDecimal bd){
        BigDecimal rounded = setRounding(bd);
        sPercent = rounded.toString() + "%";
        return sPercent;
    }

    // Removes symbols from a string so it can be parsed into a BigDecimal
    public static String bDStringCleaner(String toClean ){
        if(toClean.contains("$")){
            toClean =  toClean.replace("$","");
        }
        if(toClean.contains(",")){
            toClean = toClean.replace(",","");
        }
        if(toClean.contains("%")){
            toClean = toClean.replace("%","");
        }
        return toClean;
    }

    /**
     * Cleaning an already cleaned string leaves it unchanged, so the result equals bDtoString's.
     */
    public static String bDtoCleanString(BigDecimal bd){
        sMoney = bDStringCleaner(bDtoString(bd));
        return sMoney;
    }

    // Returns the decimal as a string without scientific notation
    public static String bDtoNormalString(BigDecimal bd){
        sNormal = bd.toPlainString();
        return sNormal;
    }

    /**
     * Non-numeric text throws NumberFormatException. "0.00" counts as zero because compareTo
     * ignores scale.
     */
    public static boolean isEmptyOrZero(String text){
        if(StringUtils.isEmpty(text)){
            return true;
        }else{
            return new BigDecimal(text).compareTo(BigDecimal.ZERO) == 0;
        }
    }
}
