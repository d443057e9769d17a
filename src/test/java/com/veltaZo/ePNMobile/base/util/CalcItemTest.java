/*
 * Checks CalcItem.recalc's half-up rounding to cents and how it applies percent and per-unit
 * amount discounts and taxes.
 */
package com.veltaZo.ePNMobile.base.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class CalcItemTest {

	@Test
	public void percentDiscountAndTaxRoundHalfUpToCents() {
		CalcItem item = new CalcItem();
		item.setiQuantity(new BigDecimal("3"));
		item.setiPrice(new BigDecimal("9.99"));
		item.setiDiscountPercent(new BigDecimal("10"));
		item.setiTaxPercent(new BigDecimal("8.25"));
		item.recalc();

		// 29.97 x 10% = 2.997; (29.97 - 3.00) x 8.25% = 2.225025
		assertEquals("3.00", item.getiDiscountSub().toPlainString());
		assertEquals("2.23", item.getiTaxSub().toPlainString());
		// 26.97 after the discount plus 2.23 tax.
		assertEquals("29.20", item.getiTotal().toPlainString());

		item.setiQuantity(BigDecimal.ONE);
		item.setiPrice(new BigDecimal("1.00"));
		item.setiDiscountPercent(BigDecimal.ZERO);
		// Clears the 3.00 discount left by the first recalc, which would otherwise count as an
		// amount discount.
		item.setiDiscountSub(BigDecimal.ZERO);
		item.setiTaxPercent(new BigDecimal("0.5"));
		item.recalc();
		// 1.00 x 0.5% = 0.005, which half-up rounding takes to 0.01; half-even would give 0.00.
		assertEquals("0.01", item.getiTaxSub().toPlainString());
	}

	@Test
	public void amountDiscountAndTaxArePerUnit() {
		CalcItem item = new CalcItem();
		item.setiQuantity(new BigDecimal("2"));
		item.setiPrice(new BigDecimal("5.00"));
		item.setiDiscountSub(new BigDecimal("0.50"));
		item.setiTaxSub(new BigDecimal("0.40"));
		item.recalc();

		assertEquals("1.00", item.getiDiscountSubTotalQty().toPlainString());
		assertEquals("0.80", item.getiTaxSubTotalQty().toPlainString());
		// 2 x 5.00 = 10.00, less the 1.00 discount, plus 0.80 tax.
		assertEquals("9.80", item.getiTotal().toPlainString());
	}
}
