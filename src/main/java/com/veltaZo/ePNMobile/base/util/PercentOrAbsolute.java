/*
 * Holds a charge that is either a fixed amount or a rate applied to a base. parseText and
 * getInventoryValue convert it to and from text with a one-letter prefix. getAmount and
 * getTotalAmount turn the stored value into money.
 */
package com.veltaZo.ePNMobile.base.util;

import java.math.BigDecimal;

public class PercentOrAbsolute {

	public char ucType; // N = none, P = percent, A = absolute
	public BigDecimal dPercent;
	public BigDecimal iAbsolutePennies;
	public Boolean excludeItems;
	
	public PercentOrAbsolute() {
		
	}
	
	public PercentOrAbsolute(char type, BigDecimal perOrAbs, Boolean exclude){
		// An absolute value ignores the exclude flag and stores false, and any type other than 'A'
		// or 'P' becomes an absolute zero.
		if(type == 'A'){
			this.ucType = 'A';
			this.iAbsolutePennies = perOrAbs;
			this.excludeItems = false;
		} else if(type == 'P'){
			this.ucType = 'P';
			this.dPercent = perOrAbs;
			this.excludeItems = exclude;
		} else {
			this.ucType = 'A';
			this.iAbsolutePennies = BigDecimal.ZERO;
			this.excludeItems = false;
		}
	}
	
	public void parseText(String sParam) {
    	// Valid types:
    	//	Ax 		absolute amount x
    	//	Px  	percent x
		this.ucType = 'N';
		this.dPercent = BigDecimal.ZERO; 
		this.iAbsolutePennies = BigDecimal.ZERO;
		
		// The fields are reset first, so empty text or an unknown prefix leaves type 'N' with zero
		// values. The rest of the text goes to the BigDecimal constructor, which throws
		// NumberFormatException if it is not a number.
		if(sParam.length() == 0)
			return;
		
		char type = sParam.charAt(0);
    	if(type == 'A'){
    		this.ucType = 'A';
    		this.iAbsolutePennies = new BigDecimal(sParam.substring(1));
    	} else if(type == 'P'){
    		this.ucType = 'P';
    		this.dPercent = new BigDecimal(sParam.substring(1));
    	}	
	}
	
	public char getUcType() {
		return ucType;
	}

	public BigDecimal getdPercent() {
		return dPercent;
	}

	public BigDecimal getiAbsolutePennies() {
		return iAbsolutePennies;
	}
	
	public Boolean getExcludeItems(){
		return this.excludeItems;
	}

	public void setucType(char ucType) {
		this.ucType = ucType;
	}

	public void setdPercent(BigDecimal dPercent) {
		this.dPercent = dPercent;
	}

	public void setiAbsolutePennies(BigDecimal iAbsolutePennies) {
		this.iAbsolutePennies = iAbsolutePennies;
	}

	public BigDecimal getAmount(BigDecimal base) {
		// The rate is multiplied in directly, so it is a fraction: "P0.05" on a base of 20.00
		// gives 1.0000. An object made with the no-arg constructor has no type and returns zero.
		if(ucType == 'A')
			return iAbsolutePennies;
		else if(ucType == 'P')
			return base.multiply(dPercent);
		else
			return BigDecimal.ZERO;
	}

	/**
	 * Only an absolute amount is multiplied by qty, so qty 3 with A2.50 gives 7.50. A rate applies
	 * to base as given, whatever qty is.
	 */
	public BigDecimal getTotalAmount(int qty, BigDecimal base) {
		BigDecimal total = BigDecimal.ZERO;
		if(ucType == 'A') {
			total = BigDecimal.valueOf(qty).multiply(iAbsolutePennies);
		} else if (ucType == 'P') {
			total = base.multiply(dPercent);
		}
		
		return total;
		
	}
	
	public String getCSVValue() {
		if(ucType == 'A')
			return MoneyUtils.bDtoString(iAbsolutePennies);
		else if(ucType == 'P')
			return MoneyUtils.bDtoString(dPercent);
		return MoneyUtils.bDtoString(BigDecimal.ZERO);
	}
	
	public String getInventoryValue() {
		// Values are rounded half up to four decimals, so A1.5 becomes "A1.5000", which parseText
		// reads back.
		if(ucType == 'A')
			return "A" + iAbsolutePennies.setScale(4, BigDecimal.ROUND_HALF_UP).toString();
		else if(ucType == 'P')
			return "P" + dPercent.setScale(4, BigDecimal.ROUND_HALF_UP).toString();
		else 
			return "";
	}
	
	public String getDisplayValue() {
		return "";
	}

}
