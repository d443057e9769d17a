/*
 * Runs openCashDrawer on the first given Printer off the UI thread, returning nothing.
 */
package com.veltaZo.ePNMobile.base.util;

import android.os.AsyncTask;

import com.veltaZo.ePNMobile.base.printers.Printer;

public class OpenCashDrawer extends AsyncTask<Printer, Void, Void> {
	
	@Override
	protected Void doInBackground(Printer... params) {
		params[0].openCashDrawer();

		return null;
	}
}
