/*
 * Activates the terminal in test-drive mode through HostedConfiguration. The activate button sets
 * PhoneNumber to TD_MANUAL, calls activate(true) and shows a progress dialog. The result comes
 * back through onActivationComplete, registered in onCreate: success finishes with RESULT_OK, and
 * failure stores the title and message and shows the DLG_FAIL managed dialog. That dialog's OK
 * button finishes with RESULT_OK only when the global map holds a "SecretKey" value.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.HostedConfiguration;
import com.veltaZo.ePNMobile.base.listeners.OnActivateListener;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

public class TestDrive extends AndroidScreen implements View.OnClickListener, DialogInterface.OnClickListener, OnActivateListener {
	/**
	 * Used as the PhoneNumber passed to HostedConfiguration before activation.
	 */
	public static final String TD_MANUAL= "080880:9123";
	public static final String TD_WOOSIM = "080880:9444";
	public static final String TD_BT90 = "080880:9555";
	
	private ProgressDialog pDialog; 
	private ImageButton bTestdrive, backBtn;
	private HostedConfiguration mHostedConfig;
	private String toActivate;
	/**
	 * Hold the text of the last failure; onCreateDialog uses them the first time DLG_FAIL is
	 * built, and onPrepareDialog reapplies them because managed dialogs are reused.
	 */
	private String errTitle = "", errMsg = "";
	public final static int DLG_ACTIVATED = 0;
	public final static int DLG_FAIL = 1;
	public final static int DLG_WAIT = 2;

	public TestDrive() {
		setData(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Globals.myLogger.logString("Activation: onCreate 001");
		super.onCreate(savedInstanceState);
		mHostedConfig = HostedConfiguration.getInstance();	
		// Registers this screen so activation results come back to onActivationComplete.
		mHostedConfig.setActivateListener(this);
	}


	@Override
	public void buildScreen() {
				
		setContentView(R.layout.testdrive);
		
		bTestdrive = (ImageButton) findViewById(R.id.testdrive_btn_activate);
		bTestdrive.setOnClickListener(this);
		
		backBtn = (ImageButton) findViewById(R.id.testdrive_btn_back);
		backBtn.setOnClickListener(this);
		
		final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// The banner is added only when no fragment with that tag exists, but the transaction is
		// committed in either case.
		Fragment newFragment = this.getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");
		if (newFragment == null) {
			newFragment = new BannerFragmentPhone();		
			fragmentTransaction.add(R.id.testdrive_banner_holder, newFragment, "Banner_Fragment_Phone_Tag");
		}
		fragmentTransaction.addToBackStack(null).commit();
		
	}

	@Override
	public void onClick(View v) {
		// Cleared on each click so only the activate button starts activation; the back button
		// finishes and returns before reaching it.
		toActivate = null;
		switch(v.getId()){						
			case R.id.testdrive_btn_activate:
				toActivate = TestDrive.TD_MANUAL;
				break;
			case R.id.testdrive_btn_back:
				finish();
				return;
		}
		if (toActivate != null) {		
			pDialog = new ProgressDialog(TestDrive.this);				
			pDialog.setTitle("Activating");
			pDialog.setMessage("Please Wait...");
			pDialog.setIndeterminate(true);		
						
			// activate runs before the progress dialog is shown, and onActivationComplete cancels
			// pDialog, so pDialog must be assigned before the call.
			mHostedConfig.PhoneNumber = toActivate;
			mHostedConfig.activate(true);
			pDialog.show();  
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		// Stays on the screen unless a "SecretKey" value exists in the global map.
		Object activated = Globals.myMap.getValue("SecretKey");
		if (activated != null) {
			Globals.myLogger.logString("Activation: Finished");
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// A reused failure dialog would otherwise show the title and message it was first built
		// with.
		if (id == DLG_FAIL) {
			((AlertDialog) dialog).setTitle(errTitle);
			((AlertDialog) dialog).setMessage(errMsg);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = new Dialog(this);

		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
		switch (id) {
			case DLG_ACTIVATED:
				localBuilder.setTitle("Success").setMessage("Terminal Activated.").setCancelable(false)
				.setPositiveButton("OK", this);
				d = localBuilder.create();
				break;
			case DLG_FAIL:
				localBuilder.setTitle(errTitle).setMessage(errMsg).setCancelable(false)
				.setPositiveButton("OK", this);
				d = localBuilder.create();
				break;
			// Only DLG_ACTIVATED and DLG_FAIL are built; any other id gets null.
			default:
				d = null;
				break;
		}
		return d;
	}

	@Override
	public void onActivationComplete(boolean success, String title, String message)
	{
		// Assumes onClick created pDialog before this callback arrives.
		pDialog.cancel();
		if (success) {
			toastMsg("Activated");
			setResult(RESULT_OK);
			finish();
		}
		else {
			errTitle = title;
			errMsg = message;
			showDialog(DLG_FAIL);
		}		
	}
	@Override
	public void onActivationNeedsAgreement(boolean success,String title, String message) {
	}
}
