/*
 * Runs the signature screen of a payment flow: buildScreen adds a banner fragment and a signature
 * fragment in one fragment transaction. When the signature fragment calls submit(), a transaction
 * that already has a host response only uploads its signature; otherwise the total is checked
 * against the amount limits and ProcessTransaction is run. Both paths end in
 * onPostExecuteConcluded, which hands an EMV transaction back to the card reader or opens the
 * Results screen. A Handler built in onStart is given to the static card reader in onResume, and
 * reader messages open Results or set an alert type that posBtnClicked later reads to cancel or
 * reverse the transaction.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.device.CardReader;
import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.PaymentType;
import com.veltaZo.ePNMobile.base.util.ProcessTransaction;
import com.veltaZo.ePNMobile.base.util.ProcessType;
import com.veltaZo.ePNMobile.base.util.UploadSignatureTask;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.math.BigDecimal;

public class SigCap extends AndroidScreen 
							implements SigCapFragment.OnSigcapListener, MiniKeypadFragment.OnKeypadListener,
							ProcessTransaction.processTransactionListener, aDialogFragmentClickListener, UploadSignatureTask.UploadSignatureListener {

	/**
	 * Copies the inherited myTransaction reference once, when the instance is created; back(),
	 * submit() and posBtnClicked() read myTransaction directly, so the two can differ if that
	 * reference is later changed.
	 */
	private Transaction myXact = myTransaction;
	/**
	 * Only valid between beginTransaction and commit in buildScreen; both fragment helpers add to
	 * it.
	 */
	private FragmentTransaction fragmentTransaction;
	/**
	 * Rebuilt on each onStart and handed to the card reader in onResume, so reader messages reach
	 * this instance's newest handler.
	 */
	private Handler handler;
	/**
	 * Static, so the reader set through setMyCardReader is shared by every SigCap instance; null
	 * means reader callbacks and the EMV handoff are skipped.
	 */
	private static CardReader myCardReader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		myLogger.logString("SigCap: onCreate");		
		super.onCreate(savedInstanceState);
		
	}
	
	/**
	 * Reuses a fragment already registered under the tag or makes a new one, and adds it to the
	 * pending fragmentTransaction, so buildScreen must open that transaction first.
	 */
	public void getBannerPhone() {
		Fragment newFragment = this.getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");
		if (newFragment == null) {
			newFragment = new BannerFragmentPhone();
		}
		fragmentTransaction.add(R.id.sigcap_banner_holder, newFragment, "Banner_Fragment_Phone_Tag");		
	}
	
	public void getSigCapFrag() {
		Fragment newFragment = this.getFragmentManager().findFragmentByTag("SigCap_Fragment_Tag");
		if (newFragment == null) {
			newFragment = new SigCapFragment();
		}
		fragmentTransaction.add(R.id.sigcap_content_holder, newFragment, "SigCap_Fragment_Tag");
	}
	
	@Override
	public void buildScreen() {
		Log.i("ANDROID_SCREEN", "SigCap Build Screen");
		setContentView(R.layout.sigcap);
		
		// Both fragments go into one transaction, so they appear together and share a single
		// back-stack entry.
		fragmentTransaction = this.getFragmentManager().beginTransaction();
		getBannerPhone();
		getSigCapFrag();
		
		fragmentTransaction.addToBackStack(null).commit();
		Log.i("ANDROID_SCREEN", "SigCap Build Screen: Done");
	}

	private void log(String msg) {
		if (Logger.getLogger().debugFlag()) {Log.i("ePNMobileFilter", msg);};
	}
	/**
	 * Total is Amount + Tip + Tax; e.g. 90,000 + 8,000 + 2,500 = 100,500 is rejected with the
	 * first toast unless allowMillion() is true, in which case it passes because it is below
	 * iOneMillion; a rejection shows a toast and returns false.
	 */
	private boolean validateXact() {
		BigDecimal totalAmount = myXact.Amount.add(myXact.Tip).add(myXact.Tax);
		if (!myXact.allowMillion() && totalAmount.compareTo(myXact.iOneHThousand) >= 0) {
			toastMsg("Total Amount Must Be Less Than $100,000.00");
			return false;
		}
		else if (totalAmount.compareTo(myXact.iOneMillion) >= 0)  {
			toastMsg("Total Amount Must Be Less Than $1,000,000.00");
			return false;
		}
		else return true;
	}

	// Activity Lifecycle
	public void onRestart() {
		Log.i("ANDROID_SCREEN", "SigCap: onRestart");
		  super.onRestart();
	}

	public void onStart() {
		Log.i("ANDROID_SCREEN", "SigCap: onStart");
		  // The handler must exist before onResume passes it to the card reader.
		  createHandler();		  
		  // A missing or already completed transaction closes the screen at once.
		  if (myXact == null || myXact.bComplete) {
			  finish();
		  }
		  super.onStart();
	}

	public void onStop() {
		Log.i("ANDROID_SCREEN", "SigCap: onStop");
		  super.onStop();

	}

	public void onResume() {
		Log.i("ANDROID_SCREEN", "SigCap: onResume");
		  // Refreshes the banner amounts each time the screen returns to the front.
		  updateBannerAmounts();
		  if(myCardReader != null) {
			  // Points the shared reader's context and callbacks at this activity whenever it
			  // resumes.
			  myCardReader.setCardReaderContext(this);
			  myCardReader.setCardReaderHandler(handler);
		  }
		  super.onResume();

	}

	public void onPause() {
		Log.i("ANDROID_SCREEN", "SigCap: onPause");
		  super.onPause();

	}

	public void onDestroy() {
		Log.i("ANDROID_SCREEN", "SigCap: onDestory");
		  super.onDestroy();

	}
	//Activity Lifecycle end
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);  
	}
	
	/**
	 * The hardware back key is ignored; leaving the screen goes through back(), which clears the
	 * tip before calling the superclass back behaviour.
	 */
	@Override
	public void onBackPressed() {}	// Do nothing
	private void createHandler(){		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Approval, decline and offline decline all open Results; card removal and
				// reversal set an alert type and show the alert dialog; any other code is ignored.
				switch (msg.what) {					
				case CardReader.XACT_APPROVAL:
				case CardReader.XACT_DECLINE:
				case CardReader.OFFLINE_DECLINE:
					getResultsScreen();
					break;
				case CardReader.CARD_REMOVED:
					// The type is stored statically on AlertDialogFragment, and posBtnClicked
					// reads it back to choose the action.
					AlertDialogFragment.setTYPE(AlertDialogFragment.MP200_XACT_CANCEL);
					getAlertDialogFragment();
					break;
				case CardReader.XACT_REVERSAL:				//reversePreviousTransaction
					AlertDialogFragment.setTYPE(AlertDialogFragment.REVERSAL_ALERT);
					getAlertDialogFragment();
					break;
				}				
			}
		};	
	}
	// sigcapFrag click listener
	@Override
	public void getPayInfo() {
		startActivity(new Intent(this, PayInfo.class));		
	}
	
	@Override
	public void getInventory() {
		startActivity(new Intent(this, InventoryActivity.class));		
	}
	
	@Override
	public void back() {
		myTransaction.Tip = BigDecimal.ZERO;
		updateBannerAmounts();
		// For check payments, CustInfoActivity is flagged as coming from the DL info step before
		// returning.
		if (myXact.PayType.get() == PaymentType.CHECK) {CustInfoActivity.setFromDLInfo(true);}
		super.onBackPressed();
	}
	
	@Override
	public void submit() {
		if (myTransaction.FullResponse.length() > 0) { // transaction already has a response, so just submit the signature
			submitSignatureOnly();
		}
		else {
			Log.i("SigCap", "Submitting transaction");
			// On a rejected amount the fragment's submit button is re-enabled so the user can
			// correct the amount and retry.
			if (!validateXact()) { // Amount is over the limit, re-enable submit
				SigCapFragment scFrag = (SigCapFragment)getFragmentManager().findFragmentByTag("SigCap_Fragment_Tag");
				if (scFrag != null) {
					scFrag.enableSubmit();
				}
			}
			else {
				Context myContext = this.getApplicationContext();
				// Uses this activity as listener, so the task's completion comes back through
				// onPostExecuteConcluded or loadTipScreen.
				ProcessTransaction proc = new ProcessTransaction(myContext,this);  
				proc.setListener(this);
				proc.execute();
			}
		}
	}
	//end sigcapFrag click listener
	
	// MiniKeypad click listener
	@Override
	public void keypadClicked(View v) {
		// Acts only when the keypad fragment exists and the clicked view is a Button; a "Done"
		// button first removes the keypad, and in both cases the click is forwarded to the
		// signature fragment.
		FragmentTransaction frag =  getFragmentManager().beginTransaction();	
		Fragment keypadFrag = this.getFragmentManager().findFragmentByTag("MiniKeypad_Fragment_Tag");	
		if ((keypadFrag) != null && v instanceof Button) {			
			if((((Button)v).getText()).equals("Done"))	{
				frag.remove(keypadFrag).commit();		// Remove keypad fragment
				sigCapFrag_doKeypad(v, keypadFrag);
			}
			else {
				sigCapFrag_doKeypad(v, keypadFrag);
			}
		}
	}
	
	/**
	 * Forwards the key to SigCapFragment.doKeypadClicked when that fragment is present; otherwise
	 * the click is dropped.
	 */
	public void sigCapFrag_doKeypad(View v, Fragment keypadFrag) {
		Fragment sigCapFrag =  getFragmentManager().findFragmentByTag("SigCap_Fragment_Tag");	
		if ((sigCapFrag) != null) {
			((SigCapFragment)sigCapFrag).doKeypadClicked(v);
		}
	}
	// end MiniKeypad Listener
	
	private void submitSignatureOnly() {
		// Uploads only the signature for myXact; its completion arrives in
		// onUploadSignatureComplete.
		UploadSignatureTask uploadSigTask = new UploadSignatureTask(this,myXact);
		uploadSigTask.setMyListener(this);
		uploadSigTask.execute();
	}
	
	@Override
	public void onPostExecuteConcluded() {  
		// An EMV transaction with a connected reader gets the host response sent back to the
		// reader instead of opening Results here.
		if (myCardReader != null && myXact.ProcessAs.getCurrent() == ProcessType.EMV) {     // Process transaction as card reader send response
			myCardReader.sendResponse();
		}
		else {					// Load results screen
			startActivity(new Intent(this, Results.class));
		}
	}

	@Override
	public void loadTipScreen() {
		startActivity(new Intent(this, TipScreen.class));
	}

	@Override
	public void negBtnClicked(String title) {		
	}

	@Override
	public void posBtnClicked(String title) {
		// The action depends on the static alert type set earlier: a cancel disconnects the
		// reader, resets the transaction and opens PayInfo; a reversal runs processReversal; every
		// other type does nothing.
		switch(AlertDialogFragment.getTYPE()) {
			case AlertDialogFragment.MP200_XACT_CANCEL:
				if (myCardReader != null) {
					myCardReader.disconnect();
				}
				myTransaction.reset();
				getPayInfo();
				break;
			case AlertDialogFragment.REVERSAL_ALERT:				// reverse Transaction
				processReversal();
				break;
			case AlertDialogFragment.INVALID_SIGNATURE_EMAIL:
			case 17:
			case 18:
			default: //do nothing
		}			
	}

	@Override
	public void onUploadSignatureComplete(boolean success) {
		// The success flag is not read, so both outcomes continue through the same completion
		// path.
		onPostExecuteConcluded();
	}
	public static void setMyCardReader(CardReader reader) {
		myCardReader = reader;
	}
	
	public static CardReader getMyCardReader() {
		return myCardReader;
	}
	
	private void getResultsScreen() {
		startActivity(new Intent(this, Results.class));	
	}
}
