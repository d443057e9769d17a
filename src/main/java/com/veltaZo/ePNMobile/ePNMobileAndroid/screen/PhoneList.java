/*
 * Screen that lists the account's terminals, shows license and terminal counts, and lets the user
 * add, edit, activate, release or delete a terminal. onCreate registers this activity on the
 * shared HostedConfiguration singleton as its phone-list, activate, release and delete listener,
 * and buildScreen wires the views and requests the list. Results return through the received and
 * complete callbacks, which hide the loading overlay, refresh the counts or request the list
 * again. Each request shows a ProgressDialog held in pDialog that the matching callback cancels,
 * and failures appear through DLG_FAIL with errTitle and errMsg. An activation that needs an
 * agreement goes through UserAgreementDialogFragment, and continueActivation resumes it with the
 * terminal kept in terminal_store.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.HostedConfiguration;
import com.veltaZo.ePNMobile.base.listeners.OnActivateListener;
import com.veltaZo.ePNMobile.base.listeners.OnDeleteListener;
import com.veltaZo.ePNMobile.base.listeners.OnReleaseListener;
import com.veltaZo.ePNMobile.base.listeners.PhoneListListener;
import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.base.pojo.TerminalListing;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;
import com.veltaZo.ePNMobile.ePNMobileAndroid.adapters.TerminalListAdapter;

public class PhoneList extends AndroidScreen implements
		View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener, PhoneListListener, OnActivateListener, OnReleaseListener, OnDeleteListener, UserAgreementDialogFragment.OnUserAgreementListener, aDialogFragmentClickListener{

	// Configuration Object
	private HostedConfiguration mHostedConfig;

	// CONST Integers
	private static final int ACTIVITY_SETTINGS = 1;
	/**
	 * Dialog id passed to showDialog; onCreateDialog builds a dialog only for this id and returns
	 * null for any other.
	 */
	public static final int DLG_FAIL = 1;
	public static final int DLG_WAIT = 2;

	// Dialog, Buttons, etc...
	private ProgressDialog pDialog;
	private ImageButton bAddNew;
	private TextView tvLicenses;
	private TextView tvTerminals;
	private ListView lvTerminals;
	private TerminalListAdapter adapter;
	private RelativeLayout rlLoading;
	private TerminalListing terminal_store;

	// Strings for responses
	private String errTitle = "";
	private String errMsg = "";

	// Creates the screen
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Globals.myLogger.logString("PhoneList: onCreate 001");
		mHostedConfig = HostedConfiguration.getInstance();
		mHostedConfig.setPhoneListListener(this);
		mHostedConfig.setActivateListener(this);
		mHostedConfig.setReleaseListener(this);
		mHostedConfig.setDeleteListener(this);
		adapter = new TerminalListAdapter(this);
		super.onCreate(savedInstanceState);	
	}

	@Override
	public void buildScreen() {
		setContentView(R.layout.phone_list);

		tvLicenses = (TextView) findViewById(R.id.phone_list_licenses);
		tvTerminals = (TextView) findViewById(R.id.phone_list_terminals);
		rlLoading = (RelativeLayout) findViewById(R.id.phone_list_loading);
		lvTerminals = (ListView) findViewById(R.id.phone_list_phones);
		lvTerminals.setAdapter(adapter);
		lvTerminals.setOnItemClickListener(this);
		lvTerminals.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mHostedConfig.setPhoneListListener(this);
		bAddNew = (ImageButton) findViewById(R.id.phone_list_btn_add_new);
		bAddNew.setOnClickListener(this);
		
        FragmentManager fm= getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // adding banner
        Fragment bannerPhoneFragment = fm.findFragmentByTag("Banner_Fragment_Phone_Tag");
        
        // The banner is added only when no fragment with this tag exists, so a rebuild with
        // restored fragments does not stack a second banner.
        if (bannerPhoneFragment== null) {
            ft.add(R.id.phone_list_banner_holder, new BannerFragmentPhone(),"Banner_Fragment_Phone_Tag");
        }
        // The transaction is pushed to the back stack and committed even when nothing was added to
        // it.
        ft.addToBackStack(null).commit();


		// Results arrive through onPhoneListReceived or onEmptyPhoneListReceived, which refresh
		// the adapter and the counts.
		mHostedConfig.getPhoneList();

		// The counts are refreshed here and again when a phone-list callback arrives.
		updateScreen();
	}

	/**
	 * Reads both totals from the shared config, so the labels show whatever the most recent list
	 * fetch left there.
	 */
	private void updateScreen() {

		tvLicenses.setText(String.valueOf(mHostedConfig.getTotalLicenses()));
		tvTerminals.setText(String.valueOf(mHostedConfig.getTotalTerminals()));
	}

	/**
	 * Managed dialog: the activity calls this once per id and then reuses the dialog it returns,
	 * so later error text is applied in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = new Dialog(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DLG_FAIL:
			builder.setTitle(errTitle).setMessage(errMsg)
					.setCancelable(false)
					.setPositiveButton(res.getString(R.string.ok_button_label), this);
			dialog = builder.create();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Needed because the cached dialog would otherwise keep the title and message of the first
		// failure.
		if (id == DLG_FAIL) {
			((AlertDialog) dialog).setTitle(errTitle);
			((AlertDialog) dialog).setMessage(errMsg);
		}
	}

	/**
	 * Reached from the DLG_FAIL OK button. After closing the dialog, the screen finishes with
	 * RESULT_OK only when the global map holds a non-null SecretKey value; otherwise the user
	 * stays on the list.
	 */
	@Override // Alert dialog button clicks
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		if (Globals.myMap.getValue("SecretKey") != null) {
			myLogger.logString("Activation: Finished");
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override // on View clicks
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phone_list_btn_add_new:
			// The request code lets onActivityResult reload the list when Settings returns
			// RESULT_OK.
			startActivityForResult(new Intent(this, Settings.class),	ACTIVITY_SETTINGS);
			break;
		}
	}

	/**
	 * The success flag is not read: the adapter is notified, the overlay hidden and the counts
	 * refreshed either way.
	 */
	@Override
	public void onPhoneListReceived(boolean success) {
		adapter.notifyDataSetChanged();
		rlLoading.setVisibility(View.GONE);
		updateScreen();
	}
	
	@Override
	public void onEmptyPhoneListReceived() {
		adapter.notifyDataSetChanged();
		rlLoading.setVisibility(View.GONE);
		updateScreen();
		// The static TYPE is set first so it is already in place when getAlertDialogFragment is
		// called.
		AlertDialogFragment.TYPE = AlertDialogFragment.EMPTY_PHONE_LIST;
		getAlertDialogFragment();
	}

	@Override
	public void onDeleteTerminalClicked(TerminalListing selected) {
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(res.getString(R.string.deleting_terminal));
		pDialog.setMessage(res
				.getString(R.string.please_wait));
		pDialog.setIndeterminate(true);
		// The progress dialog stays up until onDeleteComplete cancels it.
		pDialog.show();
		mHostedConfig.delete(selected);

	}

	/**
	 * A terminal is activated when its Activated text equals the not_activated string or its
	 * PhoneNumber equals the demo string; any other terminal is released. For example, an
	 * activated terminal with a real number takes the release branch.
	 */
	@Override
	public void onUseTerminalClicked(TerminalListing selected) {
		// not activated or demo terminals get activated, others get released
		if(selected.Activated.contentEquals(res.getString(R.string.not_activated)) || selected.PhoneNumber.contentEquals(res.getString(R.string.demo))) {
			pDialog = new ProgressDialog(this);
			pDialog.setTitle(res
					.getString(R.string.activation));
			pDialog.setMessage(res.getString(R.string.please_wait));
			pDialog.setIndeterminate(true);
			pDialog.show();
			// Only the activation path stores the terminal, because continueActivation must resend
			// the same terminal after an agreement.
			setTerminal_store(selected);
			mHostedConfig.activate(selected);
		} else {		
			pDialog = new ProgressDialog(this);
			pDialog.setTitle(res.getString(R.string.releasing_activation));
			pDialog.setMessage(res.getString(R.string.please_wait));
			pDialog.setIndeterminate(true);
			pDialog.show();
			mHostedConfig.release(selected);
		}
		
	}

	@Override
	public void onEditTerminalClicked(TerminalListing selected) {
		// The chosen terminal is left in the shared config's EditTerminal field before opening the
		// same Settings activity the add button opens without setting it.
		mHostedConfig.EditTerminal = selected;
		startActivityForResult(new Intent(this, Settings.class),ACTIVITY_SETTINGS);
	}
	
	@Override	// on activity return 
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == ACTIVITY_SETTINGS) {
			if (resultCode == RESULT_OK) {
				// The overlay stays visible until a phone-list callback hides it again.
				rlLoading.setVisibility(View.VISIBLE);
				mHostedConfig.getPhoneList();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// The adapter keeps the single selected position; the list then scrolls so that row is
		// visible.
		TerminalListAdapter a = (TerminalListAdapter)lvTerminals.getAdapter();
		a.setSelectedPosition(position);
		lvTerminals.smoothScrollToPosition(position);
	}
	
	@Override
	public void onActivationComplete(boolean success, String title, String message) {
		// On success the screen closes with RESULT_OK; on failure the DLG_FAIL button decides
		// whether to close, based on SecretKey.
		pDialog.cancel();
		if (success) {
			toastMsg(res.getString(R.string.activated));
			setResult(RESULT_OK);
			finish();
		} else {
			errTitle = title;
			errMsg = message;
			showDialog(DLG_FAIL);
		}		
	}
	

	@Override
	public void onActivationNeedsAgreement(boolean success, String title,	String message) {

		// Success here means agreement text came back; showAgreementDialog cancels the progress
		// dialog, so only the failure branch cancels it here.
		if (success) {
			showAgreementDialog(message);
		} else {
			pDialog.cancel();
			setErrTitle(title);
			setErrMsg(message);
			showDialog(DLG_FAIL);
		}		
	}
	

	@Override
	public void onReleaseComplete(boolean success, String title, String message) {
		pDialog.cancel();
		// Unlike activation, a successful release keeps the screen open and refetches the list
		// with the overlay shown.
		if (success) {
			toastMsg(res.getString(R.string.released));
			rlLoading.setVisibility(View.VISIBLE);
			mHostedConfig.getPhoneList();
		} else {
			errTitle = title;
			errMsg = message;
			showDialog(DLG_FAIL);
		}		
	}

	@Override
	public void onDeleteComplete(boolean success, String title, String message) {
		pDialog.cancel();
		if (success) {
			TerminalListAdapter a = (TerminalListAdapter)lvTerminals.getAdapter();
			// The adapter's selection is cleared to -1 before the list is fetched again.
			a.setSelectedPosition(-1);
			toastMsg(res.getString(R.string.deleted));
			rlLoading.setVisibility(View.VISIBLE);
			mHostedConfig.getPhoneList();
		} else {
			errTitle = title;
			errMsg = message;
			showDialog(DLG_FAIL);
		}				
	}
	
	/**
	 * Cancels the activation progress dialog, removes any earlier agreement fragment with the same
	 * tag so only one is shown, then DialogFragment.show adds the new one and commits the
	 * transaction itself.
	 */
	public void showAgreementDialog(String agreement){
		pDialog.cancel();
			//starting another fragment
	        FragmentManager fm= getFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();
				
			//we want only one active fragment of this kind at a time so let's remove the previous fragment if any
			Fragment DialogFrag = fm.findFragmentByTag("User_Agreement_Dialog_Fragment");
	        if (DialogFrag!= null) {
					ft.remove(DialogFrag);
				}
					
				ft.addToBackStack(null);
				
				//starting the fragment
				UserAgreementDialogFragment newFragment = UserAgreementDialogFragment.newInstance(agreement);
		        // will display content as dialog
		        newFragment.show(ft,"User_Agreement_Dialog_Fragment");			
	}

	/**
	 * Invoked from the agreement dialog; it sets the agreement parameter to "No" and activates the
	 * stored terminal again, so the result returns through onActivationComplete or
	 * onActivationNeedsAgreement.
	 */
	@Override
	public void continueActivation() {
		pDialog = new ProgressDialog(this);
		pDialog.setTitle(res.getString(R.string.completing_activation));
		pDialog.setMessage(res.getString(R.string.please_wait));
		pDialog.setIndeterminate(true);
		pDialog.show();
		mHostedConfig.setsAgreementParam("No");
		mHostedConfig.activate(getTerminal_store());
	}

	public TerminalListing getTerminal_store() {
		return terminal_store;
	}

	public void setTerminal_store(TerminalListing terminal_store) {
		this.terminal_store = terminal_store;
	}

	public void setErrTitle(String errTitle) {
		this.errTitle = errTitle;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	
	@Override
	public void negBtnClicked(String DialogName) {
		
	}

	@Override
	public void posBtnClicked(String DialogName) {
		
	}
	


}
