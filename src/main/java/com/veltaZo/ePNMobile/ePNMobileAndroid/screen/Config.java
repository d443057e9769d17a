/*
 * Hosts the terminal configuration screen. It builds a banner and a ConfigFragment once, then
 * answers that fragment's callbacks by opening other activities, alert dialogs and the peripheral
 * picker. Peripheral choices pass through deviceList, which fills the static saDeviceNames, and
 * then through deviceSelected, which writes swiper, paired-name and address entries into
 * Globals.myMap by index, so the list must be built before a choice arrives. Config updates run
 * through UpdateTask, and onUpdateComplete rebuilds the screen; after the automatic first update
 * it moves on to PayInfo. Reset posts to the activation URL on a worker thread, then returns to
 * the main thread through mHandler to clear stored state.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.HostedConfiguration;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.device.AudioDevice;
import com.veltaZo.ePNMobile.base.listeners.OnConfigClickListener;
import com.veltaZo.ePNMobile.base.listeners.OnSelectPeripheralFragmentClickListener;
import com.veltaZo.ePNMobile.base.listeners.aDialogFragmentClickListener;
import com.veltaZo.ePNMobile.base.ui.SingleChoiceDialogFragment;
import com.veltaZo.ePNMobile.base.util.BluetoothService;
import com.veltaZo.ePNMobile.base.util.UpdateConfigListener;
import com.veltaZo.ePNMobile.base.util.UpdateTask;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class Config extends AndroidScreen implements View.OnClickListener,
		DialogInterface.OnClickListener, OnConfigClickListener,
		SingleChoiceDialogFragment.OnSingleChoiceListener
		
		, OnSelectPeripheralFragmentClickListener
		, aDialogFragmentClickListener, SelectPrinterFragment.OnSelectPrinterListener, UpdateConfigListener {
	final static private String log = "AudioJackReceiver";


	/**
	 * Bound to the thread that constructs the activity, which is the main thread, so runnables
	 * posted from the reset thread run there and can touch dialogs.
	 */
	final Handler mHandler = new Handler();
	
	/**
	 * Posted by the reset worker thread once the post returns. finishReset must run on the UI
	 * thread because it cancels the progress dialog.
	 */
	final Runnable mFinishReset = new Runnable() {

		@Override
		public void run() {
			finishReset();
		}
	};

	// refreshes the config screen when message 2000 arrives
	private Handler pHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2000) {
				configFragment.updateScreen();
			}
		}
	};

	/**
	 * These are ids for the legacy showDialog API. activeDialog holds the one currently shown, so
	 * the shared DialogInterface click handler knows whether a click is a device choice.
	 */
	public static final int DLG_UPDATED = 1;
	public static final int DLG_FAIL = 2;
	public static final int DLG_DEVICES = 3;

	/**
	 * Static, so they outlive an activity instance. They are set before showDialog(DLG_FAIL) and
	 * read by onCreateDialog and onPrepareDialog.
	 */
	private static String errTitle = "";
	private static String errMsg = "";
	private static ProgressDialog pDialog;

	private static int activeDialog;
	private static String mResults;

	// bluetooth connections
	private BluetoothService myBTService;

	static public final int ACTIVITY_LOGIN = 903;
	static public final int ACTIVITY_SETTINGS = 905;
	/**
	 * Static list that peripheral indices point into. deviceList rebuilds it before each picker is
	 * shown, and getDeviceList reads it.
	 */
	static private String[] saDeviceNames;
	static public final int MENU_UPDATE = 10;
	static public final int MENU_RESET = 11;
	static public final int MENU_DISCOVER = 12;

	private AlertDialogFragment aDialog;

	/**
	 * Non-null after the first buildScreen and used as a flag, so setContentView and the fragment
	 * adds happen only once per instance.
	 */
	private FragmentTransaction fragmentTransaction;
	private ConfigFragment configFragment;
    public static final String CONFIG_PERIPHERAL_FRAGMENT_TAG = "Config_Peripheral_Fragment_Tag";
    private boolean bAutoUpdate;


	public Config() {
		// deviceList and deviceSelected both use this service to read paired Bluetooth devices.
		myBTService = BluetoothService.getInstance();
	}

	@Override
	public void reloadConfiguration(){
		Globals.myLogger.logString("Config: Calling Update");
		// TYPE is static and is set before the dialog is shown, because posBtnClicked later reads
		// it to decide what the positive button does.
		AlertDialogFragment.TYPE = AlertDialogFragment.RELOAD_CONFIG;
		getAlertDialogFragment();
	}

	@Override
	public void terminalSettings() {
		// Prefills the login with the stored account before Login opens; onActivityResult then
		// continues to Settings.
		HostedConfiguration.getInstance().Login = Globals.myMap.getValue("ePNAccount");
		Intent logOut = new Intent(this, Login.class);
		startActivityForResult(logOut, ACTIVITY_LOGIN);
	}

	@Override
	public void selectPeripheral() {
		// Rebuilt first, so the index that later comes back through peripheralSelected is looked
		// up in a current list.
		saDeviceNames = deviceList();
		new PeripheralSelectFragment().show(getFragmentManager(), PeripheralSelectFragment.PERIPHERALSELECT_FRAGMENT);		
	}

	@Override
	public void uploadLogs() {
		AlertDialogFragment.TYPE = AlertDialogFragment.UPLOAD_LOGS;
		getAlertDialogFragment();
	}
	
	@Override
	public void reactivateMyAccount() {
		AlertDialogFragment.TYPE = AlertDialogFragment.REACTIVATE;
		getAlertDialogFragment();
	}

	@Override
	public void getAlertDialogFragment() {
		// Any dialog already under the same tag is removed in the same transaction that shows the
		// new one, so at most one such dialog is on screen.
		FragmentTransaction ft = startFragmentTransaction();
		Fragment alertDialog = getFragmentManager().findFragmentByTag(
				AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
		if (alertDialog != null) {
			ft.remove(alertDialog);
		}
		aDialog = new AlertDialogFragment();

		// Not cancelable, so a back press or an outside touch does not close it.
		aDialog.setCancelable(false);
		aDialog.show(ft,
				AlertDialogFragment.ALERTDIALOG_FRAGMENT_TAG);
	}

	@Override
	public void nextButtonClicked() {
		// Marks startup as done before finishing, as the Next button does.
		Globals.bStartup = true;
		finish();

	}

	@Override
	public void getPayInfo() {
		Intent intent = new Intent(this, PayInfo.class);
		startActivity(intent);
	}
	
	@Override
	public void getInventory() {
		Intent intent = new Intent(this, InventoryActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void singleChoiceSelected(int which) {
		deviceSelected(which);
	}
	
	private void startUpdate() {
		// Passing this as the listener routes the outcome to onUpdateComplete or onUpdateFailure
		// below.
		new UpdateTask(this, this).execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Globals.myLogger
				.logString("Config: onCreate 001");
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// No stored account means no configuration yet, so an update starts automatically.
		// bAutoUpdate makes onUpdateComplete continue to PayInfo afterwards.
		if(Globals.myMap.getValue("ePNAccount") == null){
			Globals.myLogger.logString("Config: Auto Getting Update");
			bAutoUpdate = true;
			startUpdate();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// called when creating/loading screen
	@Override
	public void buildScreen() {
		if(fragmentTransaction == null){
			setContentView(R.layout.config);
	
			fragmentTransaction = getFragmentManager().beginTransaction();
			
			// The banner is added only when no fragment with its tag exists, so a restored
			// activity does not get a second banner.
			if( getFragmentManager().findFragmentByTag("Banner_Fragment_Phone_Tag") == null){
				BannerFragmentPhone bannerFragment = new BannerFragmentPhone();
				fragmentTransaction.add(R.id.config_banner_holder, bannerFragment, "Banner_Fragment_Phone_Tag");
			}
			
			if(configFragment == null){
				configFragment = new ConfigFragment();
				fragmentTransaction.add(R.id.config_content_holder, configFragment, "Config_Fragment_Tag");
			}
		
			// On the back stack, so a back press pops these fragments before it leaves the
			// activity.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}
	

	/**
	 * Turns an index into saDeviceNames into Globals.myMap entries, comparing names with
	 * contentEquals against resource strings. For example, picking the UniMag entry sets the
	 * swiper to that name, sets paired to AudioDevice and clears the address.
	 */
	private void deviceSelected(int which) {
		Log.i(log, "deviceSelected()");
		Resources res = getResources();
		String swiper = res.getString(R.string.global_param_Swiper);
		String paired = res.getString(R.string.global_param_Paired);
		String addr = res.getString(R.string.global_param_PairedAddr);

		// Rules by selected name. UniMag and symeVan map to audio readers with no address, and
		// symeVan also turns off sample-rate detection. "None" clears the swiper, pairing and
		// address. Any other name is looked up as a Bluetooth device.
		if ((saDeviceNames[which].equals(null))
				|| (!saDeviceNames[which].contentEquals(res
						.getString(R.string.unimag)))) {
			if ((saDeviceNames[which].equals(null))
					|| (!saDeviceNames[which].contentEquals(res
							.getString(R.string.premierpay_symevan)))) {
				if (saDeviceNames[which].contentEquals("None")) {
					Globals.myMap.addMapItem(swiper, res
							.getString(R.string.printer_brand_none));
					Globals.myMap.addMapItem(
							res.getString(R.string.global_param_Paired), null);
					Globals.myMap.addMapItem(addr, null);

				} else {
					// Index 0 of the result is stored as the paired name and index 1 as the
					// address; nothing goes into the map when the address is null.
					String[] sa = myBTService
							.getDeviceInfo(saDeviceNames[which]);
					// Any exception here ends the branch silently, and later map writes are
					// skipped.
					try {
						((TextView) findViewById(R.id.config_paired))
								.setText(sa[0]);
						if (sa[1] != null) {
							// The swiper type is chosen by name prefix. For example, a name
							// starting with WOOSIM sets both the swiper and the printer to
							// BTWOOSIM. A name matching no prefix leaves the swiper unchanged but
							// still records the paired name and address.
							if (sa[0].startsWith("MAGTEK")) {
								Globals.myMap.addMapItem(swiper, "BTMagneSafe");
							} else if (sa[0].startsWith("00:06:66:")) {
								Globals.myMap.addMapItem(swiper, "BTMagneSafe");
							} else if (sa[0].startsWith("WOOSIM")) {
								Globals.myMap.addMapItem(swiper, "BTWOOSIM");
								Globals.myMap.addMapItem(
										res
												.getString(R.string.global_param_Printer),
										"BTWOOSIM");
							
							} else if (sa[0].startsWith("CITIZEN")) {
								Globals.myMap.addMapItem(swiper, "BTCMP10");
								Globals.myMap.addMapItem(
										res
												.getString(R.string.global_param_Printer),
										"BTCMP10");							
							}	else if (sa[0].startsWith(getString(R.string.mp200_bt_filter))) {
								Globals.myMap.addMapItem(swiper, getString(R.string.mp200_bt_filter));
							}	else if  (sa[0].startsWith(getString(R.string.chipper_bt_param))) {
								Globals.myMap.addMapItem(swiper, getString(R.string.chipper_bluetooth));
							}
							// Written whenever an address exists, whichever prefix matched.
							Globals.myMap.addMapItem(paired, sa[0]);
							Globals.myMap.addMapItem(addr, sa[1]);
						}
					} catch (Exception e) {

					}
				}
			} else {
				Globals.myMap.addMapItem(swiper, res
						.getString(R.string.imagpro));
				Globals.myMap.addMapItem(paired, "AudioDevice");
				Globals.myMap.addMapItem(addr, null);
				Globals.myMap.addMapItem(
						"DetectSampleRate", "false");
			}
		} else {
			Globals.myMap.addMapItem(swiper, res.getString(R.string.unimag));
			Globals.myMap.addMapItem(paired, "AudioDevice");
			Globals.myMap.addMapItem(addr, null);
		}


	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.config_btn_log:
			// The first press of the log button only enables diagnostics; later presses send the
			// log.
			if (Globals.bAllowDiag){
				super.toastMsg("Sending Diagnostic Log");
				Globals.myLogger.logString("Config: Sending Log");
				Globals.myLogger.postLog(myContext);
			} else {
				Globals.bAllowDiag = true;
			}
			break;
		case R.id.config_btn_next:
			Globals.bStartup = true;
			// Returns result code 501 to the activity that started this one.
			setResult(501);
			finish();
			break;
		case R.id.config_btn_reset:
			Globals.myLogger.logString("Config: Calling Reset");
			runReset();
			break;
		case R.id.config_btn_settings:
			HostedConfiguration.getInstance().Login = Globals.myMap.getValue("ePNAccount");
			Intent logOut = new Intent(this, Login.class);
			startActivityForResult(logOut, ACTIVITY_LOGIN);
			break;
		case R.id.config_btn_update:
			Globals.myLogger.logString("Config: Calling Update");
			
			startUpdate();
			break;
		case R.id.config_btn_wizard:
			Globals.myLogger.logString("Config: Calling Discover");
			deviceWizard();			
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Login and Settings form a chain. A login that is not cancelled opens Settings, and
		// Settings returning OK starts a config update. Every other path resets the hosted
		// configuration.
		switch (requestCode) {
		case ACTIVITY_LOGIN:
			if (resultCode != RESULT_CANCELED) {
				Globals.myLogger.logString("Config: Loading Settings");
				Intent i = new Intent(this, Settings.class);
				startActivityForResult(i, ACTIVITY_SETTINGS);
			} else {
				Globals.myLogger.logString("Config: Login Cancelled");
				HostedConfiguration.getInstance().reset();

			}
			break;
		case ACTIVITY_SETTINGS:
			HostedConfiguration.getInstance().reset();
			if (resultCode == RESULT_OK) {
				Globals.myLogger.logString("Config: Settings Done");
				startUpdate();
			} else {
				Globals.myLogger.logString("Config: Settings Cancelled");
			}
			break;
		default:
			HostedConfiguration.getInstance().reset();
			break;
		}

		return;
	}

	/**
	 * Shared click handler for the legacy dialogs. Only the device list treats the item as a
	 * choice; the OK buttons of the other dialogs just close them.
	 */
	public void onClick(DialogInterface dialog, int item) {
		if (activeDialog == DLG_DEVICES) {
			deviceSelected(item);
		}
		dialog.cancel();
		// Cleared so that a later click is not read as a device choice.
		activeDialog = 0;
		return;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DLG_FAIL) {
			((AlertDialog) dialog).setTitle(errTitle);
			((AlertDialog) dialog).setMessage(errMsg);
		}
	}

	/**
	 * Uses the legacy showDialog API. DLG_FAIL shows whatever errTitle and errMsg hold when it is
	 * shown (onPrepareDialog refreshes them), so callers set them first. An unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = new Dialog(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {

		case DLG_UPDATED:
			builder.setTitle("Success").setMessage("Terminal Config Updated.")
					.setCancelable(false).setPositiveButton("OK", this);
			dialog = builder.create();
			break;

		case DLG_FAIL:
			builder.setTitle(errTitle).setMessage(errMsg).setCancelable(false)
					.setPositiveButton("OK", this);
			dialog = builder.create();
			break;

		case DLG_DEVICES:
			builder.setTitle("Choose a Peripheral");
			// Items are read from saDeviceNames when the dialog is created; deviceWizard removes
			// the dialog first, so the list is current.
			builder.setItems(saDeviceNames, this);
			dialog = builder.create();
			break;

		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	public static String[] getDeviceList() {

		// Returns a copy of the array, so callers cannot reorder the shared list.
		return saDeviceNames.clone();
	}

	/**
	 * The order fixes the indices: the two audio readers first when audio is supported, then
	 * non-null paired Bluetooth names, then five fixed reader names, with None last. For example,
	 * with audio supported and two paired devices the list has ten entries, and None is at index
	 * 9.
	 */
	public String[] deviceList() {

		Log.i(log, "deviceList()");
		List<String> myList = new ArrayList<String>();
		
		if (AudioDevice.isAudioSupported(this)) {
			myList.add(getString(R.string.unimag));
			myList.add(getString(R.string.premierpay_symevan));
		}
		// find paired bluetooth devices
		for (String device : myBTService.getDeviceList()) {
			if (device != null) {
				myList.add(device);
			}
		}
		myList.add(getString(R.string.premier_plus));
		myList.add(getString(R.string.premier_verify_sc));
		myList.add(getString(R.string.premier_verify_scn));
		myList.add(getString(R.string.wisepad));
		myList.add(getString(R.string.wisepad_plus));
		myList.add("None");

		// The size-one array only supplies the element type; toArray allocates a larger one when
		// the list needs it.
		return myList.toArray(new String[1]);
	}

	private void deviceWizard() {
		Log.i(log, "deviceWizard()");
		saDeviceNames = deviceList();

		// Picks by list size. A single entry is selected without asking and reported through the
		// DLG_FAIL dialog used as a plain message; more entries open the list dialog.
		switch (saDeviceNames.length) {
		case 0:
			errTitle = "No Peripherals Found";
			errMsg = "No compatible peripherals have been paired with this device.";
			activeDialog = DLG_FAIL;
			showDialog(DLG_FAIL);
			break;
		case 1:
			deviceSelected(0);
			errTitle = "Peripheral Found";
			errMsg = "Automatically selecting the one compatible peripheral.";
			activeDialog = DLG_FAIL;
			showDialog(DLG_FAIL);
			break;
		default:
			activeDialog = DLG_DEVICES;
			// Removed first because onCreateDialog runs only once per id; removing it forces a
			// rebuild with the current names.
			removeDialog(DLG_DEVICES);
			showDialog(DLG_DEVICES);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled by the base class come first; only unhandled ids reach the local MENU_
		// constants.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case MENU_UPDATE:
			Globals.myLogger.logString("Config: Calling Update");
			startUpdate();
			return true;
		case MENU_RESET:
			Globals.myLogger.logString("Config: Resetting Terminal");
			runReset();
			return true;
		case MENU_DISCOVER:
			Globals.myLogger.logString("Config: Calling Bluetooth Discover");
			deviceWizard();
			return true;
		}
		return false;
	}

	/**
	 * The progress dialog is shown right after the thread starts and stays up until finishReset
	 * cancels it on the main thread. The post result is only logged, so the local reset happens
	 * whatever the server returned.
	 */
	private void runReset() {
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("Clearing Configuration");
		pDialog.setMessage("Please Wait...");
		pDialog.setIndeterminate(true);
		Thread thread = new Thread() {
			@Override
			public void run() {
				String url = getString(R.string.url_activation);
				ePNHttpPost trans = new ePNHttpPost(url);
				// Identifies the phone to the server by the stored phone number and key from the
				// global map.
				trans.addParam("Num", Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber)));
				trans.addParam("PhoneKey", Globals.myMap.getValue("SecretKey"));
				String results = trans.post();
				Globals.myLogger
						.logString("Reset post results:" + results);

				mHandler.post(mFinishReset);
			}
		};
		thread.start();
		pDialog.show();
	}

	private void finishReset() {
		// The order matters: the dialog closes first, then the global map, myTransaction and the
		// hosted configuration are cleared before going home.
		pDialog.cancel();
		// clear the global map
		Globals.myMap.clearMap();
		myTransaction.reset(true);
		HostedConfiguration.getInstance().reset();
		getHome();
		return;
	}
	
	@Override
	public void printerSelected() {
		configFragment.updateScreen();
		
	}
	
	public void setPowa(){
		mapPowa();
	}
	
	public void mapPowa(){
		// Blanks PrinterIP and records Powa as both the printer and the printer type, then
		// confirms with a toast.
		Globals.myMap.addMapItem("PrinterIP", "");
		Globals.myMap.addMapItem(Globals.appContext.getString(R.string.global_param_Printer), "Powa");
		Globals.myMap.addMapItem("PrinterType", "Powa");
		Toast.makeText(getBaseContext(), "Printer Added", Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void callForPayInfoLeftFragment() {
	}

	@Override
	public void onUpdateComplete() {
		// configFragment is null when this instance did not create it, so it is looked up by the
		// tag that buildScreen uses.
		if(configFragment == null){
			configFragment = (ConfigFragment) getFragmentManager().findFragmentByTag("Config_Fragment_Tag");
		}
		Transaction.getTransaction().reset();
		// buildScreen adds fragments only on its first call, so here it builds the screen if
		// needed and otherwise does nothing.
		buildScreen();
		configFragment.updateScreen();
		// Only the automatic first-run update goes on to PayInfo; manual updates stay on this
		// screen.
		if(bAutoUpdate){
			Globals.myLogger.logString("Config: Loading PayInfo");
			Globals.bStartup = true; 
			Intent intent = new Intent(this, PayInfo.class);
			startActivity(intent);
			finish();
		}
		
	}

	@Override
	public void onUpdateFailure(String error) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder
				.setTitle(getString(R.string.error))
				.setMessage(error)
				.setPositiveButton(getText(R.string.ok_button_label),
						new DialogInterface.OnClickListener() {
							// The listener is empty; clicking a builder button already dismisses
							// the dialog.
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	@Override
	public void peripheralSelected(int which) {
		// Maps the choice first, then refreshes the fragment so that the new peripheral shows.
		deviceSelected(which);
		configFragment.updateScreen();		
	}

	@Override
	public void onBTiMixPaySelected() {
		Intent startBTScan = new Intent(this,
				SelectBluetoothDeviceActivity.class);
		startBTScan.putExtra("DeviceType", getString(R.string.premier_plus));
		startActivity(startBTScan);

	}

	@Override
	public void onPremierVerifySelected(String deviceType) {
		Intent startBTScan = new Intent(this,
				SelectBluetoothDeviceActivity.class);
		startBTScan.putExtra("DeviceType", deviceType);
		startActivity(startBTScan);

	}

	@Override
	public void negBtnClicked(String message) {

	}

	@Override
	public void posBtnClicked(String message) {
		// Acts on the static TYPE set by whichever method opened the dialog, so it reflects the
		// most recently opened confirmation.
		switch (AlertDialogFragment.getTYPE()) {
		case AlertDialogFragment.RELOAD_CONFIG:
			startUpdate();
			break;
		case AlertDialogFragment.UPLOAD_LOGS:
			super.toastMsg("Sending Diagnostic Log");
			Globals.myLogger.logString("Config: Sending Log");
			Globals.myLogger.postLog(this.getApplicationContext());
			break;
		case AlertDialogFragment.REACTIVATE:
			Globals.myLogger.logString("Config: Calling Reset");
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			// Clears the default shared preferences before the reset, so reactivation also drops
			// saved settings; apply writes in the background.
			preferences.edit().clear().apply();
			runReset();
			break;
		case AlertDialogFragment.RESTART_DEVICE:
			Globals.myLogger.logString("Config: finish()");
			restart(getApplicationContext(), 1);
		}
	}
	
	@Override
	public void restartDevice() {
		// The dialog is shown first. The reset flag is then saved to disk as true and the
		// in-memory flag is set back to false.
		AlertDialogFragment.TYPE = AlertDialogFragment.RESTART_DEVICE;
		getAlertDialogFragment();
		// indicate that you need to reset the audio device
		Globals.bNeedReset = true;
		
		// save this boolean to disk
		saveDeviceResetBoolean();
		// reset the value back to default
		Globals.bNeedReset = false;
		// Set this to true so any paired device will auto discover sample rate
		Globals.myMap.addMapItem("DetectSampleRate", "true");
		
	}
	
	public void saveDeviceResetBoolean()
	{
		// Stores the flag as the string true or false under the key DeviceReset, in a private
		// preferences file also named DeviceReset. commit writes synchronously.
		String key = "DeviceReset";
		String valueString = String.valueOf(Globals.bNeedReset);
		// get the value, in this case, we'll be saving the boolean Globals.bNeedReset
		Log.i("SAVE DEVICE RESET BOOL", valueString);
		// initialize the shared prefs
		SharedPreferences savedValue = getSharedPreferences("DeviceReset", Context.MODE_PRIVATE);
		SharedPreferences.Editor valueEditor = savedValue.edit();
		valueEditor.putString(key, valueString);
		valueEditor.commit();

	}
	
	@Override
	public void selectPrinterType() {
		Intent intent = new Intent(this, PrinterPreferencesActivity.class);
		startActivity(intent);
		
	}

	public void restart(Context context, int delay)
	{

	}
	
	@Override
	public void printerSelectCancelled() {
		
	}




	/**
	 * Downloads a PNG from the URL in params[0] and saves it under the file name in params[1] in
	 * private app storage.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			URL url;
			URLConnection urlCon;
			try {
				url = new URL(params[0]);
				urlCon = url.openConnection();

			} catch (Exception e) {
				Globals.myLogger.logException(
						"Error Getting Image: " + params[0], e);
				return null;
			}

			String type = urlCon.getContentType();
			int fileSize = urlCon.getContentLength();
			// Rejects anything that is not image/png or that has no declared length (-1), because
			// the buffer is sized from that length.
			if ((!type.equals("image/png")) || (fileSize == -1)) {
				Globals.myLogger
						.logString("Error Getting Image, Invalid File Type: "
								+ params[0]);
				return null;
			}
			byte[] bytes = new byte[fileSize];
			int tot = 0;
			try {
				InputStream in = urlCon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(in);
				// Reads until the declared length is filled. read may return fewer bytes, so the
				// offset advances by each count; for example, 5000 bytes arriving as 4096 and then
				// 904 end with tot at 5000.
				while (tot < fileSize) {
					int num = bis.read(bytes, tot, bytes.length - tot);
					if (num == -1)
						break;
					tot += num;
				}
				bis.close();
			} catch (IOException e) {
				Globals.myLogger.logException(
						"Error Getting Image: " + params[0], e);
				return null;
			}
			// A stream that ends early leaves tot short, and nothing is saved.
			if (tot != fileSize) {
				Globals.myLogger.logString("Only read " + tot
						+ " bytes; Expected " + fileSize + " bytes");
				return null;
			}

			try { // save the downloaded image to local storage
				// In private mode, openFileOutput replaces any existing file with that name.
				FileOutputStream fos = Config.this.openFileOutput(params[1],
						Context.MODE_PRIVATE);
				fos.write(bytes);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				Globals.myLogger.logException(
						"Error Saving Image: " + params[0], e);
			}

			return null;
		}
	}

}
