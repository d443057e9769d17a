package com.veltaZo.ePNMobile.base.util;

import java.math.BigDecimal;

/**
 * Line calculation for one item: quantity times price, less the discount, plus tax on what is left.
 * Percents are whole numbers (8.25 means 8.25%). A positive percent replaces the matching Sub with
 * the line amount it gives, rounded half up to cents. With a zero percent the Sub is a flat amount
 * per unit. The additional amounts are added to the line as they are.
 * Example: 3 x 9.99, 10% discount, 8.25% tax: discount 3.00, tax 2.23 on 26.97, total 29.20.
 */
public class CalcItem {
	private BigDecimal iQuantity;
	private BigDecimal iPrice;
	private BigDecimal iTaxPercent;
	private BigDecimal iTaxSub;
	private BigDecimal iDiscountPercent;
	private BigDecimal iDiscountSub;
	private BigDecimal iDiscountAdditional;
	private BigDecimal iTaxAdditional;
	private BigDecimal iTotal;

	public CalcItem() {
		iQuantity = BigDecimal.ONE;
		iPrice = BigDecimal.ZERO;
		iTaxPercent = BigDecimal.ZERO;
		iTaxSub = BigDecimal.ZERO;
		iDiscountPercent = BigDecimal.ZERO;
		iDiscountSub = BigDecimal.ZERO;
		iDiscountAdditional = BigDecimal.ZERO;
		iTaxAdditional = BigDecimal.ZERO;
		iTotal = BigDecimal.ZERO;
	}

	public void recalc() {
		BigDecimal subtotal = iQuantity.multiply(iPrice);

		BigDecimal discount;
		if (iDiscountPercent.signum() > 0) {
			iDiscountSub = percentOf(subtotal, iDiscountPercent);
			discount = iDiscountSub;
		} else {
			discount = getiDiscountSubTotalQty();
		}
		discount = discount.add(iDiscountAdditional);

		BigDecimal tax;
		if (iTaxPercent.signum() > 0) {
			iTaxSub = percentOf(subtotal.subtract(discount), iTaxPercent);
			tax = iTaxSub;
		} else {
			tax = getiTaxSubTotalQty();
		}
		tax = tax.add(iTaxAdditional);

		iTotal = subtotal.subtract(discount).add(tax);
	}

	private BigDecimal percentOf(BigDecimal base, BigDecimal percent) {
		return MoneyUtils.setCashRounding(base.multiply(percent).divide(MoneyUtils.bdOneHundred));
	}

	public void setiQuantity(BigDecimal iQuantity) {
		this.iQuantity = iQuantity;
	}

	public void setiPrice(BigDecimal iPrice) {
		this.iPrice = iPrice;
	}

	public void setiTaxPercent(BigDecimal iTaxPercent) {
		this.iTaxPercent = iTaxPercent;
	}

	public void setiTaxSub(BigDecimal iTaxSub) {
		this.iTaxSub = iTaxSub;
	}

	public void setiDiscountPercent(BigDecimal iDiscountPercent) {
		this.iDiscountPercent = iDiscountPercent;
	}

	public void setiDiscountSub(BigDecimal iDiscountSub) {
		this.iDiscountSub = iDiscountSub;
	}

	public void setiDiscountAdditional(BigDecimal iDiscountAdditional) {
		this.iDiscountAdditional = iDiscountAdditional;
	}

	public void setiTaxAdditional(BigDecimal iTaxAdditional) {
		this.iTaxAdditional = iTaxAdditional;
	}

	public BigDecimal getiTaxSub() {
		return iTaxSub;
	}

	public BigDecimal getiDiscountSub() {
		return iDiscountSub;
	}

	public BigDecimal getiTotal() {
		return iTotal;
	}

	public BigDecimal getiDiscountSubTotalQty() {
		return iDiscountSub.multiply(iQuantity);
	}

	public BigDecimal getiTaxSubTotalQty() {
		return iTaxSub.multiply(iQuantity);
	}
}
