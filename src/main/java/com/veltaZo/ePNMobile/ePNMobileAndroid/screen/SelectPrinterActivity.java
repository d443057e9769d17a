/*
 * Hosts SelectPrinterFragment below a phone banner and passes it the printer connection type from
 * a static field, which callers set with setConnectionType before the screen is built. Choosing a
 * printer goes to the home screen through getHome, and cancelling finishes the activity.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class SelectPrinterActivity extends AndroidScreen implements aDialogFragmentClickListener, SelectPrinterFragment.OnSelectPrinterListener {
	
	private FragmentTransaction fragmentTransaction;
	
	// printer connection type passed to the select printer fragment
	private static int connectionType; 

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void buildScreen() {
		setContentView(R.layout.select_printer_activity);
		// Only the first buildScreen call builds and commits the fragments.
		if (fragmentTransaction == null) {
			fragmentTransaction = getFragmentManager().beginTransaction();
			
			this.fragmentTransaction = this.getBannerPhone(this.fragmentTransaction, R.id.select_printer_banner_holder);
			
			Fragment selectPrinterFragment = getFragmentManager().findFragmentByTag("Select_Printer_Fragment_Tag");
			
			if (selectPrinterFragment == null) {
				selectPrinterFragment = new SelectPrinterFragment();
				fragmentTransaction.add(R.id.select_printer_content_holder, selectPrinterFragment, "Select_Printer_Fragment_Tag");
			}
			
			// The connection type is passed as the "PrinterType" argument, to a reused fragment as
			// well as a new one.
			Bundle myBundle = new Bundle();
			myBundle.putInt("PrinterType", getConnectionType());
			selectPrinterFragment.setArguments(myBundle);
			
			fragmentTransaction
			.addToBackStack(null)
			.commit();
		}
	}

	public static int getConnectionType() {
		return connectionType;
	}

	public static void setConnectionType(int connectionType) {
		SelectPrinterActivity.connectionType = connectionType;
	}

	/**
	 * Dialog button clicks are received but ignored on this screen.
	 */
	public void posBtnClicked(String tag) {
		
	}

	public void negBtnClicked(String tag) {
		
	}

	@Override
	public void printerSelected() {
		getHome();
	}

	@Override
	public void printerSelectCancelled() {
		finish();
	}
}
