/*
 * Contract that receipt device drivers implement, so callers can print and check connections
 * without knowing the device.
 */
package com.veltaZo.ePNMobile.base.printers;

public interface Printer
{
	boolean openPrinter();
	boolean printReceipt(boolean bMerchantCopy);
	void openCashDrawer();
	boolean isPrinterConnected();
	void closePrinter();
	boolean isScannerConnected();
}
