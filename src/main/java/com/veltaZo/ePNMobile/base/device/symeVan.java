/*
 * Adapts an audio-jack card reader SDK (EMVHandler) to the app's AudioDevice lifecycle. The
 * lifecycle callbacks create the handler, register this object as its swipe listener, and power
 * the reader on, either by auto-detection or with fixed parameters, on background threads. Swiped
 * data arrive in onParseData: long hex payloads are checked for the last four digits and sent to a
 * server through GetTrackFromServer, whose reply returns through asyncTaskHandler into the read
 * buffer, while short payloads are decoded as firmware text. State is shared through the reader
 * reference, the bConnected/bListening/bInitialized flags, and _runFlag, which limits chip-card
 * polling to one thread.
 */
package com.veltaZo.ePNMobile.base.device;

import MD5.MD5_2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.GetTrackFromServer;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.SerialCardData;
import com.veltaZo.ePNMobile.base.util.SerialMessage;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.symevan.Settings;
import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.emv.EMVHandler;
import com.symevan.utils.DeviceUtils;

public class symeVan extends AudioDevice implements SwipeListener{
	
	/**
	 * Volatile because the worker threads started by powerOnManually, checkDevice and
	 * checkChipCard read it, while onStop sets it to null; checkChipCard re-reads it on every
	 * pass.
	 */
	private volatile EMVHandler myReader; //The Symevan SDK Class
	private Settings _settings;
	final static String comma = ",";
	
	/**
	 * SAMPLE_RATE, POWER and CHANNEL are only passed to the parameterised powerOn in
	 * powerOnManually, which is used when sample-rate auto detection is off.
	 */
	private final int SAMPLE_RATE = 22050;
	private final int POWER = 10000;
	private final int CHANNEL = 1;
	private final short DEFAULT_COMMAND = 0;
	/**
	 * Guard so that checkChipCard starts at most one polling thread; that thread clears it when
	 * its loop ends.
	 */
	private boolean _runFlag;
	
	/**
	 * Sixteen '0' characters; parseNewFormat treats the first such run as the marker that follows
	 * the hex-encoded last four digits.
	 */
	private final String null8 = "0000000000000000";

	private boolean bInitialized;
	private boolean bListening;
	/**
	 * onParseData treats payloads longer than this as card data and shorter ones as hex-encoded
	 * metadata.
	 */
	private final int validCardDataLength = 200;
	private String tag = "SYMEVAN";
	private String ccLastFour;
	/**
	 * Set by the first onReadData so that MESSAGE_SWIPER_SYMEVAN is sent from there only once,
	 * until onDestroy resets it.
	 */
	private boolean isSymeVan;
	
	public SerialMessage fromCardReader;
	private boolean doCheckFirmware = true;
	
	public symeVan(Context context, Handler mHandler) {
		super(context);
		
		this.mHandler = mHandler;
		myLogger = Logger.getLogger();
		bInitialized = false;
		bListening = false;		
	}
	

	@Override
	public void onCreate() {
		Log("symeVan: onCreate");
		super.onCreate();
		
	}

	@Override
	public void onRestart() {
		Log("symeVan: onRestart");
		super.onRestart();
	}

	@Override
	public void onStart() {
		
		Log("symeVan: onStart");
		super.onStart();

		if (getMyReader() == null) {
			setMyReader(new EMVHandler(mContext));
			_settings = new Settings(getMyReader());
			getMyReader().setShowAPDU(true);
			getMyReader().addSwipeListener(this);
		}
		init();
		bListening = true;
		
	}

	@Override
	public void onResume() {
		Log("symeVan: onResume");
		super.onResume();
		
		// If the reader had to be recreated, bListening is forced false so the new handler gets
		// this listener added below.
		if (getMyReader() == null) {
			setMyReader(new EMVHandler(mContext));
			bListening = false;
		}
		if (_settings == null) {
			_settings = new Settings(getMyReader());
		}
		if (!bInitialized)
			init();
		if (!bListening) {
			Log("symeVan: onResume - Start Listening");
			getMyReader().addSwipeListener(this);
			bListening = true;
		}
		// Standard Auto Detect
		if (Globals.myMap.getValue("Firmware") != null) {
			doCheckFirmware = false;
		}
		
		// Runs the power-on path again after init may already have run it; both checkDevice and
		// powerOnManually skip powering on when the reader is already on.
		if (doAutoDetectSampleRate()) {
			checkDevice();
		} else {
			powerOnManually();
		}
		
		
	}
	
	@Override
	public void onPause() {		
		
		Log("symeVan: onPause");
		Log.i(tag, "onPause");
		super.onPause();
		if (getMyReader() == null)
			return;
		bConnected = false;
		bListening = false;
		// Clearing bInitialized makes the next onResume call init again.
		bInitialized = false;
		mHandler.obtainMessage(MESSAGE_SWIPER_CANCEL).sendToTarget();
		getMyReader().removeSwipeListener(this);
		
	}
	
	@Override
	public void onStop() {
		Log("symeVan: onStop");
		if (getMyReader() != null && getMyReader().isPowerOn()) {
			System.gc();
			getMyReader().powerOff();
		}
		getMyReader().removeSwipeListener(this);
		setMyReader(null);
		bListening = false;
		super.onStop();
		
	}
	
	private void init() {
		Log("symeVan: init");
		Log.i(tag, "init");
		bConnected = false;
		// init always leaves bListening false; its callers set it back to true afterwards.
		bListening = false;
		bInitialized = true;
		Log("symeVan init: Connected - " + getMyReader().isConnected());
		Log("symeVan init: PowerOn - " + getMyReader().isPowerOn());
		if (doAutoDetectSampleRate()) {
			checkDevice();
		} else {
			powerOnManually();
		}
	}

	@Override
	public boolean startSwipe() {
		if (getMyReader() == null)
			return false;
		this.mHandler.obtainMessage(MESSAGE_SWIPER_READY).sendToTarget();
		return true;
	}

	@Override
	public boolean cancelSwipe() {
		return true;
	}

	@Override
	public boolean isConnected() {
		Boolean b = (getMyReader() != null && getMyReader().detect());
		Log.i(tag, "isConnected: " + b);
		return b;		
	}

	@Override
	public String getDeviceInfo() {
		Log.i(tag, "getDeviceInfo");
		myLogger.logString("getDeviceInfo called");
		return "symeVan Info " + "-" + 
				"\nManufacturer: " + DeviceUtils.getManufacturer() + 
				"\nModel: " + DeviceUtils.getModel() + 
				"\nOS Version: " + Build.VERSION.RELEASE;
	}

	@Override
	public String getName() {
		return "iMagPro";
	}

	@Override
	public boolean isEncryptionAllowed() {
		return true;
	}

	@Override
	public boolean isSwiper() {
		return true;
	}

	@Override
	public void onReadData(SwipeEvent event) {
		if (!isSymeVan) {
			mHandler.obtainMessage(MESSAGE_SWIPER_SYMEVAN).sendToTarget();
		}
		isSymeVan = true;
	}

	/***
	 * Steps - remove spaces. test length, then test data for what type of card reader.
	 * 
	 * Step 1: Check Card Data for nulls, determine type of format.
	 */
	public boolean checkCardReader(String data) {
		// Precondition: data holds at least 32 characters; onParseData only calls this with more
		// than 200. If the last 24 characters are all '0' the payload is the "new" layout.
		// Otherwise the trailing 16 characters are dropped and the 16 before them are decoded: for
		// example, "3132333435363738" becomes "12345678", which is eight digits, so ccLastFour is
		// set to "5678".
		String nulls = data.substring(data.length()-24, data.length());
		boolean isNew = nulls.matches("[0]{24}");
		boolean myReturn = true;
		if (isNew) {
			// The new layout always returns true, whether or not parseNewFormat set ccLastFour.
			parseNewFormat(data);
			myReturn = true;
		} else {
			String temp = data.substring(0, data.length()-16);
			String check = temp.substring(temp.length()-16); //this may not be at the end.
			check = this.convertHexToString(check);
			if (check.matches("[0-9]{8}")) {
				ccLastFour = check.substring(check.length()-4);
				myReturn = true;
			} else {
				myReturn = false;
			}
		}
		
		return myReturn;
	}

	public void parseNewFormat(String data) {
		if (data.length() > validCardDataLength) {
			// Takes the 8 hex characters just before the first sixteen-zero run: "...35363738"
			// followed by "0000000000000000" gives "5678". This requires the marker to occur at
			// index 8 or later.
			int breakIndex = data.indexOf(null8);
			String ccNum = data.substring(breakIndex-8, breakIndex);
			this.ccLastFour = this.convertHexToString(ccNum);
		}
		
	}

	public String convertHexToString(String hex) {
		StringBuilder sb = new StringBuilder();
		StringBuilder temp = new StringBuilder();

		//49204c6f7665204a617661 split into two characters 49, 20, 4c...
		if (ePNStringUtils.isHexString(hex)) {
			for( int i=0; i<hex.length()-1; i+=2 ){

				//grab the hex in pairs
				String output = hex.substring(i, (i + 2));
				//convert hex to decimal
				int decimal = Integer.parseInt(output, 16);
				//convert the decimal to character
				sb.append((char)decimal);

				temp.append(decimal);
			}
		}
		return sb.toString();
	}

	
	@Override
	public void onParseData(SwipeEvent event) {
		Log("symeVan: onParseData");
		
		String data = event.getValue();
		if (data.length() > validCardDataLength) {
			// Only the parsing and fromCardReader use the space-free copy; the server request
			// below receives the original spaced string.
			String withoutSpaces = data.replace(" ", "");
			fromCardReader = new SerialMessage(withoutSpaces);
			// When no last four digits can be found, the UI gets a generic text; otherwise it gets
			// "X" followed by the four digits.
			if (!checkCardReader(withoutSpaces)) {
				mHandler.obtainMessage(MESSAGE_SWIPER_GET_TRACK, "Swipe Successful").sendToTarget();
			} else {
				mHandler.obtainMessage(MESSAGE_SWIPER_GET_TRACK, "X" + ccLastFour).sendToTarget();
			}
			new GetTrackFromServer(mContext, asyncTaskHandler).execute(data);
		} else {		
			//It's some form of metadata.
			String[] hexValue = data.split(" ");
			StringBuffer response = new StringBuffer();
			for (String input: hexValue) {
				response.append((char)(Integer.parseInt(input, 16)));
			}
			String stringFormat = response.toString();
			Log.i(tag, "Versions: " + stringFormat); //22 69 4d 61 67 50 61 79 33 30 35 56 58 56 45 42 2e 30 33 35 22 0a			
			if (response.toString().contains("symeVan") || response.toString().contains("iMixPay")) {
				// Storing this under "Firmware" is what later makes onResume skip the firmware
				// query.
				Globals.myMap.addMapItem("Firmware", response.toString());
			}
			
		}
		// The query is sent on the first parsed event only, because doCheckFirmware is never set
		// back to true here.
		if (doCheckFirmware) {
			getMyReader().writeCipherCode("01 04");
			doCheckFirmware = false;
		}
		
	}
	
	@Override
	public SerialCardData parse_swipe(SerialMessage msg) {
		Log("symeVan: Parsing Swipe");
		
		SerialCardData cardData = new SerialCardData();
		// Card data are tagged with the raw, space-free swipe captured in onParseData. If
		// SetTrack1 fails, a bad-swipe message is sent, but the object is still returned, already
		// flagged good and swiped.
		cardData.SetEncrypted(tag, fromCardReader);
		cardData.setbGood();
		cardData.setisSwiped();
		
		if(!cardData.SetTrack1(msg))
		{
			mHandler.obtainMessage(MESSAGE_SWIPER_BADSWIPE).sendToTarget();
		}
		bEncryptedSwipe = true;		
		return cardData;
	}

	@Override
	public void onICDetected(SwipeEvent event) {
		
	}

	@Override
	public void onDisconnected(SwipeEvent event) {
		Log("symeVan: onDisconnected");
		// A disconnect powers the reader off but keeps the handler and the listener, so a later
		// onConnected can reuse them.
		bConnected = false;
		if (getMyReader() != null) {
			getMyReader().powerOff();
		}
		if (mHandler != null)
			mHandler.obtainMessage(MESSAGE_SWIPER_DISCONNECTED).sendToTarget();
		
	}

	@Override
	public void onConnected(SwipeEvent event) {
		Log("symeVan: onConnected");
		bConnected = true;
		if (getMyReader() == null) {
			setMyReader(new EMVHandler(mContext));
			getMyReader().setDebug(true);
			getMyReader().setReadonly(true);            
			getMyReader().addSwipeListener(this);
		}
		// init already runs the power-on path; the isPowerOn check below repeats it only if the
		// reader is still off.
		init();
		bListening = true;

		if (!getMyReader().isPowerOn()) {
			if (doAutoDetectSampleRate()) {
				checkDevice();
			} else {
				powerOnManually();
			}
			
		}
		this.mHandler.obtainMessage(MESSAGE_SWIPER_CONNECTED).sendToTarget();
		
	}

	@Override
	public void onStarted(SwipeEvent event) {
		Log("symeVan: onStarted");
		// Notifies the UI only when detect reports a reader on the jack.
		if (getMyReader().detect())
			mHandler.obtainMessage(MESSAGE_SWIPER_UPDATE).sendToTarget();
	}

	@Override
	public void onStopped(SwipeEvent event) {
		Log("symeVan: onStopped");
		
	}

	/**
	 * Forwards a raw command string, in the same form as the "01 04" sent from onParseData.
	 */
	public void sendCommand(String command) {
		Log.i("AudioJackReceiver", "Send Command called");
		if (getMyReader() != null)
			getMyReader().writeCipherCode(command);
	}


	public EMVHandler getMyReader() {
		return myReader;
	}


	public void setMyReader(EMVHandler myReader) {
		this.myReader = myReader;
	}

	/**
	 * Powers off and clears the SDK environment off the main thread; the handler reference and the
	 * listener are kept.
	 */
	private class ResetReaderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {		
			getMyReader().powerOff();
			getMyReader().clearEnvironment();
			return null;
		}		
	}

	private class PowerOnReaderTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Powers on through checkDevice only when the reader is connected and still off.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (!getMyReader().isConnected()) {
				Log("symeVan: Device Not Connected, Cannot Power On");
				return null;
			}
			if (!getMyReader().isPowerOn()) {
				Log("symeVan: Powering On Reader");
				checkDevice();
			}
			return null;
		}
	}

	@Override	
	public void onDestroy() {
		Log("onDestroy called");
		super.onDestroy();
		if (getMyReader() != null)
			getMyReader().onDestroy();
		isSymeVan = false;
		// Dropping mHandler stops later messages; onDisconnected checks for null before sending.
		mHandler = null;
	}

	@Override
	public void resetDevice() {
		new ResetReaderTask().execute();
	}

	/**
	 * Method for determining if the Sample Rate is available to be auto detected
	 */
	private boolean doAutoDetectSampleRate() {
		// True only when the "DetectSampleRate" setting equals "true", ignoring case; a missing
		// value means manual power-on.
		return Globals.myMap.getValue("DetectSampleRate") != null 
				&& Globals.myMap.getValue("DetectSampleRate").equalsIgnoreCase("true");
	}

	private void powerOnManually() {
		Log.i(tag, "symeVan: powerOnManualyy 0001");
		new Thread(new Runnable() {			
			@Override
			public void run() {
				Log("symeVan powerOnManually: Connected - " + getMyReader().isConnected());
				Log("symeVan powerOnManually: PowerOn - " + getMyReader().isPowerOn());
				// Powers on only a reader that is connected and still off, using the fixed
				// parameters declared above.
				if (getMyReader().isConnected() && !getMyReader().isPowerOn()) {
					getMyReader().powerOn(POWER, CHANNEL, DEFAULT_COMMAND, Short.MAX_VALUE, SAMPLE_RATE);
				}
			}
		}).start();

	}
	
	private void checkDevice() {		
		new Thread(new Runnable() 
		{

			public void run() 
			{
				// Tries three steps in order: the reader is already on; the reader is readable, so
				// power on with SDK defaults; or test() passes and the reader is then readable.
				// Only the last two start chip-card polling.
				boolean ok = false;
				if (getMyReader().isPowerOn()) {
					ok = true;
				}
				if (!ok && getMyReader().isReadable())
				{
					getMyReader().powerOn();
					checkChipCard();
					ok = true;
				}
				if (!ok && getMyReader().test() && getMyReader().isReadable()) 
				{
					getMyReader().powerOn();
					checkChipCard();
					ok = true;
				}
				if (!ok)
					Log.i(tag,
							"Device is not supported or "
									+ "Please close some audio effects(SRS/DOLBY/BEATS/JAZZ/Classic...) and insert device!");
			}
		}).start();

		// Sent as soon as the thread starts, without waiting to learn whether power-on succeeded.
		mHandler.obtainMessage(MESSAGE_SWIPER_SYMEVAN).sendToTarget();
	}
	
	private void checkChipCard() {
		if (_runFlag)
			return;
		_runFlag = true;
		new Thread() {
			public void run() {
				// true while waiting for a chip card to be inserted
				boolean runFlag = true;
				EMVHandler reader;
				// Polls once a second while a powered reader exists. When the SDK is not busy it
				// resets the IC and reads the returned string. The local runFlag debounces: after
				// one alert, no further alert is shown until the result is null or begins with the
				// literal prefix checked below.
				while ((reader = getMyReader()) != null && reader.isPowerOn()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					reader = getMyReader();
					if (reader != null && !reader.isRunning()) {
						String atr = _settings.icReset();
						Log.i(tag, "Check chip card: " + atr);
						if (runFlag&&atr!=null&&atr.substring(3).startsWith("3b")) {
							// insert
							runFlag = false;
							Log.i(tag, "Chip Card Inserted");
							// The loop runs on a worker thread, so the dialog is posted to the
							// main looper.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									showEMVAlert();
								}
							});
						} else {
							if (!runFlag&&(atr==null||atr.startsWith("ff 3f 00 00 00 00 00 00 00 00"))) 
							{
								runFlag = true;
							}
						}
					}
				}
				// Clearing the guard lets a later checkDevice start a fresh poller.
				_runFlag = false;
			}
		}.start();
	}
	
	private void showEMVAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		builder.setMessage("Please swipe card")
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
					   }
		       });
		builder.show();
	}

	/**
	 * Receives GetTrackFromServer results. A decryption failure becomes a bad-swipe message; on
	 * success, the server text replaces the read buffer before MESSAGE_SWIPER_RECEIVED_TRACK is
	 * sent.
	 */
	public Handler asyncTaskHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case CardReader.BAD_SWIPE: // failed_decrypt
				mHandler.obtainMessage(MESSAGE_SWIPER_BADSWIPE).sendToTarget();
				break;
			case GetTrackFromServer.ASYNC_TASK_DATA_RECEIVED: // successful_decrypt
				makeNoise("symeVan: Receive Card Data");
				clearReadBuffer();
				SerialMessage fromWebService = new SerialMessage(msg.obj.toString());
				appendReadBuffer(fromWebService);
				mHandler.obtainMessage(MESSAGE_SWIPER_RECEIVED_TRACK).sendToTarget();
			}
		}
	};

	/**
	 * Builds an MD5 verification over the secret key, account, zero amount, phone and space-free
	 * track, joined by commas, then posts them with the track. Only a first comma field equal to
	 * "Y" with its quotes counts as success: a reply of "Y","abc" (each field quoted) returns the
	 * second field with its quotes, and any other reply returns N.
	 */
	public String getMaskedTrack(String track) {
		String paramAccount = Globals.appContext.getResources().getString(
				R.string.global_param_ePNAccount);
		String paramPhone = Globals.appContext.getResources().getString(
				R.string.global_param_PhoneNumber);
		String trackData = track.replace(" ", "");

		String accountVal = Globals.myMap.getValue(paramAccount);
		String phoneVal = Globals.myMap.getValue(paramPhone);
		String stid = Globals.myMap.getValue("DevID");
		String secretKey = Globals.myMap.getValue("SecretKey");
		String hashData = secretKey + comma + accountVal + comma
				+ mContext.getString(R.string.zero_amount) + comma + phoneVal
				+ comma + trackData;
		MD5_2 md5 = new MD5_2();

		md5.update(hashData.getBytes());
		String hex = md5.getHexString();

		String urlTransact = mContext.getString(R.string.url_transact);

		ePNHttpPost post = new ePNHttpPost(urlTransact);
		post.addParam(paramAccount, accountVal);
		post.addParam(paramPhone, phoneVal);
		post.addParam("STID", stid);
		post.addParam("EncCardData", trackData);
		post.addParam("Amount", Globals.appContext.getString(R.string.zero_amount));
		post.addParam("Verification", hex);
		post.addParam("TranType", "GetMaskedCard");
		post.addParam("EncFormat", tag);  
		post.addParam("EncData", trackData);

		String result = post.post();
		String[] splitval = result.split(",");

		if (splitval[0].equalsIgnoreCase("\"Y\"")) {
			result = splitval[1];
		} else {
			result = "N";
		}

		return result;
	}

}
