/*
 * Runs a Printer's receipt job on a background thread and tells an optional listener on the UI
 * thread when it returns.
 */
package com.veltaZo.ePNMobile.base.util;

import android.os.AsyncTask;

import com.veltaZo.ePNMobile.base.printers.Printer;

public class PrintReceiptTask extends AsyncTask<Boolean, Void, Void> {
	
	private Printer myPrinter;
	
	//checkPrinterStatus Interface Defined
	public interface checkPrinterStatusListener{
		public void onPrintReceiptConcluded();
		}
	
	private checkPrinterStatusListener mListener;
	
	public final void setListener(checkPrinterStatusListener listener) {
		  mListener = listener;
	}
	
	
	//Constructor
	public PrintReceiptTask(Printer printer) {
			myPrinter = printer;
	}

	
	@Override
	protected Void doInBackground(Boolean... params) {

		// Only the first argument is passed on, so execute needs at least one Boolean.
		myPrinter.printReceipt(params[0]);
			
		return null;
		
	}
	
	protected void onPostExecute(Void params) {
		if (mListener != null) {
			mListener.onPrintReceiptConcluded();
		}
	}

}
