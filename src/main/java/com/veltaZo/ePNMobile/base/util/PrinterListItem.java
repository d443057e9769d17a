package com.veltaZo.ePNMobile.base.util;

/**
 * A discovered printer: its name and its address (the target to connect to).
 */
public class PrinterListItem {
	private String printerName;
	private String printerAddress;

	public PrinterListItem() {
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public String getPrinterAddress() {
		return printerAddress;
	}

	public void setPrinterAddress(CharSequence printerAddress) {
		this.printerAddress = printerAddress == null ? null : printerAddress.toString();
	}
}
