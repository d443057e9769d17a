/*
 * Holds which of three modes, MSR, EMV or NFC (0 to 2), a transaction uses; setCurrent accepts any
 * int without checking it.
 */
package com.veltaZo.ePNMobile.base.util;

import com.veltaZo.ePNMobile.base.Transaction;

public class ProcessType {
	public static final int MSR = 0;
	public static final int EMV = 1;
    public static final int NFC = 2;
	
	private int current;
	
	private Transaction parent;
	
	public ProcessType(Transaction par, int type) {
		parent = par;
		setCurrent(type);
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public int getCurrent() {
		return current;
	}
}
