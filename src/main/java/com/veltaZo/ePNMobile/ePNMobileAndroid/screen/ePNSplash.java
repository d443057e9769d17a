package com.veltaZo.ePNMobile.ePNMobileAndroid.screen;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.ImageView;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.VersionUtils;
import com.veltaZo.ePNMobile.ePNMobileAndroid.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Android version of the Splash Screen
 * 
 */
public class ePNSplash extends AndroidScreen implements VersionUtils.onVersionCheckListener,
		ActivityCompat.OnRequestPermissionsResultCallback {

	private final String tag = "ePNSplash";

	private Transaction myTransaction;
	private Logger myLogger;

	/**
	 * The splash is shown for 1500 ms, that is 1.5 seconds.
	 */
	private static final long SPLASHTIME = 1500; // Positive long integer for how long to display the splash screen.
	private static final int STOPSPLASH = 0; // Message type for the handler

	/**
	 * Creates the splash screen handler.
	 */
	private SplashHandler splashHandler = new SplashHandler(this);

	/**
	 * A static handler with a weak reference, so the delayed message does not keep the activity
	 * strongly reachable.
	 */
	private static class SplashHandler extends Handler {
		private WeakReference<ePNSplash> splashWeakReference;

		private SplashHandler(ePNSplash splashActivity) {
			splashWeakReference = new WeakReference<ePNSplash>(splashActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:

				if (splashWeakReference.get() == null) {
					break;
				}

				// The shared Transaction is cleared before the next screen is chosen.
				if (splashWeakReference.get().myTransaction != null) {
					splashWeakReference.get().myTransaction.reset();
				}

				Globals.bStartup = true;

				// Routing: with no SecretKey, run the new install; with no PhoneType, load the
				// config; otherwise go home, or check for a card reader update first when on wifi.
				if (Globals.myMap.getValue("SecretKey") == null) {
					Logger.getLogger().logString("PayInfo: Loading NewInstall");
					splashWeakReference.get().getNewInstall();

				} else if (Globals.myMap.getValue("PhoneType") == null) {
					Logger.getLogger().logString("PayInfo: Loading Config");
					splashWeakReference.get().getConfig();

				} else {
						// If the device is on wifi, then check to see if a new CardReader jar exists.
						if (splashWeakReference.get().isWifiConnected() && splashWeakReference.get().needsCheckForUpdate()) {
							Intent downloadIntent = new Intent(splashWeakReference.get(), CardReaderUpdateActivity.class);
							splashWeakReference.get().startActivity(downloadIntent);

						} else {

							splashWeakReference.get().getHome();

							splashWeakReference.get().updateConfiguration();
						}

				}
				// The splash closes in every branch, so Back never returns to it.
				splashWeakReference.get().finish();
				break;

			// Message code 2000 selects Powa as the printer and printer type.
			case 2000:
				// Select the Powa printer
				Globals.myMap.addMapItem("Printer", "Powa");
				Globals.myMap.addMapItem("PrinterType", "Powa");
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		splashHandler.removeMessages(STOPSPLASH);
		super.onDestroy();
	}

	/**
	 * onCreate
	 * <p>
	 * Shows the splash screen, logs the local files and starts the delayed
	 * move to the first screen.
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		Log.i("ePNMobileLogger", "ePNSplash.onCreate");

		myLogger = Logger.getLogger();
		myTransaction = Transaction.getTransaction();

		myLogger.resetLog();

		//Logs what files exist locally in the App. This is useful for debugging.
		String[] sl = fileList();
		Log.i("ePNSplash", "BEGIN Local Files");
		
		for (int iCntr = 0; iCntr < sl.length; iCntr++) {
			Log.i("ePNSplash", "  " + sl[iCntr]);
		}
		myLogger.logString("END Local Files");

		File imgFile = new File(this.getFilesDir(), "BrandSplash.png");

		// The branded image is used only when the file exists and is not empty; otherwise the
		// layout's default image stays.
		if (imgFile.isFile() && imgFile.length() > 0) {
			ImageView myImage = (ImageView) findViewById(R.id.splashscreen);
			Drawable d = Drawable.createFromPath(imgFile.getPath());
			Log.i("ePNSplash", "Showing Branded Splash");
			myImage.setImageDrawable(d);

		} else {
			Log.i("ePNSplash", "No Branded Splash");
		}

		// This is called directly, so the splash delay starts as soon as creation finishes.
		versionCheckComplete();
		
	}

	/**
	 * onCreate part 2
	 * This starts a message that loops the app into the first screen.
	 */
	@Override
	public void versionCheckComplete() {
		
		// Send message to stop the splash screen. Make the screen stay for SPLASHTIME
		Message msg = new Message();
		msg.what = STOPSPLASH;
		// The message is handled on the handler's looper after SPLASHTIME, which then routes to
		// the first screen.
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}

	@Override
	public void buildScreen() {
	}

	@Override
	public void callForPayInfoLeftFragment() {
		
	}


}
