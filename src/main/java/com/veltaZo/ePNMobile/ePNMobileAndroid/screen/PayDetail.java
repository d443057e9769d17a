/*
 * Drives the payment-detail screen. It picks and starts a card reader, audio-jack swiper or
 * Bluetooth swiper, turns their events into dialogs and screen updates, and then hands the payment
 * to signature capture, processing or the results screen. Device classes, the GetTrackFromServer
 * task and the private ProgressThread all post numbered messages to the Handler built in
 * set_up_handler, so all dialog and fragment work runs through that one switch. Dialogs are shown
 * by showDialog id: ids up to ST_INTERVALS are alerts, and higher ids are progress dialogs kept in
 * the static pDialog and last_prg_dlg; most handler cases remove the last progress dialog before
 * showing the next. Swipe state lives in bSwipeAllowed, bAudioSwiper, myAudioDevice, myCardReader
 * and shared Globals.myMap entries, which onResume and buildScreen recompute and onStop clears.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.device.AudioDevice;
import com.veltaZo.ePNMobile.base.device.BBPOS;
import com.veltaZo.ePNMobile.base.device.BTDevice;
import com.veltaZo.ePNMobile.base.device.BT_iMixPay;
import com.veltaZo.ePNMobile.base.device.BaseDevice;
import com.veltaZo.ePNMobile.base.device.CardReader;
import com.veltaZo.ePNMobile.base.device.symeVan;
import com.veltaZo.ePNMobile.base.device.uniMag;
import com.veltaZo.ePNMobile.base.listeners.OnCustInfoClickListener;
import com.veltaZo.ePNMobile.base.listeners.OnKeypadListener;
import com.veltaZo.ePNMobile.base.listeners.OnPayDetailLeftFragmentClickListener;
import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.base.util.AlertDialogFragmentSingleButton;
import com.veltaZo.ePNMobile.base.util.BluetoothService;
import com.veltaZo.ePNMobile.base.util.GetTrackFromServer;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.PaymentType;
import com.veltaZo.ePNMobile.base.util.PercentOrAbsolute;
import com.veltaZo.ePNMobile.base.util.ProcessEntryOnlyListener;
import com.veltaZo.ePNMobile.base.util.ProcessEntryOnlyTransaction;
import com.veltaZo.ePNMobile.base.util.ProcessTransaction;
import com.veltaZo.ePNMobile.base.util.ProcessType;
import com.veltaZo.ePNMobile.base.util.SerialCardData;
import com.veltaZo.ePNMobile.base.util.SerialMessage;
import com.veltaZo.ePNMobile.base.util.TransactionType;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.math.BigDecimal;

@SuppressLint("WrongViewCast")
public class PayDetail extends AndroidScreen implements DialogInterface.OnClickListener, OnPayDetailLeftFragmentClickListener, OnKeypadListener, OnCustInfoClickListener, BaseDevice.DeviceMessageListener, ProcessTransaction.processTransactionListener, aDialogFragmentClickListener, DialogInterface.OnCancelListener, DiscountDialogFragment.DiscountDialogListener, ProcessEntryOnlyListener, DLInfoFragment.OnDLInfoListener {
	public PayDetailLeftFragment leftFragment;
	private ProgressDialog deviceDialog;
	/**
	 * Receives jack events; onReceive sets bRegistered, and unregisterMyReceiver uses that flag so
	 * it unregisters at most once.
	 */
	private AudioJackReceiver audioJackReceiver = new AudioJackReceiver();
	private static String receiver_tag = "AudioJackReceiver";
	private FragmentTransaction fragmentTransaction;
	/**
	 * False means SALE; trantypeButtonClicked flips it, so the first click selects RETURN and the
	 * second goes back to SALE.
	 */
	private boolean bTranType;
	private DiscountDialogFragment discountDialogFragment;
	private View curFocus;
	private Handler mHandler;	
	/**
	 * Music-stream volume saved in onResume before it is raised to maximum; -1 means nothing has
	 * been saved, so onPause restores the volume only after a save.
	 */
	private int audioVolume = -1;
	private boolean bRegistered;
	/**
	 * True when some reader can take a swipe; updateSwiperInfo reads it together with bAudioSwiper
	 * to choose what the swiper label shows.
	 */
	private boolean bSwipeAllowed;
	/**
	 * True when the swipe comes through the audio jack rather than a Bluetooth device or card
	 * reader; onSwipeButtonClicked and the ST_PROGRESS timeout choose their path by it.
	 */
	private boolean bAudioSwiper;
	/**
	 * Set by nextButtonClickedDLInfo and cleared by custInfoButtonClicked; nextButtonClickCustInfo
	 * goes on to signature capture only for a check payment reached through
	 * nextButtonClickedDLInfo.
	 */
	private boolean isFromDLInfo;	
	/**
	 * Taken from Transaction.getTransaction() in every onStart; the handler writes parsed card
	 * data into it.
	 */
	private Transaction myXact;
	private AudioDevice myAudioDevice;
	private CardReader myCardReader;
	
	/**
	 * Static singleton shared by all instances; the constructor points its context at the newest
	 * PayDetail, and onStart points its handler at this screen's handler.
	 */
	private static BluetoothService myBTService;
	public ProgressThread pThread;
	/**
	 * Application context set in onCreate; getDeviceResetBool opens preferences through it.
	 */
	public static Context context;
	/**
	 * Fragment tags under which the picker dialogs are shown.
	 */
	public static final String PAYDETAIL_PROCESSINGCLASS_DIALOG_TAG = "Paydetail_ProcessingClass_Dialog_Tag";
	public static final String PAYDETAIL_PROCESSINGTYPE_DIALOG_TAG = "Paydetail_ProcessingType_Dialog_Tag";
	public static final String PAYDETAIL_STATE_DIALOG_TAG = "Paydetail_State_Dialog_Tag";
	public static final String PAYDETAIL_ACCOUNTTYPE_DIALOG_TAG = "Paydetail_AccountType_Dialog_Tag";
	
	// Base Dialog ID's
	public static final int DLG_ALERT = 3;
	public static final int DLG_SWIPER_ON = 4;
	public static final int DLG_CLEAR = 7;
	
	public static final int DLG_CONFIRM_AMT = 11;
	public static final int DLG_ENC_NOT_SUPPORTED = 12;
	public static final int DLG_SERIAL_NUM = 13;
	// Progress Dialog ID's
	public static final int DLG_CONNECT = 21;	
	public static final int DLG_SWIPE = 22;
	public static final int DLG_READING = 23;
	public static final int DLG_UPDATE = 24;
	public static final int DLG_AUTOCONFIG = 25;
	public static final int DLG_WAIT_RESPONSE = 26;	
	public static final int DLG_SWIPE_OR_INSERT = 27;
	public static final int DLG_PROCESSING = 28;
	
	/**
	 * Handler message id for each ProgressThread tick; the tick count travels in the message
	 * bundle under "total".
	 */
	public static final int ST_PROGRESS = 99;
	private static final int UNIMAG_FALLBACK_DELAY_MS = 7000;
	/**
	 * Number of ticks before a swipe times out and also the progress bar maximum; onCreateDialog
	 * uses it as the boundary between alert ids (up to 20) and progress-dialog ids (21 and above).
	 */
	public static final int ST_INTERVALS = 20;
	/**
	 * Milliseconds each ProgressThread tick sleeps. With ST_INTERVALS at 20, a swipe times out
	 * after about 21 seconds, because the first tick carries total 0 and the tick carrying 20 is
	 * sent after the 21st sleep.
	 */
	public static final int ST_INTERVAL = 1000;
	// Alerts 
	private static String alertTitle = "";
	/**
	 * Title and text read by onCreateDialog when it builds DLG_ALERT; alert() sets them before
	 * showing, and being static they outlive a recreated activity.
	 */
	private static String alertMsg = "";
	/**
	 * Id that onClick dispatches on; it is set only for the serial-number dialog and when restored
	 * in onCreate, and onClick resets it to 0.
	 */
	private static int activeDialog;
	
	// Progress Dialog
	private static ProgressDialog pDialog;
	/**
	 * onCancel, onResume and most handler cases read it to remove or act on the progress dialog
	 * currently shown.
	 */
	private static int last_prg_dlg; // Track last progress dialog displayed
	
	/**
	 * Builds the message handler at construction so device callbacks have a target before
	 * onCreate; onStart and onRestart rebuild it after onStop has cleared it.
	 */
	public PayDetail() {
		super();
		set_up_handler();	
		myBTService = BluetoothService.getInstance();
		myBTService.setContext(this);
	}

	/**
	 * Handles buttons of the dialogs that pass this activity as their listener. It dispatches on
	 * activeDialog rather than on the dialog object, so while activeDialog is 0 (for example, an
	 * alert() box or a showBBPOSMessage box) a click only runs the removal at the end.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (activeDialog){
		case DLG_ALERT:
			     alertMsg = ""; 
			     break;   
		case DLG_SWIPER_ON:
			dialog.cancel();
			// Start the swipe or open the bluetooth connection
			switch (which) {
			// The negative button is the one labelled swipe in DLG_SWIPER_ON. An audio swiper that
			// starts swiping ends the case; otherwise, or when startSwipe returns false, a
			// Bluetooth connect is tried and the connect dialog waits for the handler's connected
			// state.
			case DialogInterface.BUTTON_NEGATIVE:
				if (bAudioSwiper) {
					if (myAudioDevice.startSwipe()){
						break;
					}
				}			
				if (myBTService.connect()) {
					showDialog(DLG_CONNECT);
				} else{
					alert("Device Connection Issue","Can't Initate Device Connect." );
				}
				break;
			default:
				break;	
			}
			break;			
		// Only the positive button goes on to the Process activity; any other button just closes
		// the dialog.
		case DLG_CONFIRM_AMT:
			dialog.cancel();
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Intent intent = new Intent(this,Process.class);
				this.startActivity(intent);
			}
			break;
		case DLG_SERIAL_NUM:
			// The dialog's "201" button is positive and maps to symeVan; "801" is negative and
			// maps to uniMag. Either choice turns on audio swiping and stops jack detection.
			bAudioSwiper = bSwipeAllowed = true;
			unregisterMyReceiver();
			try {
				if (deviceDialog.isShowing()) {
					deviceDialog.dismiss();
				}
			} catch (NullPointerException npe) {
				Log.i(receiver_tag,"NullPointerException");
			}
			// Default values
			Globals.myMap.addMapItem("symeVanTest","false");
			Globals.myMap.addMapItem("Printer", "NONE");
			Globals.myMap.addMapItem("Paired","AudioDevice");
			Globals.myMap.addMapItem("PairedAddr",null);
			if (myAudioDevice != null) {
				myAudioDevice.onDestroy();
			}
	        switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				// Storing the uniMag name first means initAudioDevice's name comparison keeps or
				// rebuilds a uniMag rather than falling through to null.
				Globals.myMap.addMapItem(res.getString(R.string.swiper), res.getString(R.string.unimag));
				myLogger.logString("801 Selected");
				myAudioDevice = null;
				myAudioDevice = new uniMag(this,getmHandler());
				initAudioDevice();
				if (myAudioDevice != null) {
					myAudioDevice.onStart();
					myAudioDevice.setDeviceMessageListener(this);
				}
				break;
			case DialogInterface.BUTTON_POSITIVE:
				Globals.myMap.addMapItem(res.getString(R.string.swiper), res.getString(R.string.imagpro));
				myLogger.logString("201 Selected");
				myAudioDevice = new symeVan(this,getmHandler());
				initAudioDevice();
				if (myAudioDevice != null) {
					myAudioDevice.onStart();
					myAudioDevice.setDeviceMessageListener(this) ;
				}
				break;
			default:
				break;
			}			
	        break; 
		default:
			break;
		}
		
		// Show it no longer
		this.removeDialog(activeDialog);
		activeDialog = 0;
	}
	

	/**
	 * Builds the dialog for a showDialog id. Ids at or below ST_INTERVALS become AlertDialogs, for
	 * example DLG_SERIAL_NUM (13); larger ids become a new ProgressDialog stored in pDialog with
	 * last_prg_dlg set to the id, for example DLG_SWIPE (22). The platform caches the result per
	 * id until removeDialog, which is why callers remove an id before showing it again. An id with
	 * no case returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int progress_dlg) {
		Dialog dialog = null;
    	AlertDialog.Builder builder;
        
        if (progress_dlg <= ST_INTERVALS) {
        	new Dialog(this); // Dummy
        	builder = new AlertDialog.Builder(this);
			switch(progress_dlg){
			case DLG_ALERT:									
				dialog = builder.setMessage(alertMsg)
					.setCancelable(false)
					.setPositiveButton("OK", this)
					.setTitle(alertTitle)
					.create();
				break;
			case DLG_CLEAR:
				dialog = builder.setMessage("This will clear all transaction data.\nAre you sure?")
					.setCancelable(false)
					.setPositiveButton("OK", this)
					.setNegativeButton("Cancel",this)
					.create();
				break;
			case DLG_SWIPER_ON:
				dialog = builder.setTitle(res.getString(R.string.swipe))
					.setMessage("Please make sure swiper is connected.")
					.setCancelable(false).setPositiveButton("Cancel", this)
					.setNegativeButton(res.getString(R.string.swipe),this)
					.create();
				break;
			case DLG_SERIAL_NUM:
				String blanket = "Please select the first 3 digits of the serial number located on the bottom of your swiper";
				dialog = builder.setMessage(blanket)
					.setPositiveButton("201", this)
					.setNegativeButton("801", this)
					.setCancelable(false)
					.create();
				break;
			case DLG_ENC_NOT_SUPPORTED:
				dialog = builder.setMessage("Encrypted uniMag devices are not currently supported by ePNMobile.").setCancelable(false)
				.setPositiveButton("OK", this).create();
				break;						
			}   
     } else { // Progress Dialog Box
    	 
    		// A new ProgressDialog each time, so pDialog refers to the most recently created
    		// progress dialog, not necessarily the one on screen.
    		pDialog = new ProgressDialog(this);
    		last_prg_dlg = progress_dlg;  // Hold onto which one we display
    		switch (progress_dlg) {
    		case DLG_CONNECT:
    			  pDialog.setTitle("Connecting to Swiper");
    			  pDialog.setMessage("Please Wait...");
    			  pDialog.setIndeterminate(true);    	
    			  pDialog.setCancelable(false);
    			  pDialog.setCanceledOnTouchOutside(false);
    			  dialog = pDialog;
    			  break;
    		case DLG_SWIPE:
 			  	  pDialog.setTitle(res.getString(R.string.swipe));
    			  pDialog.setMessage("Please swipe/insert the card now.");
    			  pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    			  pDialog.setMax(ST_INTERVALS);
    			  pDialog.setCancelable(false);
    			  pDialog.setOnCancelListener(this);

    			  // Start Timer here
    			  pThread = ProgressThread.getProgressThread(getmHandler());
    			  // A thread that is alive but already told to stop will exit at its next check,
    			  // so cancel() drops it from the singleton and a fresh thread is taken; a Java
    			  // Thread cannot be started twice.
    			  if (pThread.isAlive() && pThread.currentState() == ProgressThread.STATE_DONE) {
    				  pThread.cancel();
    				  pThread = ProgressThread.getProgressThread(getmHandler());
    			  }
    			  // Only an unstarted thread is started here; an alive, still-running thread is
    			  // reused with its current count.
    			  if (!pThread.isAlive()) {
    				  pThread.reset();
    				  pThread.start();
    			  }
    			  dialog = pDialog;
    			  break;
    		case DLG_READING:
    			  pDialog.setTitle("Reading Swipe");
    			  pDialog.setMessage("Please Wait...");
    			  pDialog.setIndeterminate(true);
    			  dialog = pDialog;
    			  break;
          	case DLG_UPDATE:
				  pDialog.setTitle("Loading ePNMobile Pro Reader Config");
				  pDialog.setMessage("Please Wait...");
				  pDialog.setIndeterminate(true);    	
				  dialog = pDialog;
				  break;
          	case DLG_WAIT_RESPONSE:
          		
          		  pDialog.setMessage("Waiting For Response....");
				  pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				  pDialog.setCancelable(false);
				  pDialog.setIndeterminate(true);
				  dialog = pDialog;
          		  break;
          	case DLG_SWIPE_OR_INSERT:
			  	  pDialog.setMessage("Please Swipe or Insert card now");
				  pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				  pDialog.setMax(ST_INTERVALS);
				  pDialog.setCancelable(true);
				  pDialog.setOnCancelListener(this);
	
				  // Start Timer here
				  pThread = ProgressThread.getProgressThread(getmHandler());
				  // Unlike DLG_SWIPE, this case reuses an alive thread even if that thread has
				  // been told to stop.
				  if (!pThread.isAlive()) {
					  pThread.reset();
					  pThread.start();
				  }
				  dialog = pDialog;
				  break;
	        case DLG_PROCESSING:
			    pDialog.setMessage("Processing....");
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setCancelable(false);
				pDialog.setIndeterminate(true);
				dialog = pDialog;
					break;
          	case DLG_AUTOCONFIG:
    			pDialog.setTitle("ePNMobile Pro Reader Config");
				pDialog.setMessage("Attempting Auto Configuration.\n\nPlease Wait...");
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pDialog.setMax(10);
				pDialog.setCancelable(true);
				pDialog.setOnCancelListener(this);
				View v = pDialog.getCurrentFocus();
				if (v != null) {
					v.setKeepScreenOn(true);
				}
				dialog = pDialog;
				break;	
        	default:
	        	pDialog = null;
          		break;
    		}       
     }
	   return dialog;
	}
	
	/**
	 * Shown for handler message 9. Its OK button tells the Bluetooth device to cancel the swipe
	 * and clears the transaction before calling getPayInfo.
	 */
	private void showEMVTimeoutAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.timeout)).setMessage(R.string.xact_timeout).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SerialMessage message = myBTService.getDevice().swipe_cancel();
				myBTService.write(message.getBytes());
				myTransaction.reset();
				getPayInfo();
			}
		});
		
		builder.create();
		builder.show();
	}

	
	/**
	 * Acts on last_prg_dlg rather than on the dialog passed in. The DLG_AUTOCONFIG case needs
	 * myAudioDevice to be a uniMag, because the cast throws for any other type.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (pDialog != null) {
			switch (last_prg_dlg){
			case DLG_AUTOCONFIG:
				((uniMag ) myAudioDevice).autoConfigStop();
				removeDialog(last_prg_dlg);
				break;
			case DLG_SWIPER_ON:
				getmHandler().obtainMessage(AudioDevice.MESSAGE_SWIPER_CANCEL).sendToTarget();
				removeDialog(last_prg_dlg);
				break;
			case DLG_UPDATE:
				log("DIALOG CANCELED");
				break;
			}
		}
	}
	
	/**
	 * Needs pDialog to exist, because its message is changed before the task starts; the task is
	 * told to hide its own processing dialog and reports back to this activity as its listener.
	 */
	private void processTransaction() {
		pDialog.setMessage("Processing Transaction...");
		ProcessTransaction trans = new ProcessTransaction(getApplicationContext(),this);
		trans.setListener(this);
		trans.setHideProcessDialog(true);
		trans.execute();
	}
	
	/**
	 * Records an offline decline through an entry-only task, passing the offline-decline text as
	 * its parameter; when the task ends, onEntryOnlyTaskFinished sends the offline response to the
	 * Bluetooth device or moves on to Results for a card reader.
	 */
	private void processEntryOnlyXact() {
		ProcessEntryOnlyTransaction trans = new ProcessEntryOnlyTransaction(PayDetail.this, myTransaction);
		trans.setOfflineDecline(true);
		trans.setpListener(this);
		trans.execute(getString(R.string.emv_offline_decline));
	}
	
	/**
	 * The offline response is written to the device before the alert appears. The OK button clears
	 * the device buffer, disconnects, removes the progress dialog and resets the transaction
	 * before getPayInfo.
	 */
	private void displayOfflineApproval() {
		SerialMessage msg = myBTService.getDevice().sendOfflineResponse();
		myBTService.write(msg.getBytes());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(PayDetail.this);
		builder.setMessage(getString(R.string.offline_approval_message)).
		setCancelable(false).
		setTitle(getString(R.string.error)).
		setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				myBTService.getDevice().clearReadBuffer();
				myBTService.disconnect();
				removeDialog(last_prg_dlg);
				myTransaction.reset();
				getPayInfo();
			}
		});
		builder.create();
		builder.show();
	}
	
	private void showMP200ErrorAlert(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PayDetail.this);
		
		builder.setMessage(error).setTitle(getString(R.string.error)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * The OK button cancels the timer first, so creating DLG_SWIPE takes a fresh thread and a full
	 * countdown; the handler cases that call this have already removed the last progress dialog,
	 * so showDialog rebuilds it.
	 */
	private void showSwipeCardAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PayDetail.this);
		
		builder.setMessage("Please swipe, insert, or try another card.").
			setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (pThread != null) {
						pThread.cancel();
					}
					showDialog(DLG_SWIPE);
				}
			});
		
		builder.create().show();
	}
	
	/**
	 * Restarts the swipe countdown the same way as showSwipeCardAlert, with a swipe-only prompt.
	 */
	private void showFallbackAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PayDetail.this);
		
		builder.setMessage("Please swipe card."). 
		setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (pThread != null) {
					pThread.cancel();
				}
				showDialog(DLG_SWIPE);
			}
		});
		builder.create().show();		
	}
	
	/**
	 * Passes this activity as the button listener, so the OK press goes through onClick and its
	 * activeDialog dispatch.
	 */
	private void showBBPOSMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PayDetail.this);
		builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.ok_button_label), PayDetail.this);
		builder.create().show();
		
	}
	
	/**
	 * Installs the handler that receives every device, task and timer message. It is created on
	 * the thread that calls this method (through the constructor, onStart or onRestart), so its
	 * cases run on that thread and touch dialogs and fragments directly. Each case is tied to one
	 * numeric code, whichever source posts it.
	 */
	public void set_up_handler() {    
		setmHandler(new Handler(){
			@Override
			public void handleMessage(Message msg)
			{		
				switch(msg.what)
				{
				case 1: // Bluetooth state change
					myLogger.logString("MESSAGE_STATE_CHANGE: "+msg.arg1);
					switch(msg.arg1)
					{
					// Order matters: the connect dialog is removed, stale card data is cleared,
					// and the swipe-prepare command is written before the next dialog appears. EMV
					// devices get a spinner that waits for the device; other devices get
					// DLG_SWIPE, whose creation starts the timeout thread.
					case BluetoothService.STATE_CONNECTED: // Connected
						removeDialog(last_prg_dlg); // Remove the current dialog
						pDialog.setMessage("Connected");
						myXact.clearCardData();
						SerialMessage message = myBTService.getDevice().swipe_prepare();
						myBTService.write(message.getBytes());
						if(myBTService.getDevice().isEMVDevice())
							showDialog(DLG_WAIT_RESPONSE);
						else {
							myLogger.logString("STATE_CONNECTED: Calling Swipe DLG");
							showDialog(DLG_SWIPE); // Spin and wait
						}
						break;
					case BluetoothService.STATE_CONNECTING: // Connecting
						pDialog.setMessage("Please make sure Bluetooth device is on.");
						break;
					}
					break;
				case 6: // Timeout
					myLogger.logString("MESSAGE_TIMEOUT: "+msg.arg1);
					switch(msg.arg1)
					{
					// An empty buffer means no bytes arrived, so the timeout is ignored. Otherwise
					// the bytes are parsed into card data and the buffer is cleared so they are
					// not parsed twice. The screen is refreshed, and the device gets its
					// pre-disconnect command before the link closes.
					case 11: // Read timeout
						if(myBTService.getDevice().getReadBuffer().length() == 0){
							myLogger.logString("READ TIMEOUT_IO: Empty Read Buffer");
							break;
						}
						myXact.CardData = myBTService.getDevice().parse_swipe();
						myLogger.logString("READ TIMEOUT_IO: Swipe Parsed");
						myBTService.getDevice().clearReadBuffer();
						myXact.parseCardData();
						myLogger.logString("READ TIMEOUT_IO: Card Data Parsed - "+myXact.CardData.getTruncatedCardNum());
						leftFragment.updateScreenFromParent();
						pDialog.setMessage("Disconnected");

						SerialMessage message = myBTService.getDevice().pre_disconnect();
						myLogger.logString("READ TIMEOUT_IO: PreDisconnect");
						myBTService.write(message.getBytes());
						myBTService.disconnect();

						removeDialog(last_prg_dlg); // Remove the current dialog
						// The bad-card alert comes after disconnecting, so a failed read still
						// ends the session; only a good card reaches the left fragment, with its
						// truncated number.
						if (!myXact.CardData.isCardGood()){
							myLogger.logString("READ TIMEOUT_IO: Bad Card Data");
							alert(res.getString(R.string.swipe),getString(R.string.error_reading_card));
							break;
						}
						myLogger.logString("READ TIMEOUT_IO: Good Card Data");
						leftFragment.onSwipeReceived(myXact.CardData.getTruncatedCardNum());
						break;

					// Acts only while the service is still connecting, so a connection that
					// completed in time is left alone. It reuses the message variable declared
					// under case 11, which Java allows because all cases of the inner switch share
					// one block.
					case 15: // Connect timeout
						if(myBTService.getState() == BluetoothService.STATE_CONNECTING){
							myLogger.logString("TIMEOUT_CONNECT");
							message = myBTService.getDevice().swipe_cancel();
							myBTService.write(message.getBytes());
							myBTService.disconnect();
						}

						break;
					}
					break;
				// The alert text comes from the message bundle under "toast".
				case 5:
					removeDialog(last_prg_dlg);
					alert("Bluetooth Device Connection", msg.getData().getString("toast"));
					break;
				// A non-empty buffer that parse_swipe cannot turn into card data raises the read
				// error; the buffer is then cleared whether or not parsing succeeded.
				case 8:
					if(myBTService.getDevice().getReadBuffer().length() == 0){
						myLogger.logString("READ TIMEOUT_IO: Empty Read Buffer");
						break;
					}
					if (myBTService.getDevice().parse_swipe() == null) {
						alert(res.getString(R.string.swipe),getString(R.string.error_reading_card));
					}
					myBTService.getDevice().clearReadBuffer();
					break;
				case 9:
					showEMVTimeoutAlert();
					break;
				// Both offline-decline codes record the decline through processEntryOnlyXact.
				case CardReader.OFFLINE_DECLINE:
				case CardReader.OFFLINE_NFC_DECLINE:
					processEntryOnlyXact();
					break;
				// These cases set the alert type first, because posBtnClicked reads
				// AlertDialogFragment.getTYPE() to decide what the OK button does.
				case CardReader.MP200_BAD_CARD_READ:
					AlertDialogFragment.setTYPE(AlertDialogFragment.BAD_CARD_READ);
					getAlertDialogFragment();
					break;
				case CardReader.XACT_CANCELLED:
					removeDialog(last_prg_dlg);
					AlertDialogFragment.setTYPE(AlertDialogFragment.MP200_XACT_CANCEL);
					getAlertDialogFragment();
					break;
				case CardReader.CALL_SUPPORT:
					removeDialog(last_prg_dlg);
					AlertDialogFragment.setTYPE(AlertDialogFragment.MP200_CALL_SUPPORT);
					getAlertDialogFragment();
					break;
				case CardReader.CARD_REMOVED:
					AlertDialogFragment.setTYPE(AlertDialogFragment.MP200_XACT_CANCEL);
					getAlertDialogFragment();
					break;
				case CardReader.XACT_REVERSAL:
					removeDialog(last_prg_dlg);
					AlertDialogFragment.setTYPE(AlertDialogFragment.REVERSAL_ALERT);
					getAlertDialogFragment();
					break;
				case CardReader.XACT_TIMEOUT:
					AlertDialogFragment.setTYPE(AlertDialogFragment.XACT_TIMEOUT);
					getAlertDialogFragment();
					break;
				case uniMag.UNIMAG_LOAD_ERROR:
					toastMsg("Unable to download ePNMobile Pro Reader Config update.");
					break;
				case uniMag.UNIMAG_LOAD_START:
					showDialog(DLG_UPDATE);
					break;
				case uniMag.UNIMAG_LOAD_DONE:
				case uniMag.UNIMAG_AUTOCONFIG_DONE:
					removeDialog(last_prg_dlg);
					break;
				// The timer is stopped first so no timeout follows the read. myXact's card data is
				// then parsed and marked swiped, the drawer is unlocked, and the card info goes to
				// the fragment. The reader is disconnected last, which requires myCardReader to be
				// set.
				case CardReader.RECEIVED_CARD_DATA:
				case 900:
					if (pThread != null && pThread.currentState() != ProgressThread.STATE_DONE) {
						pThread.setState(ProgressThread.STATE_DONE);
					}
					myXact.parseCardData();
					myTransaction.CardData.setisSwiped();
					getmDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED); // Unlocked
					leftFragment.onSwipeReceived(myXact.CardData.getCardInfo());
					myCardReader.disconnect();
					break;				
				case 2: // Reading
					// The timer is stopped if a swipe dialog created it. The reading dialog replaces
					// the current one only once.
					if (pThread != null && pThread.currentState() != ProgressThread.STATE_DONE) {
						pThread.setState(ProgressThread.STATE_DONE);
					}
					if (last_prg_dlg != DLG_READING){
						removeDialog(last_prg_dlg); // Remove the current dialog
						myLogger.logString("MESSAGE_READ");
						showDialog(DLG_READING); // Spin and wait
					}
					break;
				case 4: // Device name
					CharSequence spinNumber = "Connected to " + msg.getData().getString("device_name");

					Toast.makeText(getApplicationContext(), spinNumber, Toast.LENGTH_SHORT).show();
					break;
				// Logs each outgoing command as hex, with arg1 alongside it.
				case 3: // Write
					byte[] writeBuf = (byte[]) msg.obj;
					SerialMessage writeMessage = new SerialMessage(false);
					writeMessage.appendBytes(writeBuf);
					myLogger.logString("MESSAGE_WRITE:"+msg.arg1+":"+writeMessage.toHexString());
					break;
				// Each tick moves the bar, and total 20 (ST_INTERVALS) means the swipe has timed
				// out. The dialog is removed and the thread stopped, then the active source is
				// shut down: a card reader disconnects, a Bluetooth swiper gets swipe-cancel and
				// pre-disconnect commands before the link closes, and an audio swiper cancels its
				// swipe.
				case ST_PROGRESS:   
					int total = msg.getData().getInt("total");
					pDialog.setProgress(total);
					if (total >= ST_INTERVALS) {
						removeDialog(last_prg_dlg); // Remove the current dialog
						pThread.setState(ProgressThread.STATE_DONE);
						if(myCardReader != null){
							myCardReader.disconnect();
						}
						else if (!bAudioSwiper) {
							SerialMessage message = myBTService.getDevice().swipe_cancel();
							myBTService.write(message.getBytes());
							message = myBTService.getDevice().pre_disconnect();
							myBTService.write(message.getBytes());
							myBTService.disconnect();
						}
						else {
							myAudioDevice.cancelSwipe();
						}
					}
					break;
				// Starts online processing while the current progress dialog stays open for
				// processTransaction to relabel.
				case CardReader.PROCESS_XACT:
					processTransaction();
					break;
				// Both outcomes close the Bluetooth link and the dialog; an approval then carries
				// on as if Next were pressed, and a decline goes straight to Results.
				case CardReader.XACT_APPROVAL:
					myBTService.disconnect();
					removeDialog(last_prg_dlg);
					nextButtonClicked();
					break;
				case CardReader.XACT_DECLINE:
					myBTService.disconnect();
					removeDialog(last_prg_dlg);
					continueTransaction();
					break;
				case uniMag.UNIMAG_AUTOCONFIG_PROGRESS:
					int prg = msg.getData().getInt("total");
					pDialog.setProgress(prg);
					break;
				// Refreshes the label, then replaces the connect dialog with DLG_SWIPE, which
				// starts the countdown.
				case CardReader.BLUETOOTH_READER_CONNECTED:
					updateSwiperInfo();
					removeDialog(last_prg_dlg);
					showDialog(DLG_SWIPE);
					break;
				case AudioDevice.MESSAGE_SWIPER_TIMEDOUT:
					log("Received AudioDevice Swiper Timedout");
					removeDialog(last_prg_dlg);					
					// The serial-number choice is routed through onClick, so activeDialog is set
					// here first. The dialog appears only while symeVanTest is "true", which is
					// what unimagRunnable stores when it tries the symeVan first.
					String test = null;
					test = Globals.myMap.getValue("symeVanTest");
					if (test != null && test.equalsIgnoreCase("true")) {
						activeDialog = DLG_SERIAL_NUM;
						showDialog(DLG_SERIAL_NUM);
					}
					break;
				case AudioDevice.MESSAGE_SWIPER_CONNECTED:
					log("Received AudioDevice Swiper Connected");
					removeDialog(last_prg_dlg);
					updateSwiperInfo();
					break;
				case AudioDevice.MESSAGE_SWIPER_DISCONNECTED:
					log("Received AudioDevice Swiper Disconnected");
					// Stop the swiper engine
					myAudioDevice.cancelSwipe();
					updateSwiperInfo();
					break;
				// A bad audio swipe marks the card bad, drops the buffered bytes and unlocks the
				// drawer, which the iMagPro track case locks.
				case AudioDevice.MESSAGE_SWIPER_BADSWIPE:
					log("MESSAGE_SWIPER_BAD_SWIPE");
					myXact.CardData.setCardGood(false);
					myAudioDevice.clearReadBuffer();
					alert("Error", "Error Reading Card Swipe");
					if (leftFragment != null) {
						leftFragment.bad_swipe();
					}
					getmDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					break;
				case AudioDevice.MESSAGE_SWIPER_READY:
					log("Received AudioDevice Swiper Ready");	
					showDialog(DLG_SWIPE);
					break;
				case AudioDevice.MESSAGE_SWIPER_STARTING:
					log("Received AudioDevice Swiper Starting");
					break;
				// The timer is stopped and zeroed before parsing, so no timeout arrives while the
				// result is checked; the device's swipe is cancelled only after its buffer has
				// been read.
				case AudioDevice.MESSAGE_SWIPER_READ:
					log("Received AudioDevice Swiper Read");
					removeDialog(last_prg_dlg); // Remove the current dialog
					if (pThread != null) {
						pThread.setState(ProgressThread.STATE_DONE);
						pThread.reset();
					}
					myXact.CardData = myAudioDevice.parse_swipe();
					myAudioDevice.clearReadBuffer();
					myAudioDevice.cancelSwipe();
					myXact.parseCardData();
						// The checks run in this order: amount, card quality, encryption.
						// compareTo is used so that an amount of 0.00 counts as zero, although
						// BigDecimal.equals would tell 0.00 and 0 apart; a null amount skips this
						// check.
						if (myXact.Amount != null && myXact.Amount.compareTo(BigDecimal.ZERO) == 0) {
							alert("Wait!", "Please enter an Amount first");
							break;
						} else if (!myXact.CardData.isCardGood()) {
							alert("Error", "Error Reading Card Swipe");
							break;
						} else if (myAudioDevice.isSwipeEncrypted() && !myAudioDevice.isEncryptionAllowed()) {
							myXact.CardData = new SerialCardData();
							showDialog(DLG_ENC_NOT_SUPPORTED);
							break;
						} else {
							myTransaction.CardData.setisSwiped();
							leftFragment.onSwipeReceived(myXact.CardData.getTruncatedCardNum());
						}
					break;
				// Here the track arrives as text in msg.obj and goes to the left fragment as it
				// is, with no card-quality check. For an iMagPro the fragment's buttons are
				// disabled and the drawer is locked closed; other cases unlock the drawer again.
				case AudioDevice.MESSAGE_SWIPER_GET_TRACK:
					Log.i("symeVan", "MESSAGE_SWIPER_GET_TRACK");
					removeDialog(last_prg_dlg); // Remove the current dialog
					if (is_iMagPro()) {
						Log.i("symeVan", "is imag");
						leftFragment.enable_buttons(false);
						getmDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); // Locked closed
					}
					
					if (pThread != null) {
						pThread.setState(ProgressThread.STATE_DONE);
						pThread.reset();
					}
					
					if (myXact.Amount != null && myXact.Amount.compareTo(BigDecimal.ZERO) == 0) {
						alert("Wait!", "Please enter an Amount first");
						break;
					} else if (myAudioDevice.isSwipeEncrypted() && !myAudioDevice.isEncryptionAllowed()) {
						myXact.CardData = new SerialCardData();
						showDialog(DLG_ENC_NOT_SUPPORTED);
						break;
					} else {
						myTransaction.CardData.setisSwiped();
						leftFragment.onSwipeReceived(msg.obj.toString());
					}
					break;
				// Posted by onCancel; stops the audio swipe and the timer, and copes with either
				// of them being null.
				case AudioDevice.MESSAGE_SWIPER_CANCEL:
					log("Received AudioDevice Swiper Cancel");
					if (myAudioDevice != null) {
						myAudioDevice.cancelSwipe();
					}
					if (pThread != null) {
						pThread.setState(ProgressThread.STATE_DONE);
						pThread.reset();
					}
					break;
				case AudioDevice.MESSAGE_SWIPER_UPDATE:
					log("Received AudioDevice Swiper Update");
					updateSwiperInfo();
					break;
				// Cancels the pending myTask so the uniMag fallback never runs, stops listening
				// for jack events and closes the detecting dialog; a null deviceDialog is caught
				// and logged.
				case AudioDevice.MESSAGE_SWIPER_SYMEVAN:
					Log.i("SYMEVAN", "Message passed to PayDetail activity");
					if (getmHandler() != null) {
						getmHandler().removeCallbacks(myTask);
					}
					unregisterMyReceiver();
					try {
						if (deviceDialog.isShowing()) {
							deviceDialog.dismiss();
						}
					} catch (NullPointerException npe) {
						Log.i(receiver_tag,"NullPointerException");
					}
					bSwipeAllowed = true;
					bAudioSwiper = true;
					break;
				// Parses like MESSAGE_SWIPER_READ but without the amount, card or encryption
				// checks; the full card info, not the truncated number, goes to the fragment.
				case AudioDevice.MESSAGE_SWIPER_RECEIVED_TRACK:
					myXact.CardData = myAudioDevice.parse_swipe();
					myAudioDevice.clearReadBuffer();
					myAudioDevice.cancelSwipe();
					myXact.parseCardData();
					myTransaction.CardData.setisSwiped();
					getmDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					leftFragment.onSwipeReceived(myXact.CardData.getCardInfo());
					
					break;
				// After the amount check, the card data is reset to an empty SerialCardData and
				// the fragment receives the track text from msg.obj. On the zero-amount path,
				// alert() removes the progress dialog instead.
				case CardReader.BLUETOOTH_SWIPER_GET_TRACK:
					if (myXact.Amount != null && myXact.Amount.compareTo(BigDecimal.ZERO) == 0) {
						alert("Wait!", "Please enter an Amount first");
						break;
					}
					myXact.CardData = new SerialCardData();
					myTransaction.CardData.setisSwiped();
					leftFragment.onSwipeReceived(msg.obj.toString());
					removeDialog(last_prg_dlg);
					break;
				case CardReader.BAD_SWIPE:
					log("MESSAGE_SWIPER_BAD_SWIPE");
					
					removeDialog(last_prg_dlg); // Remove the current dialog
					myXact.CardData.setCardGood(false);
					alert("Error", "Error Reading Card Swipe");
					if (leftFragment != null) {
						leftFragment.bad_swipe();
					}
					getmDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					break;
				// Hands raw swipe data to GetTrackFromServer with this handler, so its result
				// comes back as another message here.
				case 608:
					startGetTrackFromServerTask(msg.obj.toString());
					break;
				// Stops the timer, closes the dialog and opens signature capture with the card
				// reader.
				case CardReader.PROCESS_BBPOS_EMV_XACT:
					if (pThread != null && pThread.currentState() != ProgressThread.STATE_DONE) {
						pThread.setState(ProgressThread.STATE_DONE);
					}
					removeDialog(last_prg_dlg);
					getSigCapForBBPOS();
					break;
				// The text in msg.obj is shown after the reader is disconnected and the timer is
				// stopped.
				case CardReader.SEND_MESSAGE:
					if (pThread != null && pThread.currentState() != ProgressThread.STATE_DONE) {
						pThread.setState(ProgressThread.STATE_DONE);
					}
					if (myCardReader != null) {
						myCardReader.disconnect();
					}
					removeDialog(last_prg_dlg);
					showBBPOSMessage(msg.obj.toString());
					break;
				case CardReader.XACT_TERMINATED:
					break;
				// Drops any buffered device bytes and closes the link before moving on to Results.
				case CardReader.CONTINUE_TRANSACTION:
					myBTService.getDevice().clearReadBuffer();
					myBTService.disconnect();
					continueTransaction();
					break;
				case CardReader.SHOW_SWIPE_ALERT:
					removeDialog(last_prg_dlg);
					showSwipeCardAlert();
					break;
				case CardReader.SHOW_FALLBACK_ALERT:
					removeDialog(last_prg_dlg);
					showFallbackAlert();
					break;
				// Replaces the swipe countdown with an indeterminate processing spinner; the timer
				// is stopped and zeroed so no timeout arrives while the card is read.
				case CardReader.READING_CARD:
					removeDialog(last_prg_dlg);
					if(pThread != null){
						pThread.setState(ProgressThread.STATE_DONE);
						pThread.reset();
					}
					showDialog(DLG_PROCESSING);
					break;
				case CardReader.MP200_ERROR:
					myBTService.getDevice().clearReadBuffer();
					myBTService.disconnect();
					removeDialog(last_prg_dlg);
					showMP200ErrorAlert(msg.obj.toString());
					break;
				case CardReader.OFFLINE_APPORVAL:
					displayOfflineApproval();
					break;
				// The banner is refreshed first; for example, a last four of "1234" reaches the
				// fragment as "X1234".
				case CardReader.CARD_SWIPE:
					if (pThread != null && pThread.currentState() != ProgressThread.STATE_DONE) {
						pThread.setState(ProgressThread.STATE_DONE);
					}
					removeDialog(last_prg_dlg);
					updateBannerPhone();
					leftFragment.onSwipeReceived("X" + myXact.CardData.getsLastFour());
					break;
				case CardReader.BLUETOOTH_UNABLE_TO_CONNECT:
					removeDialog(last_prg_dlg);
					showUnableToConnectDialog();
					break;
				case CardReader.CARD_READER_ERROR:
					removeDialog(last_prg_dlg);
					showCardReaderErrorAlert();
					break;
				default:
					Log.i("PayDetail handler", "default");
					break;
				}
			}
		});
	}
	
	/**
	 * SigCap gets the reader through a static setter, so the setter must run before the activity
	 * starts.
	 */
	private void getSigCapForBBPOS() {	
		SigCap.setMyCardReader(myCardReader);
		Intent intent = new Intent(this, SigCap.class);
		this.startActivity(intent);
	}	
	
	private void showUnableToConnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PayDetail.this);
		
		builder.setMessage(getString(R.string.bluetooth_unable_to_connect)).
		setTitle(getString(R.string.connection_failed)).
		setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	private void showCardReaderErrorAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PayDetail.this);
		
		builder.setMessage(getString(R.string.card_reader_error)).
		setTitle(getString(R.string.error)).
		setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * Passes the mHandler field, which is null after onStop, so results are delivered only while
	 * this handler is installed.
	 */
	private void startGetTrackFromServerTask(String swipeData) {
		GetTrackFromServer getTrackFromServerTask = new GetTrackFromServer(this, mHandler);
		getTrackFromServerTask.execute(swipeData);		
	}

	public void clearPaymentDisplay () {
		leftFragment.reset();
	}
	
	public void updateSwiperLabel(String swiper) {
		if(leftFragment != null){
			leftFragment.onSwiperConnected(swiper);
		}
	}
		
	/**
	 * Called when the entry-only task completes. A paired Bluetooth device takes priority and
	 * receives the offline response; otherwise a card reader moves on to Results; with neither,
	 * nothing happens.
	 */
	@Override
	public void onEntryOnlyTaskFinished() {
		if(myBTService.getDevice() != null){
			SerialMessage message = myBTService.getDevice().sendOfflineResponse();
			myBTService.write(message.getBytes());
		} else if (myCardReader != null){
			continueTransaction();
		}
	}
	
	/**
	 * Destroys the current audio device and drops any queued unimagRunnable; myAudioDevice must be
	 * set, since onDestroy is called without a null check.
	 */
	public void stopUnimagRunnable() {
		Log.i(receiver_tag,"stopUnimagRunnable");
		myLogger.logString("stopUnimagRunnable");

		myAudioDevice.onDestroy();
		getmHandler().removeCallbacks(unimagRunnable);
	}

	/**
	 * Guarded by bRegistered because unregistering a receiver that is not registered throws
	 * IllegalArgumentException; the flag is cleared so a second call does nothing.
	 */
	public void unregisterMyReceiver() {
		Log.i(receiver_tag,"RECEIVER UNREGISTERED");
		if(bRegistered) {
			unregisterReceiver(audioJackReceiver);
			bRegistered = false;
		}
	}

	/**
	 * Listens for audio-jack events. The "state" extra defaults to 0; only 1 opens the detecting
	 * dialog and posts unimagRunnable, which starts the symeVan attempt and its uniMag fallback
	 * timer, and any other state just logs.
	 */
	public class AudioJackReceiver extends BroadcastReceiver
	{
		// A plugged-in headset jack device starts the swiper detection
		@Override			
		public void onReceive(Context context, Intent intent) {
			bRegistered = true;
			int state = 0;
			String action = intent.getAction();
			state = intent.getIntExtra("state", 0);
			myLogger.logString("Detecting device");
			String mS = Integer.toString(state);
			if (state == 1) {
				deviceDialog = ProgressDialog.show(context, "", "Detecting device");
				getmHandler().post(unimagRunnable);
			}
			Log.i(receiver_tag, "bRegistered:onReceive " + bRegistered);
		}
	}
	
	// Falls back to the uniMag when no iMagPro answered in time
	private Runnable myTask = new Runnable() {
		@Override
		public void run () {
			myLogger.logString("myTask Runnable called");
			Log.i(receiver_tag, "Runnable executed");

			// Tears down the symeVan attempt and stops reacting to jack events before the uniMag
			// is created in its place.
			stopUnimagRunnable();
			unregisterMyReceiver();
			
			// The map entries are written before the uniMag is built so initAudioDevice compares
			// against the uniMag name; both swipe flags are then set so updateSwiperInfo and
			// onSwipeButtonClicked take the audio path.
			Globals.myMap.addMapItem(res.getString(R.string.swiper), res.getString(R.string.unimag));
			Globals.myMap.addMapItem("Printer", "NONE");
			Globals.myMap.addMapItem("Paired","AudioDevice");
			Globals.myMap.addMapItem("PairedAddr",null);
			myLogger.logString("UniMag started");
			
			myAudioDevice = null;
			myAudioDevice = new uniMag(PayDetail.this,getmHandler());
			bSwipeAllowed = true;
			bAudioSwiper = true;
			initAudioDevice();
			if (myAudioDevice != null) {
				myAudioDevice.onStart();
				myAudioDevice.setDeviceMessageListener(PayDetail.this);
			}
			Log.i(receiver_tag,"bRegistered:run " + bRegistered);
		}
	};
	/**
	 * Runs when a device is plugged into the jack. It starts an symeVan now and schedules myTask
	 * to switch to a uniMag after UNIMAG_FALLBACK_DELAY_MS (7000 ms) unless message 510 cancels it.
	 */
	private Runnable unimagRunnable = new Runnable() {
		@Override
		public void run() {			
			// The "Swiper" map entry must be set, because equalsIgnoreCase is called on it.
			String value = Globals.myMap.getValue("Swiper");
			Log.i(receiver_tag,value);
			myLogger.logString("uniMagRunnable called");
			if (value.equalsIgnoreCase("auto") || value.equalsIgnoreCase("autodetect")) {
			}

			// Try the iMagPro first and fall back to the uniMag after the delay
			getmHandler().postDelayed(myTask, UNIMAG_FALLBACK_DELAY_MS);
			// Marks that the symeVan is being tried, so a later "Swiper Timedout" message (503)
			// offers the serial-number dialog.
			Globals.myMap.addMapItem("symeVanTest","true");
			Globals.myMap.addMapItem(res.getString(R.string.swiper), res.getString(R.string.imagpro));
			Globals.myMap.addMapItem("Printer", "NONE");
			Globals.myMap.addMapItem("Paired","AudioDevice");
			Globals.myMap.addMapItem("PairedAddr",null);
			Log.i(receiver_tag,"Swiper was auto");
			
			// The symeVan is built before initAudioDevice runs; with the swiper entry just set to
			// the iMagPro name, initAudioDevice keeps it if its name matches and otherwise builds
			// another symeVan.
			myAudioDevice = new symeVan(PayDetail.this,getmHandler());
			initAudioDevice();
			if (myAudioDevice != null) {
				myAudioDevice.onStart();
				myAudioDevice.setDeviceMessageListener(PayDetail.this);
			}
			Log.v(receiver_tag, "bSwipeAllowed" + bSwipeAllowed);
			Log.v(receiver_tag, "bAudioSwiper" + bAudioSwiper);

		}
	};
	
	/**
	 * Reconciles myAudioDevice with the swiper entry in Globals.myMap by comparing it with the
	 * device's getName(). An entry equal to the current name keeps the device. The uniMag name
	 * gives a new uniMag, destroying an iMagPro first; the iMagPro name gives a new symeVan
	 * without destroying the old device. Any other entry, or none, sets the device to null.
	 * Callers start the result with onStart or onResume.
	 */
	private void initAudioDevice() {
		String tag = getResources().getString(R.string.AudioJackListener);
		String audioDevice = "";
		String swiper = Globals.myMap.getValue(getResources().getString(R.string.swiper));
		Log.i(tag,"initAudioDevice Value:"+swiper);

		if (myAudioDevice != null) {	
			audioDevice = myAudioDevice.getName();
		}
		Log.i(tag,"initAudioDevice audioDevice:"+audioDevice);
		if (swiper != null) 
		{
			if  (!swiper.contentEquals(audioDevice)){
				if (swiper.contentEquals(getResources().getString(R.string.unimag))){
					Log.i(tag,"swiper.contentEquals:unimag");
					if(audioDevice.equalsIgnoreCase(getResources().getString(R.string.imagpro))) {
						myAudioDevice.onDestroy();
					}
					myAudioDevice  = new uniMag(this,getmHandler());
				}
				else if (swiper.contentEquals(getResources().getString(R.string.imagpro))){
					Log.i(tag,"swiper.contentEquals:symevan");
					myAudioDevice  = new symeVan(this,getmHandler());
				}
				else {
					myAudioDevice  = null;
				}
			}
		}
		else {
			myAudioDevice = null;
		}
	}	

	@Override
	@SuppressLint("ValidFragment")
	public void processClassClicked() {		
		// The picker opens only when more than one class is allowed. Picking the value the button
		// already shows changes nothing; otherwise the button text and the allowed index are
		// updated.
		if (myTransaction.Check.ProcClass.listAllowed().length > 1) {
			new DialogFragment (){
				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Processing Class");
					final CharSequence[] processClasses = myXact.Check.ProcClass.listAllowed();				
					builder.setItems(processClasses, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Button button = (Button)findViewById(R.id.paydetail_check_proc_class_button);
							if (!button.getText().equals(processClasses[which]) ) {
								button.setText(processClasses[which]);
								myTransaction.Check.ProcClass.setAllowed(which);	
							}		
						}
					});
					return builder.create();					
				}
				@Override
				public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
					getDialog().setCanceledOnTouchOutside(true);
					return super.onCreateView(inflater, container, savedInstanceState);
				}
			}.show(getFragmentManager(), PAYDETAIL_PROCESSINGCLASS_DIALOG_TAG);
		}
	}

	@Override
	@SuppressLint("ValidFragment")
	public void processTypeClicked() {		
		// Same picker and rules as processClassClicked, for the processing type.
		if (myTransaction.Check.ProcType.listAllowed().length > 1) {
			new DialogFragment (){
				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Processing Type");
					final CharSequence[] processTypes = myXact.Check.ProcType.listAllowed();				
					builder.setItems(processTypes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Button button = (Button)findViewById(R.id.paydetail_check_proc_type_button);
							if (!button.getText().equals(processTypes[which])) {
								button.setText(processTypes[which]);
								myTransaction.Check.ProcType.setAllowed(which);
							}
						}
					});
					
					return builder.create();
				}

				@Override
				public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
					getDialog().setCanceledOnTouchOutside(true);
					return super.onCreateView(inflater, container, savedInstanceState);
				}
			}.show(getFragmentManager(), PAYDETAIL_PROCESSINGTYPE_DIALOG_TAG);
		}
	}
	
	/**
	 * Wired from the layout's radio buttons; only a checked button writes, and ids not listed
	 * leave the account type unchanged.
	 */
	public void onRadioButtonClicked(View view){
		boolean checked = ((RadioButton)view).isChecked();
		
		switch (view.getId()){
		
		case R.id.psavings:
			if (checked) {
				myTransaction.Check.AcctType.set(1);
				
			}
			break;
		case R.id.pchecking:
			if (checked) {
				myTransaction.Check.AcctType.set(0);
				
			}
			break;
		case R.id.bsavings:
			if (checked) {
				myTransaction.Check.AcctType.set(4);
				
			}
			break;
		case R.id.bchecking:
			if (checked) {
				myTransaction.Check.AcctType.set(3);
			
			}
			
			break;
		
	
		}
}
	
	@Override
	@SuppressLint("ValidFragment")
	public void stateClicked() {
		new DialogFragment (){
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("State");
				builder.setItems(getResources().getStringArray(R.array.state), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				return builder.create();
			}

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				this.getDialog().setCanceledOnTouchOutside(true);
				return super.onCreateView(inflater, container, savedInstanceState);
			}
		}.show(getFragmentManager(), PAYDETAIL_STATE_DIALOG_TAG);
	}
	
	@Override
	public void onDeviceMessage(String message){
	}

	@Override
	public void dismissDLInfo() {
	}

	@Override
	public void nextButtonClickedDLInfo() {
		isFromDLInfo = true;
		getCustomerInfoFragment();
	}
	
	public void getCustomerInfoFragment(){
		//Call CustomerInfo Fragment
		getCustInfoPhone();		
	}
	
	public void getCustInfoDialogFrag(){
		//Call the Customer Information Fragment
		CustInfoDialogFragment custInfoDialogFragment = new CustInfoDialogFragment();
		custInfoDialogFragment.show(getFragmentManager(),"CustInfo_Fragment_Tag"); 
	}

	@Override
	public void nextButtonClickCustInfo() {
		if(myTransaction.PayType.get() == PaymentType.CHECK && isFromDLInfo == true)
			getSigCap();	
	}
	
	@Override
	public void removeCustInfoFragment(){
		
	}
	/**
	 * Branches on payment type. Checks go through DLInfoActivity; cash is processed at once with
	 * this activity as listener, so onPostExecuteConcluded opens Results; every other type goes to
	 * signature capture.
	 */
	@Override
	public void nextButtonClicked() {
		if(myTransaction.PayType.get() == PaymentType.CHECK)
			startActivity(new Intent(this, DLInfoActivity.class));
		else if(myTransaction.PayType.get() == PaymentType.CASH){
			Context context = this.getApplicationContext();
			ProcessTransaction pt = new ProcessTransaction(context, this);
			pt.setListener(this);			
			pt.execute();
			return;
		}
		else{
			Log.i("ANDROID_SCREEN", "PayDetail: nextButtonClicked");
			getSigCap();
		}
	}
	
	@Override
	public void trantypeButtonClicked() {
		bTranType = !bTranType;
		if(bTranType == false) {
			myTransaction.TranType.set(TransactionType.SALE);
			
		} else {
			myTransaction.TranType.set(TransactionType.RETURN);
		}
	}
	

	
	/**
	 * The fragment is created in buildScreen, so before then this does nothing.
	 */
	@Override
	public void addDiscountClicked() {
		if(discountDialogFragment != null)
			discountDialogFragment.show(getFragmentManager(), "discount_dialog_fragment_tag");
	}

	/**
	 * Tries the sources in order: a card reader, then the audio swiper, then a paired Bluetooth
	 * device. The connect dialog is shown before connecting so the handler's connected or
	 * reader-connected case can remove it. With none of these, nothing happens.
	 */
	@Override
	public void onSwipeButtonClicked() {
		
		if(myCardReader!=null){
			
			showDialog(DLG_CONNECT);
			pDialog.setMessage("Please make sure Bluetooth device is on.");
			myCardReader.startTransaction();
			
		} else {
			// The method returns only when startSwipe reports success; a failed audio start falls
			// through to Bluetooth.
			if (bAudioSwiper && myAudioDevice.startSwipe()){
				return;
			}
			if (myBTService.getDevice()!=null) {
				showDialog(DLG_CONNECT);
				if (!myBTService.connect()) {
					alert("Device Connection Issue","Can't Initate Device Connect." );
				}
			}
		}
	}
	
	@Override
	public void keypadClicked(View v) {
		//Clicked on payDetail
		PayDetailLeftFragment payDetailLeftFrag = (PayDetailLeftFragment) getFragmentManager().findFragmentByTag("PayDetail_Left_Fragment_Tag");
		if(payDetailLeftFrag != null)
			payDetailLeftFrag.doKeypad(v);
	}
	
	@Override
	public void negBtnClicked(String message) {
		
	}
	
	/**
	 * Runs after processing ends. Cash opens Results, an EMV card reader sends its response, and
	 * an EMV Bluetooth device has the response bytes written; a non-EMV Bluetooth device gets
	 * nothing here.
	 */
	@Override
	public void onPostExecuteConcluded() {
		if(myTransaction.PayType.get() == PaymentType.CASH)
			startActivity(new Intent(this, Results.class));
		else if(myCardReader != null && myCardReader.isEMVReader()){
			myCardReader.sendResponse();
		}
		else{
			BTDevice device = myBTService.getDevice();
			if(device != null && device.isEMVDevice()){
				SerialMessage msg = device.sendResponse();
				myBTService.write(msg.getBytes());
			}
		}
	}

	/**
	 * Both banner helpers only queue work on fragmentTransaction, so a caller must start it first
	 * and commit afterwards, as hideBanner, showBanner and buildScreen do.
	 */
	public void hideBannerPhone(){
		Fragment fragment = getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");
		if(fragment != null){
			fragmentTransaction.remove(fragment);
	   }
	}
	
	/**
	 * A banner found by tag is reused, and it is added only if it is not already attached.
	 */
	public void getBannerPhone(){		
		Fragment fragment = getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag");
		if (fragment == null) {
			fragment = new BannerFragmentPhone();
		}
		
		if (!fragment.isAdded()) {
			fragmentTransaction.add(R.id.paydetail_banner_holder, fragment, "Banner_Fragment_Phone_Tag");
		}
	}
	
	/**
	 * Reuses the fragment the manager holds under its tag and replaces it into the container, or
	 * adds a new one, so leftFragment refers to the attached instance.
	 */
	public void getPayDetialLeft() {
		leftFragment = (PayDetailLeftFragment) getFragmentManager().findFragmentByTag("PayDetail_Left_Fragment_Tag");
		if (leftFragment == null) {
			leftFragment = new PayDetailLeftFragment();
			fragmentTransaction.add(R.id.paydetail_content_left_holder, leftFragment, "PayDetail_Left_Fragment_Tag");
		} else {
			fragmentTransaction.replace(R.id.paydetail_content_left_holder, leftFragment, "PayDetail_Left_Fragment_Tag");	
		}		
	}

	/**
	 * Restores values saved across a configuration change; each key is optional, and curFocus
	 * needs its view to be present in the layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Globals.myLogger.logString("PayDetail: onCreate 001");
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);						
		Object obj = getLastNonConfigurationInstance();
		// Reload saved settings
		if (obj !=null) {
			Bundle bundle = (Bundle) obj;
			if (bundle.containsKey("alertMsg")){
				alertMsg = bundle.getString("alertMsg");
			}
			if (bundle.containsKey("activeDialog")){
				activeDialog = bundle.getInt("activeDialog");
			}
			if (bundle.containsKey("curFocus")) {
				curFocus = findViewById(bundle.getInt("curFocus"));
				curFocus.requestFocus();
			}
		}
	}
	
	/**
	 * True only when the swiper entry equals the iMagPro name; a missing entry gives false.
	 */
	public boolean is_iMagPro() {
		String audio = Globals.myMap.getValue(getResources().getString(R.string.swiper));
		if(audio != null && audio.contentEquals(getResources().getString(R.string.imagpro))){
			return true;
		}
		return false;
	}
	
	@Override
	public void onStart() {
		setCurrent_activity(this);
		myXact = Transaction.getTransaction();

		// finish() does not return, so the rest of onStart still runs for a completed transaction.
		if (myXact.bComplete)
			finish();
		
		// Rebuilt here because onStop sets the handler to null.
		if(getmHandler() == null){
			set_up_handler();
		}
		
		// An iMagPro is reconciled before onStart so its device object exists again after onStop
		// cleared it.
		if(is_iMagPro()){
			initAudioDevice();
		}
		
		if(myAudioDevice != null){
			myAudioDevice.onStart();
		}
		// The shared Bluetooth service now posts to this screen's handler.
		myBTService.setHandler(getmHandler());
		
		super.onStart();
	}
	
	/**
	 * Releases per-visit resources: devices are stopped, a card reader is destroyed unless the
	 * transaction is processed as EMV, and both device fields and the handler are cleared so
	 * onStart and onResume rebuild them.
	 */
	@Override
	public void onStop() {
		if(myAudioDevice != null){
			myAudioDevice.onStop();
		}
		if(myCardReader != null && myXact.ProcessAs.getCurrent() != ProcessType.EMV) {
			myCardReader.destroyReader();
		}
		setmHandler(null);
		myAudioDevice = null;
		myCardReader = null;
		super.onStop();
	}
	
	/**
	 * Restores the music volume saved by onResume, so the maximum volume lasts only while the
	 * screen is in front.
	 */
	@Override
	public void onPause() {
		setCurrent_activity(null);
		if (audioVolume > -1) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, audioVolume, 0);
		}
		super.onPause();
	}
	
	@Override
	public void onRestart(){
		myLogger.logString("PayDetail: onRestart");
		Log.i(receiver_tag,"PayDetail onRestart()");
		if(getmHandler() == null){
			set_up_handler();
		}
		if(is_iMagPro()){
			initAudioDevice();
		}
		if (myAudioDevice != null) {
			myAudioDevice.onRestart();
		}
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		myLogger.logString("PayDetail OnResume");
		Log.i(receiver_tag,"PayDetail onResume()");
		// Recomputes the swipe source on each resume. A configured card reader is created first,
		// then a Bluetooth swiper sets or clears bSwipeAllowed on its own, and then the swiper
		// entry decides whether the audio jack is used.
		if(checkForCardReader()){
			bSwipeAllowed = true;
			bAudioSwiper = false;
		}
		BTDevice device = myBTService.getDevice();
		if(device  != null && device.isSwiper()){
			bSwipeAllowed = true;
			// Device messages now go straight to this handler.
			device.setHandler(mHandler);
		} else{
			bSwipeAllowed = false;
		}
		String swiper = Globals.myMap.getValue(res.getString(R.string.swiper));
		
		if(swiper != null && swiper.contentEquals(res.getString(R.string.unimag)) ){
			bSwipeAllowed = true;
			bAudioSwiper = true;
		}
		else  if (swiper != null && swiper.contentEquals(res.getString(R.string.imagpro))) {			
			bSwipeAllowed = true;
			bAudioSwiper = true;
		}
		else {
			bAudioSwiper = false;
		}
		
		initAudioDevice();
		if (myAudioDevice!= null) {
			myAudioDevice.onResume();
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Music volume is raised to maximum while an audio device is active, after the old
			// level is saved for onPause.
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);		

			audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		}
		// A swipe dialog left over from before the pause is closed and its timer stopped, so a
		// stale countdown cannot time out the next swipe.
		if (last_prg_dlg == DLG_SWIPE){
			if (pThread != null) {
				pThread.setState(ProgressThread.STATE_DONE);
				pThread.reset();
			}
			try	{
				removeDialog(last_prg_dlg);
				last_prg_dlg = 0;
			} catch(Exception e){				
			}		
		}	
		
		// Runs a pending reset once: the flag is read, then overwritten with "false".
		getDeviceResetBool();
		saveDeviceResetBooleanFalse();
		updateSwiperInfo();
		
		// Show the print button when the card reader can print
		if(myCardReader != null && myCardReader.isPrinter())
			leftFragment.showPrintButton();
	}
	/**
	 * Opens the preferences file named by the DeviceReset string; saveDeviceResetBooleanFalse
	 * opens the same file by name and mode, so both see one value.
	 */
	public SharedPreferences getSharedPreferences(Context context){
		return context.getSharedPreferences(res.getString(R.string.DeviceReset), Context.MODE_PRIVATE);
	}
	
	/**
	 * Only the text "true", in any case, with an audio device present, shows the wait alert and
	 * resets the device.
	 */
	private void getDeviceResetBool() {	
		
		String checkSwiperReset = getSharedPreferences(context).getString(res.getString(R.string.DeviceReset), "").trim();
		//If DeviceReset is in a true value start the alert dialog
		if((checkSwiperReset.equalsIgnoreCase("true")) && (myAudioDevice != null)){				
			Log.i("RESET", checkSwiperReset);	
			alert("Device Reset","Please wait for text to change to \"iMagPro Ready for Swipe\" before attempting swipe");
			myAudioDevice.resetDevice();
			Globals.bNeedReset=false;
		}
	}
	
	/**
	 * Creates a new reader object on each call, based on the swiper entry: the imixpay_bt name
	 * gives BT_iMixPay and the four names in checkForBBPOSReader give BBPOS. Anything else, or no
	 * entry, returns false and leaves myCardReader as it was.
	 */
	private boolean checkForCardReader() {
		
		String cardReader = Globals.myMap.getValue(getString(R.string.global_param_Swiper));
		
		if(cardReader != null){
			if(cardReader.equalsIgnoreCase(getString(R.string.imixpay_bt))){
				myCardReader = new BT_iMixPay(this, getmHandler());
				return true;
			} else if(checkForBBPOSReader(cardReader)) {
				myCardReader = new BBPOS(this, getmHandler());
				return true;
			}
		}
		return false;
	}
	
	private boolean checkForBBPOSReader(String reader ){
		if(reader.equalsIgnoreCase(getString(R.string.premier_verify_sc)) || reader.equalsIgnoreCase(getString(R.string.premier_verify_scn)) 
			|| reader.equalsIgnoreCase(getString(R.string.wisepad)) || reader.equalsIgnoreCase(getString(R.string.wisepad_plus))){
			return true;
		}

		return false;
	}

	/**
	 * Clearing first leaves the file with only the DeviceReset key, set to "false".
	 */
	public void saveDeviceResetBooleanFalse(){
		
		String checkSwiperReset = String.valueOf(false);
		Log.i("SAVE DEVICE RESET BOOL", checkSwiperReset);			
		SharedPreferences prefs = getSharedPreferences(res.getString(R.string.DeviceReset),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor =  prefs.edit();
		editor.clear();
		editor.putString(res.getString(R.string.DeviceReset), checkSwiperReset);
		editor.commit();
	}

	//Initiates and builds the Pay Detail Screen
	@Override
	public void buildScreen() {
 
			// Sets the layout, then adds the banner and left fragments in one transaction pushed
			// onto the back stack; the swipe flags are then set as in onResume, without the
			// card-reader check.
			setContentView(R.layout.paydetail);
			
			//Used for adding discounts
			discountDialogFragment = new DiscountDialogFragment();					
			
			fragmentTransaction = startFragmentTransaction();
				//Setup the banner
			getBannerPhone();					
			getPayDetialLeft();												
			fragmentTransaction.addToBackStack("PayDetail_resume");
			fragmentTransaction.commit();
			
			BTDevice device = myBTService.getDevice();
			if(device  != null && device.isSwiper()){
				bSwipeAllowed = true;
			} else{
				bSwipeAllowed = false;
			}
			String Swiper = Globals.myMap.getValue(getResources().getString(R.string.swiper));
			if(Swiper != null && Swiper.contentEquals(getResources().getString(R.string.unimag)) ){
				bSwipeAllowed = true;
				bAudioSwiper = true;
			}
			else  if (Swiper != null && Swiper.contentEquals(getResources().getString(R.string.imagpro))) {			
				bSwipeAllowed = true;
				bAudioSwiper = true;
			}
			else {
				bAudioSwiper = false;
			}
			Globals.myLogger.logString("PayDetail: BuildScreen Pre-UpdateScreen");
			
	}
	/**
	 * Chooses the label. A card reader or a Bluetooth swiper shows the swiper entry. An audio
	 * swiper shows it only while connected, disabling the fragment's buttons for an iMagPro while
	 * connected and enabling them when not. Any other state shows disconnected. leftFragment must
	 * be set.
	 */
	private void updateSwiperInfo(){
		myLogger.logString("PayDetail: UpdateSwiperInfo - Credit");
		if(myCardReader != null){
			leftFragment.onSwiperConnected(Globals.myMap.getValue(getResources().getString(R.string.swiper)));
		} else if(bSwipeAllowed && !bAudioSwiper && myCardReader == null){
			leftFragment.onSwiperConnected(Globals.myMap.getValue(getResources().getString(R.string.swiper)));
		}			
		else if (bSwipeAllowed && bAudioSwiper){
			if(myAudioDevice != null && myAudioDevice.isConnected()) {		
				
				//Disable the buttons while an iMagPro is connected
				if(is_iMagPro()){
					leftFragment.enable_buttons(false);
				}
				leftFragment.onSwiperConnected(Globals.myMap.getValue(getResources().getString(R.string.swiper)));
			} else {
				//Enable the buttons again for an iMagPro
				if(is_iMagPro()){
					leftFragment.enable_buttons(true);					
				}
				leftFragment.onSwiperDisconnected();
			}
		} else {
			leftFragment.onSwiperDisconnected();
		}
		
	}

	/**
	 * Writes to logcat only when the logger's debug flag is on.
	 */
	private void log(String message) {
		if (Logger.getLogger().debugFlag()) {
			Log.i("ePNMobileFilter",message);
		}
	}
	

	/**
	 * The title and text go to static fields read by onCreateDialog. Both the last progress dialog
	 * and any previous alert are removed first so DLG_ALERT is rebuilt with the new text; failures
	 * during removal are ignored.
	 */
	private void alert(String title,String message) {
		PayDetail.alertTitle = title;
		PayDetail.alertMsg = message;
		
		try{
			removeDialog(last_prg_dlg);
			removeDialog(DLG_ALERT);
		} catch(Exception e){				
		}
		
		showDialog(DLG_ALERT);
	}
	
	private void continueTransaction() {
		Intent intent = new Intent(this,Results.class);
		startActivity(intent);
	}
	
	@Override
	public void custInfoButtonClicked() {
		isFromDLInfo = false;
		getCustomerInfoFragment();
	}

	@Override
	public void hideBanner() {
		fragmentTransaction = startFragmentTransaction();
		hideBannerPhone();			
		fragmentTransaction.commit();	
		
	}

	@Override
	public void showBanner() {
		fragmentTransaction = startFragmentTransaction();
		getBannerPhone();			
		fragmentTransaction.commit();
		
	}

	/**
	 * Counts swipe-timeout ticks on its own thread, with one instance at a time held in
	 * _ptInstance. Each loop sleeps ST_INTERVAL, posts ST_PROGRESS with the count and increments
	 * it, until mState is STATE_DONE. A stop set during a sleep takes effect at the next check,
	 * after one more tick has been posted.
	 */
	private static class ProgressThread extends Thread {
		// State-tracking Constants
		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;
		protected static ProgressThread  _ptInstance;
		private int total;
		private Logger  myLogger;
		
		// Running from construction, so a thread that is started but not yet running isn't taken
		// for one that is winding down.
		private volatile int mState = STATE_RUNNING;
		private Handler ptHandler;
		
		/**
		 * Returns the held thread with its handler updated while it is alive; a dead or missing
		 * thread is replaced by a new, unstarted one, since a Java Thread can be started only
		 * once.
		 */
		public static ProgressThread getProgressThread(Handler handle) {
			if (_ptInstance != null) {
				_ptInstance.myLogger.logString("Getting ProgressThred:"+_ptInstance.isAlive());
			}
			if (_ptInstance == null || !_ptInstance.isAlive())
				_ptInstance = new ProgressThread(handle );				
			else 						
 				_ptInstance.ptHandler = handle;
			return _ptInstance;
		}
				
		public ProgressThread(Handler handle) {
			ptHandler = handle;
			myLogger = Logger.getLogger();
		}
		
		@Override
		public void run() {
			total = 0;
			myLogger.logString("ProgressThread: Started");
			while (mState == STATE_RUNNING) {
				try {
					Thread.sleep(ST_INTERVAL);
				} catch (InterruptedException e) {
				}
				
				//Send a message back to the Activity
				Message msg = ptHandler.obtainMessage(ST_PROGRESS);
				Bundle bundle = new Bundle();
				bundle.putInt("total", total);
				msg.setData(bundle);
				ptHandler.sendMessage(msg);
					
				total++;
			}
		}
			
		public void setState(int state) {
			mState = state;
		}
		
		public int currentState() {
			return mState;
		}
		
		/**
		 * Zeroes the count; a running loop carries on from 0, so the countdown restarts.
		 */
		public void reset() {
			total = 0;
		}
		
		/**
		 * Clearing _ptInstance makes the next getProgressThread build a new thread even while this
		 * one is still finishing its last sleep.
		 */
		public void cancel() {
			_ptInstance = null;
			reset();
			setState(STATE_DONE);
		}
	}
	
	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	/**
	 * Acts on the type recorded with AlertDialogFragment.setTYPE before the alert was shown.
	 * Cancel and timeout types close the card reader or Bluetooth link and reset the transaction;
	 * call-support also tells the device to cancel the swipe; a bad card read sends the device its
	 * response and disconnects without a reset.
	 */
	@Override
	public void posBtnClicked(String btnText) {	
		switch(AlertDialogFragment.getTYPE()){
		case AlertDialogFragment.CANCEL_TRANSACTION:
			myTransaction.reset();
			getPayInfo();
			break;
		case AlertDialogFragment.INVALID_SIGNATURE_EMAIL:
			break;
		case AlertDialogFragment.MP200_XACT_CANCEL:
		case AlertDialogFragment.XACT_TIMEOUT:
			if (myCardReader != null) {
				myCardReader.disconnect();
			} else {
				myBTService.disconnect();
			}
			myTransaction.reset();
			getPayInfo();
			break;
		case AlertDialogFragment.MP200_CALL_SUPPORT:
			SerialMessage msg = myBTService.getDevice().swipe_cancel();
			myBTService.write(msg.getBytes());
			removeDialog(last_prg_dlg);
			myBTService.disconnect();
			myTransaction.reset();
			getPayInfo();
			break;
		case AlertDialogFragment.MP200_LOW_BATTERY:
			Toast.makeText(this, "Low Battery on MP200", Toast.LENGTH_LONG).show();
			break;
		case AlertDialogFragment.BAD_CARD_READ:
			SerialMessage message = myBTService.getDevice().sendResponse();
			myBTService.write(message.getBytes());
			removeDialog(last_prg_dlg);
			myBTService.disconnect();
			break;
		case AlertDialogFragment.REVERSAL_ALERT:
			processReversal();
			break;
			
		default:
			break;
		}	
	}

	@Override
	public void onBackPressed() {
		// Back button is disabled on this screen
	}	
	
	/**
	 * Only a Bluetooth device is told to cancel and is disconnected; a card reader is left alone
	 * here.
	 */
	@Override
	public void onXactCancelled() {
		if(myBTService.getDevice() != null){
			SerialMessage message = myBTService.getDevice().swipe_cancel();
			myBTService.write(message.getBytes());
			myBTService.disconnect();
		}
	}
	
	@Override
	public void passBackTotalDiscount(PercentOrAbsolute absolute) {
		updateBannerDiscount(absolute);
	}

	@Override
	public void helpClicked() {
	}
	
	@Override
	public void alertDialogDiscount() {
		AlertDialogFragmentSingleButton discountDialog = new AlertDialogFragmentSingleButton();
		discountDialog.show(getFragmentManager(), "Alert_Dialog_Single_Btn_Frag");
	}

	@Override
	public void updateBannerTotals() {
		updateBannerPhoneLabels();
	}
}
