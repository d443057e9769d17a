package com.veltaZo.ePNMobile.base.util;

/**
 * Code and names shared by inventory items. sOther is the name in another language, when one is
 * given.
 */
public class InventoryBase {
	public String sCode;
	public String sName;
	public String sOther;

	public InventoryBase() {
		sCode = "";
		sName = "";
		sOther = "";
	}

	public String getsCode() {
		return sCode;
	}

	public void setsCode(String sCode) {
		this.sCode = sCode;
	}

	public String getsName() {
		return sName;
	}

	public void setsName(String sName) {
		this.sName = sName;
	}
}
