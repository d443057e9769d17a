/*
 * Converts between display strings and numbers for money, percentages and two-digit values, using
 * four shared formatters that the static block configures once in the default locale. The parsing
 * methods first keep only ASCII digits, so the decimal point is ignored and "8.75" is read as 875
 * before any division.
 */
package com.veltaZo.ePNMobile.base.util;

import java.text.NumberFormat;
import java.text.ParseException;

public class NumberUtils {
	private static NumberFormat tf   = NumberFormat.getInstance();
	private static NumberFormat df   = NumberFormat.getInstance();
	private static NumberFormat pf   = NumberFormat.getPercentInstance();
	private static NumberFormat cf   = NumberFormat.getCurrencyInstance();

	static {
		// Two-digit formatter with no fractions: 5 gives "05", and 123 gives "23" because extra
		// high digits are dropped.
		tf.setMaximumIntegerDigits(2);
		tf.setMinimumIntegerDigits(2);
		tf.setMaximumFractionDigits(0);
		tf.setMinimumFractionDigits(0);

		df.setMinimumIntegerDigits(1);
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		pf.setMinimumIntegerDigits(1);
		pf.setMaximumFractionDigits(2);
		pf.setMinimumFractionDigits(0);

		cf.setMinimumIntegerDigits(1);
		cf.setMaximumFractionDigits(2);
		cf.setMinimumFractionDigits(2);
	}

	public static String onlyNumbers(CharSequence chars) {
		StringBuilder sb = new StringBuilder();
		for(int index= 0; index < chars.length(); index++) {
			switch (chars.charAt(index)) {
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
				sb.append(chars.charAt(index));
				break;
			}
		}

		return sb.toString();
	}

	public static double parse(CharSequence chars) {
		String onlyNumbers = onlyNumbers(chars);
		double value = 0;
		try {
			// The digits are cents: "$12.34" becomes "1234" and then 12.34; an empty result makes
			// df.parse throw, and 0 is returned.
			value = df.parse(onlyNumbers).doubleValue() / 100.0;
		} catch (ParseException e) {
		}
		return value;
	}

	public static long toPennies(CharSequence chars) {
		return Long.parseLong(onlyNumbers(chars));
	}

	public static double toDollars(CharSequence chars) {
		String onlyNumbers = onlyNumbers(chars);
		double value = 0;
		try {
			value = Double.parseDouble(onlyNumbers) / 100.0;
		} catch (NumberFormatException e) {
		}
		return value;
	}

	public static int toDollarsIntegerOnly(CharSequence chars) {
		// The cast truncates, so "$12.99" gives 12.
		return (int) NumberUtils.toDollars(chars);
	}

	public static CharSequence toAmountString(double amount) {
		return df.format(amount);
	}

	public static CharSequence toAmountString(long amount) {
		return toAmountString(amount/100.0);
	}

	public static CharSequence toCurrencyString(double amount) {
		return cf.format(amount);
	}

	public static CharSequence toCurrencyString(long amount) {
		return toCurrencyString(amount/100.0);
	}

	public static CharSequence toPercentString(float amount) {
		// The percent formatter multiplies by 100, so dividing first makes 8.75f print as "8.75%".
		return pf.format(amount/100.0f);
	}

	public static CharSequence toPercentString(int amount) {
		return pf.format(amount/100.0);
	}

	public static CharSequence toTwoDigitString(int amount) {
		return tf.format(amount);
	}

	public static float toPercent(CharSequence chars, boolean divideBy100) {
		String onlyNumbers = onlyNumbers(chars);
		float value = 0;
		try {
			// "8.75%" becomes "875", so divideBy100 is needed to recover 8.75.
			value = Float.parseFloat(onlyNumbers);
			if (divideBy100) {
				value = value/100.0f;
			}
		} catch (NumberFormatException e) {
		}
		return value;
	}

}
