/*
 * Application subclass that runs once when the app process starts. It sets the shared
 * debug-logging flag from whether the package is built debuggable, logs the version, and then
 * fills the static Globals fields (context, logger, map, telephony service, version) used
 * elsewhere in the app. DEBUG_LOGGING must be set before the logger is given its debug flag,
 * because debugFlag receives the flag's value at the moment of the call.
 */
package com.veltaZo.ePNMobile.ePNMobileAndroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.ePNMap;

public class PhoneApplication extends MultiDexApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        PackageInfo packageInfo = null;

        try
        {
            // If the package lookup fails, DEBUG_LOGGING is left at whatever value Globals already
            // held.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        if (packageInfo != null)
        {
            boolean isDebuggable = (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

            if (isDebuggable)
            {
                Globals.DEBUG_LOGGING = true; // Debug Mode
            }
            else
            {
                Globals.DEBUG_LOGGING = false; // Release Mode
            }
        }

        Log.i(getApplicationContext().getString(R.string.full_app_name),
                "Version: " + getApplicationContext().getString(R.string.version));

        Log.i(getApplicationContext().getString(R.string.full_app_name),
                "isDebugMode: " + Globals.DEBUG_LOGGING);

        if (Globals.DEBUG_LOGGING)
        {
            Log.d(getApplicationContext().getString(R.string.full_app_name),
                    "ePNMobileAndroid: onCreate 001");
        }

        // These Globals fields are static, so they are set once per process and shared with code
        // in other classes.
        Globals.appContext = getApplicationContext();
        Globals.myLogger = Logger.getLogger();
        Globals.myLogger.debugFlag(Globals.DEBUG_LOGGING);

        if (Globals.DEBUG_LOGGING)
        {
            Log.d(getApplicationContext().getString(R.string.full_app_name),
                    "ePNMobileAndroid: onCreate 002");
        }

        Globals.myMap = new ePNMap(this,
                getApplicationContext().getString(R.string.full_app_name));

        Globals.myTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        Globals.myVersion = getApplicationContext().getString(R.string.version);

        if (Globals.DEBUG_LOGGING)
        {
            Log.d(getApplicationContext().getString(R.string.full_app_name),
                    "ePNMobileAndroid: onCreate OUT");
        }
    }

    /**
     * Only logs when debug logging is on; the Globals fields are not cleared here.
     */
    @Override
    public void onTerminate()
    {
        super.onTerminate();

        if (Globals.DEBUG_LOGGING)
        {
            Log.d(getApplicationContext().getString(R.string.full_app_name),
                    "ePNMobileAndroid: onTerminate OUT");
        }
    }
}
