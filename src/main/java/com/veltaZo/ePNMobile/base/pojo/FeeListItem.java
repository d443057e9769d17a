package com.veltaZo.ePNMobile.base.pojo;

/**
 * One fee row: its label and its amount as display text.
 */
public class FeeListItem {
	private String feeType;
	private String feeValue;

	public FeeListItem(String feeType, String feeValue) {
		this.feeType = feeType;
		this.feeValue = feeValue;
	}

	public String getFeeType() {
		return feeType;
	}

	public String getFeeValue() {
		return feeValue;
	}
}
