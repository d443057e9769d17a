package com.veltaZo.ePNMobile.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.ePNMap;

/**
 * onCreate runs before any activity, so the Globals set here are ready when screens start.
 */
public class ePNMobileAndroidBase extends Application
{

	public  static       String  CUR_VERSION   = "3.1.x";
	public  static       boolean DEBUG_LOGGING = false;

	public String appName;


	// Override the onCreate method
	@Override
	public void onCreate()
	{

		// Handle the Super onCreate first
		super.onCreate();
		appName = this.getResources().getString(R.string.full_app_name);

		// Get the PackageManager to determine if we are a Release or Debug build
		PackageInfo packageInfo = null;
		try
		{
			// If the own package cannot be found, DEBUG_LOGGING and CUR_VERSION keep their
			// defaults.
			packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}


		if (packageInfo != null)
		{
			// Check if we are a Debug flagged version and if so set the DEBUG_LOGGING flag
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			{
				DEBUG_LOGGING = true;
			}
			else
			{
				DEBUG_LOGGING = false;
			}


			// Use the version name of the installed package
			CUR_VERSION = packageInfo.versionName;
		}

		Log.i(appName, "Version: " + CUR_VERSION);
		Log.i(appName, "isDebugMode: " + DEBUG_LOGGING);

		if(DEBUG_LOGGING) { Log.d(appName, "ePNMobileAndroid: onCreate 001"); }

		// Store the application context
		Globals.appContext = this.getApplicationContext(); 

		// Set up the logging abilities
		Globals.myLogger = Logger.getLogger();
		Globals.myLogger.debugFlag(DEBUG_LOGGING);

		if(DEBUG_LOGGING) { Log.d(appName, "ePNMobileAndroid: onCreate 002"); }

		// Setup the Config Settings
		Globals.myMap = new ePNMap(this, "ePNMobile");

		// Setup the TelephonyManager
		Globals.myTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Share the version name
		Globals.myVersion = CUR_VERSION;



		if(DEBUG_LOGGING) { Log.d(appName, "ePNMobileAndroid: onCreate OUT"); }
	}

	// Override the onTerminate method
	@Override
	public void onTerminate()
	{

		// Handle the Super onTerminate Call
		super.onTerminate();

		// Android does not call onTerminate on production devices, so nothing here can be relied
		// on.
		if(DEBUG_LOGGING) { Log.d(appName, "ePNMobileAndroid: onTerminate OUT"); }
	}
}
