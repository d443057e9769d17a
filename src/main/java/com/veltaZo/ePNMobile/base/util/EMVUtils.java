package com.veltaZo.ePNMobile.base.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Values in the form the EMV reader takes them, ready for BCD packing.
 */
public class EMVUtils {

	/** Amount in cents: 15.00 gives 1500 */
	public static BigDecimal formatAmount(BigDecimal amount) {
		return amount.movePointRight(2);
	}

	/** Today as the number yyMMdd: 15 Jan 2025 gives 250115 */
	public static BigInteger getCurrentDate() {
		return new BigInteger(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()));
	}

	/** The time as the number HHmmss */
	public static BigInteger getCurrentTime() {
		return new BigInteger(new SimpleDateFormat("HHmmss", Locale.US).format(new Date()));
	}
}
