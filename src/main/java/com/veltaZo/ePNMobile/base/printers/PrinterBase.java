/*
 * Shared base for receipt device drivers: a factory picks the driver from the stored Printer
 * setting, and the constructor captures the logger, current transaction and context that
 * subclasses read.
 */
package com.veltaZo.ePNMobile.base.printers;

import android.content.Context;
import android.os.Handler;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.Logger;

public abstract class PrinterBase 
{
	public static final int PRINTER_CONNECTED_MSG = 2000;
	public static final int PRINTER_SUCCESS_MSG = 2001;
	public static final int PRINTER_ERROR_MSG = 2002;
	public static final int PRINTER_SCANNER_MSG = 2003;
	public static final int CLOSE_PRINTER = 2004;

	protected Context mContext;
	protected Handler	mHandler;
	protected Logger myLogger;
	protected Transaction myXact;


	public static Printer getPrinter(Context context, Handler mHandler) {
		
		String printerUsed = Globals.myMap.getValue("Printer"); 

		// Without a setting the result is null; any value other than Powa, in any letter case,
		// selects Epson.
		if(printerUsed == null) {
			
			return null;
			
		} else if(printerUsed.equalsIgnoreCase("Powa")) {
			
			return new Powa(context, mHandler);
			
		} else {
			
			return new Epson(context, mHandler);
		}
	}

	public PrinterBase(Context context) {
		
		myLogger = Globals.myLogger;
		myXact = Transaction.getTransaction();
		mContext = context;
		// Left null here; subclasses assign their own handler to receive the message codes above.
		mHandler = null;
	}
}
